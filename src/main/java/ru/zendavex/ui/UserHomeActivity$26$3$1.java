/*
 * Glide target that shows the captcha bitmap once it arrives and makes the picture clickable for a
 * refresh. It also hides the loader and re-enables the code field and the OK button.
 */
package ru.zendavex.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import ru.zendavex.app.LPApplication;

class UserHomeActivity$26$3$1 extends SimpleTarget<Bitmap> {
	final UserHomeActivity$26$3 owner;

	UserHomeActivity$26$3$1(UserHomeActivity$26$3 outer, int width, int height) {
		super(width, height);
		this.owner = outer;
	}

	@Override
	public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
		owner.captchaImage.setImageBitmap(bitmap);
		owner.captchaImage.setOnClickListener(owner.listener);
		owner.progressBar.setVisibility(View.INVISIBLE);
		owner.captchaImage.setVisibility(View.VISIBLE);
		owner.codeField.setEnabled(true);
		// The button is enabled here with its alpha left at 0.5; the four-character watcher
		// changes both only on later edits.
		owner.button.setEnabled(true);
		LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 2);
	}
}
