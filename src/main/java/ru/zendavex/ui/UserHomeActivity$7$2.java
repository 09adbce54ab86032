/*
 * When the contact has loaded, shows the messages tabs fragment under the classNameSecond tag, in
 * mode 1 and with that user passed in.
 */
package ru.zendavex.ui;

class UserHomeActivity$7$2 implements Runnable {
	UserHomeActivity$7$2(UserHomeActivity$7 outer) {
		super();
		owner = outer;
	}

	final UserHomeActivity$7 owner;

	public void run() {
		MessagesTabsFragment2 messagesTabsFragment2 = new MessagesTabsFragment2();
		messagesTabsFragment2.setMode(1);
		messagesTabsFragment2.loadOtherUser(owner.loadedUser);
		UserHomeActivity.showFragment(messagesTabsFragment2,
				UserHomeActivity.classNameSecond, false);
	}
}
