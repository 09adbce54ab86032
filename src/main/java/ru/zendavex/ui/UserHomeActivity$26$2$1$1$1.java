/*
 * Delayed task that makes the activity send its pending messages after a captcha send succeeds
 * while no chat is open.
 */
package ru.zendavex.ui;

class UserHomeActivity$26$2$1$1$1 implements Runnable {
	final UserHomeActivity$26$2$1$1 owner;

	UserHomeActivity$26$2$1$1$1(UserHomeActivity$26$2$1$1 outer) {
		owner = outer;
	}

	public void run() {
		owner.owner.owner.owner.activity.sendPendingMessages(0);
	}
}
