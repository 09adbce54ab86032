/*
 * Runs on the main thread to load a captcha picture. It first puts the popup into a loading state,
 * then asks Glide for the URL as a bitmap. The target UserHomeActivity$26$3$1 undoes the loading
 * state on success. The listener UserHomeActivity$26$3$2 closes the popup on failure.
 */
package ru.zendavex.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.AnchoredPopup;

class UserHomeActivity$26$3 implements Runnable {
	final UserHomeActivity$26 owner;

	UserHomeActivity$26$3(UserHomeActivity$26 outer, ProgressBar loaderProgress,
			ImageView image, EditText codeEdit, Button okButton, String url,
			AnchoredPopup anchoredPopup, View.OnClickListener clickListener) {
		this.owner = outer;
		this.progressBar = loaderProgress;
		this.captchaImage = image;
		this.codeField = codeEdit;
		this.button = okButton;
		this.picUrl = url;
		this.popup = anchoredPopup;
		this.listener = clickListener;
	}

	final ProgressBar progressBar;
	final ImageView captchaImage;
	final EditText codeField;
	final Button button;
	final String picUrl;
	final AnchoredPopup popup;
	final View.OnClickListener listener;

	public void run() {
		progressBar.setVisibility(View.VISIBLE);
		captchaImage.setVisibility(View.INVISIBLE);
		codeField.setEnabled(false);
		button.setEnabled(false);
		button.setAlpha(0.5F);
		// Clearing the field drops any previously typed code, because each new picture needs a new
		// code.
		codeField.setText("");
		LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 2);
		Glide.with(owner.activity.getBaseContext()).load(picUrl).asBitmap()
				.listener(new UserHomeActivity$26$3$2(this)).into(
						new UserHomeActivity$26$3$1(this, Integer.MIN_VALUE, Integer.MIN_VALUE));
	}
}
