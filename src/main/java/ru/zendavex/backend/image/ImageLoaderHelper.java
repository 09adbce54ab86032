/*
 * Loads remote images into ImageViews through Glide, with placeholder drawables, retries on
 * failure, listener callbacks and optional transformations that crop to a circle, scale to a
 * width, or blur and mask. Each public load method builds its transformation and placeholder, may
 * swap an "@" in the URL for an encoded user id and size, and ends in displayImage, which
 * configures and starts the Glide request. The transformation classes call back into the shared
 * instance's makeCircleBitmap, makeFittedBitmap and makeBlurredBitmap when Glide transforms a
 * decoded bitmap. The first construction decodes the stub bitmaps and the premium color that later
 * calls rely on.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gamemeet.datingapp.best.date.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.AbstractUser;

public class ImageLoaderHelper implements GlideModule
{
	/**
	 * Shared instance, assigned by getInstance or by the first constructor call, whichever runs
	 * first.
	 */
	private static ImageLoaderHelper instance;
	
	/**
	 * Decoded once by the first constructor and handed out as shared objects by
	 * getPlaceholderBitmap; any instance built after the shared one leaves them null.
	 */
	public Bitmap defaultMaleBitmap;
	public Bitmap defaultFemaleBitmap;
	public Bitmap defaultPhotoBitmap;
	
	/**
	 * Static and set by the first constructor, so it reads 0 until then; loadUserAvatar uses it as
	 * the ring color for star users.
	 */
	public static int premiumColor;
	
	/**
	 * Wrap the same stub bitmaps and are returned as shared objects by getPlaceholderDrawable.
	 */
	private Drawable maleDrawable;
	private Drawable femaleDrawable;
	private Drawable photoDrawable;
	
	/**
	 * Lazy creation under the class lock; the constructor reads resources through
	 * LPApplication.getInstance(), so the application object must already exist.
	 */
	public static synchronized ImageLoaderHelper getInstance()
	{
		if (instance == null)
		{
			instance = new ImageLoaderHelper();
		}
		return instance;
	}
	
	public ImageLoaderHelper()
	{
		// Only the object that becomes the shared instance loads resources; a later constructor
		// call yields an object whose fields all stay null.
		if (instance == null)
		{
			instance = this;
			defaultMaleBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.stub_default_user_male);
			defaultFemaleBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.stub_default_user_female);
			defaultPhotoBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.stub_default_photo);
			
			maleDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultMaleBitmap);
			femaleDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultFemaleBitmap);
			photoDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultPhotoBitmap);
			
			premiumColor = LPApplication.getInstance().getResources().getColor(R.color.premium_color);
		}
	}
	
	/**
	 * Both GlideModule hooks are empty, so Glide keeps its default components and options.
	 */
	@Override
	public void registerComponents(Context context, Glide gs)
	{
		
	}
	
	@Override
	public void applyOptions(Context context, GlideBuilder gr)
	{
		
	}
	
	/**
	 * Passes width and height of 0, which skips Glide's size override in displayImage.
	 */
	public Target<GlideDrawable> loadImage(String url, ImageView imageView, int drawableId, boolean scale, int placeholderId, BitmapTransformation transformation, ImageLoadingListener listener, int retries) {
		return loadImageWithSize(url, imageView, drawableId, scale, placeholderId, transformation, listener, retries, 0, 0);
	}
	
	public Target<GlideDrawable> loadImageWithSize(String url, ImageView imageView, int drawableId, boolean scale, int placeholderId, BitmapTransformation transformation, ImageLoadingListener listener, int retries, int width, int height) {
		// A drawableId of 0 means neither a fallback for an empty URL nor a placeholder.
		Drawable drawable = drawableId != 0 ? LPApplication.getInstance().getResources().getDrawable(drawableId) : null;
		
		return displayImage(url, imageView, drawable, scale, placeholderId, transformation, listener, retries, width, height);
	}
	
	/**
	 * Starts one Glide request and returns its target, or null when no request was made; retries
	 * counts all attempts including this one.
	 */
	public Target<GlideDrawable> displayImage(final String url, final ImageView imageView, final Drawable drawable, final boolean scale, final int placeholderId, final BitmapTransformation transformation, final ImageLoadingListener listener, final int retries, int width, int height)
	{
		// With no view nothing happens and the listener is not called.
		if (imageView == null)
		{
			return null;
		}
		
		// A missing URL shows the fallback drawable at once, clearing the view when it is null,
		// and fires no listener callback.
		if (url == null || url.isEmpty())
		{
			imageView.setImageDrawable(drawable);
			return null;
		}
		
		DrawableTypeRequest<String> webImageRequestBuilder = Glide.with(LPApplication.getInstance()).load(url);
		
		if (drawable != null)
		{
			webImageRequestBuilder.placeholder(drawable);
		}
		
		// The override needs both sizes non-zero; for example 100 and 0 leave Glide to size the
		// image from the view.
		if (width != 0 && height != 0)
		{
			webImageRequestBuilder.override(width, height);
		}
		
		// Passing scale as false bypasses the memory cache; DiskCacheStrategy.ALL keeps both the
		// source and the transformed result on disk.
		webImageRequestBuilder.skipMemoryCache(!scale);
		webImageRequestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
		
		
		// placeholderId is passed as crossFade's single int, which Glide 3 reads as a fade
		// duration in milliseconds; a value of 0 or below turns animation off.
		if (placeholderId > 0)
		{
			webImageRequestBuilder.crossFade(placeholderId);
		}
		else
		{
			webImageRequestBuilder.dontAnimate();
		}
		
		
		webImageRequestBuilder.listener(new RequestListener<String, GlideDrawable>()
		{
			@Override
			public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
			{
				Log.v("TEST", "retry to get image!:" + retries + " target:" + target + " url:" + url + "" + e);
				
				// retry unless the failure is a non-timeout I/O error, which fails at once
				if (e == null || e instanceof SocketTimeoutException || !(e instanceof IOException))
				{
					// Trace for retries 5: reposts run with 4, 3, 2 and 1, and at 1 the check
					// fails and the failure is reported, so five attempts with 500 ms gaps; the
					// Handler posts to the calling thread's looper.
					if (retries - 1 > 0)
					{
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								displayImage(url, imageView, drawable, scale, placeholderId, transformation, listener, retries - 1, 0, 0);
							}
						}, 500);
					}
					else
					{
						if (listener != null)
						{
							listener.onLoadingFailed(url, imageView);
						}
					}
				}
				else if (listener != null)
				{
					listener.onLoadingFailed(url, imageView);
				}
				// Returning false leaves Glide to apply its own error handling to the target.
				return false;
			}
			
			@Override
			public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
			{
				if (listener != null)
				{
					listener.onLoadingComplete(url, imageView, resource);
				}
				// Returning false lets Glide set the drawable into the view itself.
				return false;
			}
		});
		
		if (transformation != null)
		{
			// Glide applies the transformation after decoding and uses its getId in the key for
			// the transformed result.
			webImageRequestBuilder.transform(new BitmapTransformation[]{transformation});
		}
		
		if (listener != null)
		{
			// Fires before the request starts, and each retry fires it again because it re-enters
			// displayImage.
			listener.onLoadingStarted(url, imageView);
		}
		
		return (imageView != null ? webImageRequestBuilder.into(imageView) : webImageRequestBuilder.preload());
	}
	
	/**
	 * For star users the small-spacing padding over the premium background shows as a colored
	 * frame round the photo; user must not be null.
	 */
	public Target<GlideDrawable> loadUserImage(AbstractUser user, ImageView imageView, int placeholderId, boolean scale, ImageLoadingListener listener)
	{
		int padding = LPApplication.getInstance().getSmallSpacing();
		if (user.isStar)
		{
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setBackgroundResource(R.color.premium_color);
		}
		else
		{
			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackgroundResource(R.color.white);
		}
		
		return loadImage(user.getMiniAvatarUrl(), imageView, user.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female, scale, placeholderId, null, listener, 5);
	}
	
	public Target<GlideDrawable> loadUserAvatar(final AbstractUser user, ImageView imageView, boolean scale, int width, int height, Bitmap mask, boolean shouldBorder, int placeholderId, String url, ImageLoadingListener listener) {
		// A ring is drawn only when shouldBorder is set and the user is a star; otherwise width 0
		// and a null color make makeCircleBitmap skip it.
		final int borderWidth = shouldBorder && user != null && user.isStar ? LPApplication.getInstance().getSmallSpacing() : 0;
		Integer borderColor = shouldBorder && user != null && user.isStar ? premiumColor : null;
		
		CircledBitmapTransformation transformation = new CircledBitmapTransformation(LPApplication.getInstance());
		transformation.setBorderColor(borderColor);
		transformation.setBorderWidth(borderWidth);
		transformation.setMask(mask);
		transformation.setWidth(width);
		transformation.setHeight(height);
		
		// The placeholder is circled on the calling thread with the same border, mask and size, so
		// it matches the final image.
		Bitmap originalBitmap = getPlaceholderBitmap(getDefaultPhotoRes(user));
		Bitmap defaultBitmap = makeCircleBitmap(originalBitmap, borderWidth, borderColor, width, height, mask, Glide.get(LPApplication.getInstance()).getBitmapPool());
		
		Drawable drawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultBitmap);
		
		// An explicit url wins; without one the user's mini avatar URL is used.
		String interiorURL = user != null ? (url == null ? user.getMiniAvatarUrl() : url) : url;
		// The last "@" is replaced by xorEncode of the user id with the sizes joined as text, e.g.
		// width 120 and height 120 give the key string "120120"; this needs a user and both sizes
		// positive.
		if (interiorURL != null && user != null && width > 0 && height > 0 && interiorURL.contains("@"))
		{
			String encKey = width + "" + height + "";
			
			interiorURL = LPApplication.replaceLast(interiorURL, "@", xorEncode(user.userId, encKey));
		}
		// Appending "&" and the border width gives bordered and plain loads of one photo different
		// model strings, e.g. "...&0" and "...&8", so Glide caches them apart.
		return displayImage(interiorURL + "&" + borderWidth + (mask != null ? "" : ""), imageView, drawable, scale, placeholderId, transformation, listener, 5, 0, 0);
	}
	
	/**
	 * size is a drawable resource id decoded afresh for the placeholder on each call; the encoded
	 * key also carries the suffix returned for retina.
	 */
	public Target<GlideDrawable> loadUserAvatarSized(final AbstractUser user, ImageView imageView, boolean scale, int width, int height, Bitmap mask, boolean shouldBorder, int placeholderId, int size, int retina, String url, ImageLoadingListener listener) {
		final int borderWidth = shouldBorder && user != null && user.isStar ? LPApplication.getInstance().getSmallSpacing() : 0;
		Integer borderColor = shouldBorder && user != null && user.isStar ? premiumColor : null;
		
		Drawable drawable = new BitmapDrawable(LPApplication.getInstance().getResources(), makeCircleBitmap(BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), size), borderWidth, borderColor, width, height, mask, Glide.get(LPApplication.getInstance()).getBitmapPool()));
		
		// With no user the URL is null, so displayImage shows only the circled placeholder.
		String drawableUrl = user != null ? (url == null ? user.avatarUrl : url) : null;
		if (drawableUrl != null && width > 0 && height > 0 && drawableUrl.contains("@"))
		{
			String encKey = width + "" + height + "" + LPApplication.getInstance().getSizeSuffix(retina);
			
			drawableUrl = LPApplication.replaceLast(drawableUrl, "@", xorEncode(user.userId, encKey));
		}
		
		CircledBitmapTransformation transformation = new CircledBitmapTransformation(LPApplication.getInstance());
		transformation.setBorderColor(borderColor);
		transformation.setBorderWidth(borderWidth);
		transformation.setMask(mask);
		transformation.setWidth(width);
		transformation.setHeight(height);
		
		return displayImage(drawableUrl, imageView, drawable, scale, placeholderId, transformation, listener, 5, 0, 0);
	}
	
	/**
	 * No placeholder is set because drawableId is 0; the caller supplies border and mask directly.
	 */
	public Target<GlideDrawable> loadCircleImage(String url, ImageView imageView, int borderWidth, Integer borderColor, boolean scale, int width, int height, Bitmap mask, int placeholderId, ImageLoadingListener listener) {
		CircledBitmapTransformation transformation = new CircledBitmapTransformation(LPApplication.getInstance());
		transformation.setBorderColor(borderColor);
		transformation.setBorderWidth(borderWidth);
		transformation.setMask(mask);
		transformation.setWidth(width);
		transformation.setHeight(height);
		
		return loadImageWithSize(url, imageView, 0, scale, placeholderId, transformation, listener, 5, 0, 0);
	}
	
	public Target<GlideDrawable> loadCircleUserImage(String url, ImageView imageView, AbstractUser user, int placeHolderId, ImageLoadingListener listener)
	{
		// The transformation keeps its defaults: no border, no mask and width and height of -1, so
		// the circle takes Glide's target size.
		CircledBitmapTransformation transformation = new CircledBitmapTransformation(LPApplication.getInstance());
		return loadImageWithSize(url, imageView, getDefaultPhotoRes(user), true, placeHolderId, transformation, listener, 5, 0, 0);
	}
	
	public Target<GlideDrawable> loadUserImageByUrl(AbstractUser user, String url, ImageView imageView, int drawableId, boolean scale, int width, int height, int placeholderId, ImageLoadingListener listener)
	{
		// user is read only when the URL contains "@"; the same width and height also go to Glide
		// as the override size.
		String interiorURL = url;
		if (url != null && url.contains("@"))
		{
			String encKey = width + "" + height;
			interiorURL = LPApplication.replaceLast(url, "@", xorEncode(user.userId, encKey));
		}
		
		return loadImageWithSize(interiorURL, imageView, drawableId, scale, placeholderId, null, listener, 5, width, height);
	}
	
	public Target<GlideDrawable> loadFittedImage(String url, ImageView imageView, int drawableId, boolean scale, int width, int height, int placeholderId, ImageLoadingListener listener)
	{
		// makeFittedBitmap prefers the width and uses the height only when the width is not
		// positive.
		FittedBitmapTransformation transformation = new FittedBitmapTransformation(LPApplication.getInstance());
		transformation.setWidth(width);
		transformation.setHeight(height);
		
		return loadImageWithSize(url, imageView, drawableId, scale, placeholderId, transformation, listener, 5, 0, 0);
	}
	
	public Target<GlideDrawable> loadMaskedImage(String url, ImageView imageView, int drawableId, boolean scale, int width, int height, Bitmap mask, int placeholderId, ImageLoadingListener listener, boolean blur) {
		MaskedBitmapTransformation transformation = new MaskedBitmapTransformation(LPApplication.getInstance());
		transformation.setMask(mask);
		transformation.setWidth(width);
		transformation.setHeight(height);
		transformation.setBlur(blur);
		
		return loadImageWithSize(url, imageView, drawableId, scale, placeholderId, transformation, listener, 5, 0, 0);
	}
	
	/**
	 * Same as loadMaskedImage except the placeholder comes as a drawable rather than a resource
	 * id.
	 */
	public Target<GlideDrawable> loadMaskedDrawableImage(String url, ImageView imageView, Drawable drawable, boolean scale, int width, int height, Bitmap mask, int placeholderId, ImageLoadingListener listener, boolean blur) {
		MaskedBitmapTransformation transformation = new MaskedBitmapTransformation(LPApplication.getInstance());
		transformation.setMask(mask);
		transformation.setWidth(width);
		transformation.setHeight(height);
		transformation.setBlur(blur);
		
		return displayImage(url, imageView, drawable, scale, placeholderId, transformation, listener, 5, 0, 0);
	}
	
	
	/**
	 * Optionally blurs the bitmap, scales it up to cover the given size, centers it and applies the mask.
	 */
	protected Bitmap makeBlurredBitmap(Bitmap toTransform, int width, int height, Bitmap mask, boolean blur, BitmapPool pool)
	{
		try {
			// A null or recycled input yields null.
			if (toTransform == null || toTransform.isRecycled()) {
				Log.e("TEST", "makeCircleBitmap: bitmap is null");
				return null;
			}
			
			boolean needScale = false;
			
			// Blurring downscales to a quarter of the target size, blurs, then blurs that result
			// again below; if the downscale runs out of memory the original is blurred only once.
			if (blur) {
				Bitmap blurTransform;
				try{
					// For a 400x400 target the copy is 100x100.
					Bitmap bitmap = Bitmap.createScaledBitmap( toTransform,  width / 4 , height / 4, true);
					Bitmap downscaled = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas= new Canvas(downscaled);
					canvas.drawBitmap(bitmap, 0, 0, null);
					// Each intermediate copy is recycled as soon as the next step has drawn from
					// it.
					bitmap.recycle();
					blurTransform = blurBitmap(downscaled,  25f);
					try{
						downscaled.recycle();
					}catch(OutOfMemoryError f){}
				}
				catch(OutOfMemoryError e)
				{
					// fall back to blurring the original bitmap
					blurTransform = toTransform;
				}
				toTransform = blurBitmap(blurTransform,  25f);
			}
			
			int srcWidth = toTransform.getWidth();
			int srcHeight = toTransform.getHeight();
			
			// Upscales only when the target exceeds the source in either dimension: a portrait
			// source scales by width, any other by height, e.g. 100x200 into 150x150 gives ratio
			// 1.5 and 150x300.
			if (width > 0 && height > 0 && (width > srcWidth || height > srcHeight)) {
				float ratio;
				if (srcHeight > srcWidth) {
					ratio = width * 100.0f / srcWidth / 100.0f;
				}else {
					ratio = height * 100.0f / srcHeight / 100.0f;
				}
				int newWidth = (int)(toTransform.getWidth() * ratio);
				int newHeight = (int)(toTransform.getHeight() * ratio);
				
				// Filtering is off, so this upscale uses no bilinear smoothing.
				toTransform = Bitmap.createScaledBitmap(toTransform, newWidth, newHeight, false);
				srcWidth = newWidth;
				srcHeight = newHeight;
				needScale = true;
			}
			
			// A pooled bitmap of the target size is reused when available, otherwise a new one is
			// made.
			Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
			if (result == null) {
				result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			
			Canvas canvas = new Canvas(result);
			Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
			
			// DST_IN keeps the drawn image only where the mask is opaque; the mask is drawn at its
			// own size from the top-left corner.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// Centered with integer offsets: the 150x300 example lands at (0, -75), cropping 75
			// pixels top and bottom.
			canvas.drawBitmap(toTransform, (width - srcWidth) / 2, (height - srcHeight) / 2, null);
			if(mask != null)
				canvas.drawBitmap(mask, 0, 0, paint);
			
			// Only the scaled copy made here is recycled, never the caller's bitmap, and on API 26
			// and above it is left to the garbage collector.
			if (needScale && Build.VERSION.SDK_INT < 26)
				toTransform.recycle();
			
			return result;
		}
		catch (OutOfMemoryError e) {
			// On memory exhaustion the image is returned as far as it was processed, without the
			// mask.
			System.gc();
			return toTransform;
		}
	}
	
	/**
	 * Scales the bitmap to the given size, overlays the mask and crops it to a circle with an optional border.
	 */
	public Bitmap makeCircleBitmap(Bitmap toTransform, int border_width, Integer border_color, int width, int height, Bitmap mask, BitmapPool pool)
	{
		try {
			// A null or recycled input yields null.
			if (toTransform == null || toTransform.isRecycled()) {
				Log.e("TEST", "makeCircleBitmap: bitmap is null");
				return null;
			}
			
			int srcWidth = toTransform.getWidth();
			int srcHeight = toTransform.getHeight();
			
			boolean needScale = false;
			// Scales so the shorter side fills the target: for 200x100 into 50x50 the ratio is
			// 0.5, giving 100x50; the result canvas then takes the target size, while without a
			// target it keeps the source size.
			if (width > 0 && height > 0) {
				float ratio;
				if (srcWidth > srcHeight) {
					ratio = height * 100.0f / srcHeight / 100.0f;
				}else {
					ratio = width * 100.0f / srcWidth / 100.0f;
				}
				int newWidth = (int)(toTransform.getWidth() * ratio);
				int newHeight = (int)(toTransform.getHeight() * ratio);
				
				toTransform = Bitmap.createScaledBitmap(toTransform, newWidth, newHeight, true);
				srcWidth = width;
				srcHeight = height;
				needScale = true;
			}
			
			// The mask is scaled to the target width keeping its aspect and painted over the
			// image's top-left corner before the circle crop; the composite replaces the image.
			if (mask != null) {
				Bitmap bitmap = Bitmap.createBitmap(toTransform.getWidth(), toTransform.getHeight(), toTransform.getConfig());
				Canvas canvas = new Canvas(bitmap);
				float ratio = width * 100.0f / mask.getWidth() / 100.0f;
				mask = Bitmap.createScaledBitmap(mask, (int)(mask.getWidth() * ratio), (int)(mask.getHeight() * ratio), true);
				
				canvas.drawBitmap(toTransform, new Matrix(), null);
				canvas.drawBitmap(mask, new Matrix(), null);
				if (needScale && Build.VERSION.SDK_INT < 26)
					toTransform.recycle();
				toTransform = bitmap;
			}
			
			Bitmap result = null;
			// The pool may be null, in which case a new bitmap is always created.
			if (pool != null) {
				result = pool.get(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
			}
			if (result == null) {
				result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
			}
			Paint p= new Paint();
			
			if (border_width > 0) p.setStrokeWidth(border_width);
			if (border_color != null) p.setColor((int) border_color);
			
			p.setAntiAlias(true);
			
			Canvas canvas = new Canvas(result);
			// The border is a full circle in the border color drawn first; the image circle below
			// is smaller by border_width, leaving a ring, e.g. width 50 and border 4 give radius
			// 25 and 21. With no color the ring is simply transparent.
			if( border_width > 0){
				if(border_color != null) canvas.drawCircle(srcWidth / 2, srcHeight / 2, srcWidth / 2, p);
			}
			
			BitmapShader bs= new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix loc= new Matrix();
			// The shader is shifted to center the image, e.g. (50 - 100) / 2 = -25 horizontally
			// for the 100x50 example, cropping the sides.
			loc.setTranslate((srcWidth - toTransform.getWidth()) / 2, (srcHeight - toTransform.getHeight()) / 2);
			bs.setLocalMatrix(loc);
			
			p= new Paint();
			p.setAntiAlias(true);
			p.setShader(bs);
			// The radius comes from the width alone, centered on the canvas.
			canvas.drawCircle(srcWidth / 2, srcHeight / 2, srcWidth / 2 - border_width, p);
			
			// Recycles the scaled or composite copy made here, not the caller's bitmap, and only
			// below API 26.
			if (needScale && Build.VERSION.SDK_INT < 26) {
				toTransform.recycle();
			}
			
			return result;
		}
		catch (OutOfMemoryError e) {
			// On memory exhaustion the bitmap as processed so far is returned uncropped.
			System.gc();
			return toTransform;
		}
	}
	
	/**
	 * Scales the bitmap proportionally to the given width, or to the given height if no width is set.
	 */
	protected Bitmap makeFittedBitmap(Bitmap toTransform, int width, int height)
	{
		// A null input yields null; unlike the other helpers there is no memory-error fallback.
		if (toTransform == null) {
			Log.e("TEST", "makeFittedBitmap: bitmap is null");
			return null;
		}
		
		int srcWidth = toTransform.getWidth();
		int srcHeight = toTransform.getHeight();
		
		float ratio = 1.0f;
		// For 400x300 with width 200 the ratio is 0.5, giving 200x150; with neither size positive
		// the ratio stays 1.
		if (width > 0 ) {
			ratio = width * 100.0f / srcWidth / 100.0f;
		} else if (height > 0) {
			ratio = height * 100.0f / srcHeight / 100.0f;
		}
		
		Bitmap result = Bitmap.createScaledBitmap(toTransform, (int)(toTransform.getWidth() * ratio), (int)(toTransform.getHeight() * ratio), true);
		
		return result;
	}
	
	// XORs the link bytes with the shifted user id and encodes the result for use in image URLs
	public static String xorEncode(long userId, String link)
	{
		// The byte at position i is XORed with byte i % 4, from the low end, of userId + 51, so
		// only the low 32 bits of that sum take part; the bytes come from the platform default
		// charset.
		long key = userId + 51;
		byte[] bytes = link.getBytes();
		
		for(int i = 0; i < bytes.length; i++) bytes[i] ^=  ((key >> ((i % 4) * 8))& 0xFF);
		
		String result = "" + ru.zendavex.utill.ByteEncoder.encode(bytes);
		
		return LPApplication.replaceLastRepeatedly(result + "_", "/", "").toString();
	}
	
	
	/**
	 * Any id other than the two user stubs, 0 included, maps to the photo stub; the same shared
	 * objects come back on every call.
	 */
	public Bitmap getPlaceholderBitmap(int resId)
	{
		if (resId == R.drawable.stub_default_user_male)
		{
			return defaultMaleBitmap;
		}
		else if (resId == R.drawable.stub_default_user_female)
		{
			return defaultFemaleBitmap;
		}
		else
		{
			return defaultPhotoBitmap;
		}
	}
	
	public Drawable getPlaceholderDrawable(int resId)
	{
		if (resId == R.drawable.stub_default_user_male)
		{
			return maleDrawable;
		}
		else if (resId == R.drawable.stub_default_user_female)
		{
			return femaleDrawable;
		}
		else
		{
			return photoDrawable;
		}
	}
	
	/**
	 * A null user maps to id 0 and so to the photo drawable; sexId 1 gives the female drawable,
	 * any other value the male one.
	 */
	public Drawable getDefaultDrawable(AbstractUser user) {
		return getPlaceholderDrawable(user == null ? 0 : (user.sexId == 1 ? R.drawable.stub_default_user_female : R.drawable.stub_default_user_male));
	}
	
	/**
	 * A null user gives the photo stub; sexId 1 gives the male stub, any other value the female
	 * one.
	 */
	public int getDefaultPhotoRes(AbstractUser user) {
		return user == null ? R.drawable.stub_default_photo : (user.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female);
	}
	
	
	/**
	 * Runs RenderScript's intrinsic blur from the input bitmap into a copy, creating a new
	 * RenderScript context per call; U8_4 matches the four 8-bit ARGB_8888 channels, and the
	 * intrinsic accepts radii above 0 up to 25.
	 */
	public Bitmap blurBitmap (Bitmap bmp, float radius)
	{
		if (bmp == null) return null;
		
		Bitmap out = Bitmap.createBitmap(bmp);
		RenderScript rs = RenderScript.create(LPApplication.getInstance());
		Allocation input = Allocation.createFromBitmap(rs, bmp);
		Allocation output = Allocation.createFromBitmap(rs,	out);
		
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setRadius(radius);
		script.setInput(input);
		script.forEach(output);
		output.copyTo(out);
		
		return out;
	}
}
