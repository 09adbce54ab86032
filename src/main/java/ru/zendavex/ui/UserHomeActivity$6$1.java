/*
 * Runs on the UI thread after a profile lookup. It always shows the views tabs fragment, and when
 * the user was found it then shows that user's profile fragment.
 */
package ru.zendavex.ui;

class UserHomeActivity$6$1 implements Runnable {
	UserHomeActivity$6$1(UserHomeActivity$6 outer, Boolean userFound) {
		super();
		owner = outer;
		found = userFound;
	}

	final UserHomeActivity$6 owner;
	final Boolean found;

	public void run() {
		UserHomeActivity.showFragment(new ViewsTabsFragment(), UserHomeActivity.TAG, false);
		if (found) {
			UserProfileFragment otherUserProfileFragment = new UserProfileFragment();
			otherUserProfileFragment.setUser(owner.loadedUser);
			UserHomeActivity.showFragment(otherUserProfileFragment,
					"ru.zendavex.ui.OtherUserProfileFragment", false);
		}
	}
}
