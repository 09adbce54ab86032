/*
 * Wires up the captcha popup once its content view exists. The OK button gets the send handler and
 * the code field gets the four-character watcher. A refresh listener is stored on the owner, and
 * then the first picture is loaded.
 */
package ru.zendavex.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.utill.AnchoredPopup;

class UserHomeActivity$26$2 implements AnchoredPopup.ContentReadyListener {
	final UserHomeActivity$26 owner;

	UserHomeActivity$26$2(UserHomeActivity$26 outer, AnchoredPopup anchoredPopup) {
		this.owner = outer;
		this.popup = anchoredPopup;
	}

	final AnchoredPopup popup;

	@Override
	public void onContentReady() {
		popup.setSoftInputMode(48);
		View contentView = popup.getContentView();
		EditText codeField = (EditText) contentView.findViewById(R.id.activity_captcha_code);
		Button okButton = (Button) contentView.findViewById(R.id.activity_captcha_btn_ok);
		ImageView captchaImage = (ImageView) contentView.findViewById(R.id.activity_captcha_picture);
		okButton.setOnClickListener(new UserHomeActivity$26$2$1(this, codeField, captchaImage));
		codeField
				.addTextChangedListener(new UserHomeActivity$26$2$2(this, okButton));
		// Stored on the owner so that later showCaptcha calls from the send and refresh tasks
		// attach the same refresh listener to each new picture.
		owner.retryListener = new UserHomeActivity$26$2$3(this, captchaImage);
		owner.showCaptcha(popup, captchaImage, owner.captchaPicUrl, owner.retryListener);
	}
}
