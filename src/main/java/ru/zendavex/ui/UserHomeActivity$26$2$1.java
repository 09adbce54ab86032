/*
 * Click handler for the captcha OK button. It reads the trimmed code, shows an error toast when
 * the code is empty, and otherwise starts the background send of the message with that code.
 */
package ru.zendavex.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;

class UserHomeActivity$26$2$1 implements View.OnClickListener {
	final UserHomeActivity$26$2 owner;

	UserHomeActivity$26$2$1(UserHomeActivity$26$2 outer, EditText codeEdit, ImageView image) {
		this.owner = outer;
		this.codeField = codeEdit;
		this.captchaImage = image;
	}

	final EditText codeField;
	final ImageView captchaImage;

	public void onClick(View view) {
		// Trimming means a code made only of spaces counts as empty.
		String code = codeField.getText().toString().trim();
		if (code.length() == 0) {
			LPApplication.getInstance().showToast(R.string.err_missed_code, 1);
			return;
		}
		new UserHomeActivity$26$2$1$1(this, null, code).executeThreadPool(new Object[0]);
	}
}
