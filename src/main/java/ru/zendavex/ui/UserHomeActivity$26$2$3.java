/*
 * Click handler on the captcha picture that starts a background request for a new captcha. It
 * keeps the picture view so the result can be drawn into it.
 */
package ru.zendavex.ui;

import android.view.View;
import android.widget.ImageView;

class UserHomeActivity$26$2$3 implements View.OnClickListener {
	final UserHomeActivity$26$2 owner;

	UserHomeActivity$26$2$3(UserHomeActivity$26$2 outer, ImageView image) {
		this.owner = outer;
		this.captchaImage = image;
	}

	final ImageView captchaImage;

	public void onClick(View view) {
		new UserHomeActivity$26$2$3$1(this, null).executeThreadPool(new Object[0]);
	}
}
