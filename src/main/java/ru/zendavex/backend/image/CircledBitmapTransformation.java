package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import ru.zendavex.app.LPApplication;

public class CircledBitmapTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation
{
	private int borderWidth;
	private Bitmap mask;
	private Integer borderColor;
	
	private int width = -1;
	private int height = -1;
	
	public CircledBitmapTransformation(Context context)
	{
		super(context);
	}
	
	@Override
	protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap bitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, borderWidth, borderColor, width > 0 ? width: outWidth,  height > 0 ? height : outHeight, mask, Glide.get(LPApplication.getInstance()).getBitmapPool());
		return bitmap;
	}
	
	@Override
	public String getId()
	{
		return "ru.zendavex.backend.image.CircledBitmapGlideTransformation";
	}
	
	/**
	 * @param borderWidth the borderWidth to set
	 */
	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
	}
	
	/**
	 * @param mask the mask to set
	 */
	public void setMask(Bitmap mask)
	{
		this.mask = mask;
	}
	
	/**
	 * @param borderColor the borderColor to set
	 */
	public void setBorderColor(Integer borderColor)
	{
		this.borderColor = borderColor;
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
