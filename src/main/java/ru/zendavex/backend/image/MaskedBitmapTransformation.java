package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

public class MaskedBitmapTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation
{
	private Bitmap mask;
	private boolean blur = false;
	
	private int width = -1;
	private int height = -1;
	
	public MaskedBitmapTransformation(Context context)
	{
		super(context);
	}
	
	@Override
	protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap bitmap = ImageLoaderHelper.getInstance().makeBlurredBitmap(toTransform, width > 0 ? width: outWidth,  height > 0 ? height : outHeight, mask, blur, pool);
		return bitmap;
	}
	
	@Override
	public String getId()
	{
		return "ru.zendavex.backend.image.MaskedBitmapGlideTransformation";
	}
	
	/**
	 * @param mask the mask to set
	 */
	public void setMask(Bitmap mask)
	{
		this.mask = mask;
	}
	
	/**
	 * @param blur the blur to set
	 */
	public void setBlur(boolean blur)
	{
		this.blur = blur;
	}
	
	/**
	 * @param width the width to set
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	/**
	 * @param height the height to set
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}
}
