/*
 * An ImageView that remembers the size of the last non-null bitmap or drawable set on it and
 * measures itself from that size, enlarging the image to fill the offered height while keeping its
 * aspect ratio. With no size recorded it uses the drawable's intrinsic size, and with no drawable
 * the normal ImageView measurement.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

	private int imageWidth = 0;
	private int imageHeight = 0;
	
	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    if (getDrawable() == null) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        return;
	    }
	    int measureW = View.MeasureSpec.getSize(widthMeasureSpec);
	    int measureH = View.MeasureSpec.getSize(heightMeasureSpec);
	    
	    if (imageWidth > 0 && imageHeight > 0) {
	    	// stretch to the available height, keeping the aspect ratio
	    	if (imageHeight < measureH) {
	    		// Example: a 200×100 image offered 300 px of height gets scale 3 and measures
	    		// 600×300. An image already at least as tall as the offered height keeps its size,
	    		// and the fields keep the enlarged values for later passes.
	    		float scale = 100.0f * measureH / imageHeight / 100.0f;
	    		imageWidth *= scale;
	    		imageHeight = measureH;
	    	}

	    	this.setMeasuredDimension(imageWidth, imageHeight);
	    } else {
	        this.setMeasuredDimension(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
	    }
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A null bitmap leaves the previously recorded size in place.
		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
		super.setImageBitmap(bitmap);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// A null drawable likewise keeps the earlier size.
		if (drawable != null) {
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
		}
		super.setImageDrawable(drawable);
	}
}
