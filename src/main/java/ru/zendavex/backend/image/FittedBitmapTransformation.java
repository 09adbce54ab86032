/*
 * Glide bitmap transformation that scales each decoded image proportionally through the shared
 * ImageLoaderHelper, using the width and height set by the setters or, while they stay at -1,
 * Glide's target size.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

public class FittedBitmapTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation
{
	
	private int width = -1;
	private int height = -1;
	
	public FittedBitmapTransformation(Context context)
	{
		super(context);
	}
	
	@Override
	protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// The check is >= 0, so a stored 0 counts as set: makeFittedBitmap then gets 0 and falls
		// back to the height or to the original size.
		Bitmap bitmap = ImageLoaderHelper.getInstance().makeFittedBitmap(toTransform, width >= 0 ? width : outWidth, height >= 0 ? height : outHeight);
		return bitmap;
	}
	
	@Override
	public String getId()
	{
		return "ru.zendavex.backend.image.FittedBitmapGlideTransformation";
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
