/*
 * Fallback when the contact could not be loaded. It shows the messages tabs fragment and refreshes
 * the activity state.
 */
package ru.zendavex.ui;

class UserHomeActivity$7$1 implements Runnable {
	UserHomeActivity$7$1(UserHomeActivity$7 outer) {
		super();
		owner = outer;
	}

	final UserHomeActivity$7 owner;

	public void run() {
		UserHomeActivity.showFragment(new MessagesTabsFragment2(),
				UserHomeActivity.classNameSecond, false);
		owner.activity.refreshState();
	}
}
