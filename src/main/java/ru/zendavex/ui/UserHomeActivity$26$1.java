/*
 * Resets the activity's popup state when the captcha popup closes, clearing the shown flag, the
 * dialog flag and the current popup reference.
 */
package ru.zendavex.ui;

import android.widget.PopupWindow;

class UserHomeActivity$26$1 implements PopupWindow.OnDismissListener {
	final UserHomeActivity$26 owner;

	UserHomeActivity$26$1(UserHomeActivity$26 outer) {
		this.owner = outer;
	}

	public void onDismiss() {
		this.owner.activity.setShown(false);
		this.owner.activity.dialogShowing = false;
		this.owner.activity.currentPopup = null;
	}
}
