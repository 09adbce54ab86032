/*
 * Enables the captcha OK button at full opacity only while the code field holds exactly four
 * characters. Any other length disables the button and dims it to half opacity.
 */
package ru.zendavex.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class UserHomeActivity$26$2$2 implements TextWatcher {
	final UserHomeActivity$26$2 owner;

	UserHomeActivity$26$2$2(UserHomeActivity$26$2 outer, Button okButton) {
		this.owner = outer;
		this.button = okButton;
	}

	final Button button;

	public void afterTextChanged(Editable editable) {
	}

	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence text, int start, int before, int count) {
		if (text.length() == 4) {
			button.setEnabled(true);
			button.setAlpha(1.0F);
			return;
		}
		button.setEnabled(false);
		button.setAlpha(0.5F);
	}
}
