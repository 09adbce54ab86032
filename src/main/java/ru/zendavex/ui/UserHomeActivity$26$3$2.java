/*
 * Glide listener for the captcha picture load. A failed load closes the popup and returns true, so
 * Glide treats the failure as handled. A success returns false, so the target still receives the
 * bitmap.
 */
package ru.zendavex.ui;

import android.graphics.Bitmap;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class UserHomeActivity$26$3$2 implements RequestListener<String, Bitmap> {
	final UserHomeActivity$26$3 owner;

	UserHomeActivity$26$3$2(UserHomeActivity$26$3 outer) {
		this.owner = outer;
	}

	@Override
	public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
		owner.popup.dismiss();
		return true;
	}

	@Override
	public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache,
			boolean isFirstResource) {
		return false;
	}
}
