/*
 * Background task that finds the user whose login is in the activity's lastValue, first in the
 * local database and otherwise from the server. It hands the outcome to UserHomeActivity$6$1 on
 * the UI thread. Any exception during the lookup is logged and reported as not found.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;

class UserHomeActivity$6 extends ProgressTask {
	final UserHomeActivity activity;

	UserHomeActivity$6(UserHomeActivity outer, Context context) {
		super(context);
		this.activity = outer;
	}

	OtherUser loadedUser;

	protected Object doInBackground(Object[] params) {
		return loadContact((Void[]) params);
	}

	protected void onPostExecute(Object result) {
		handleLoadResult((Boolean) result);
	}

	protected void onPreExecute() {
		this.showDialog = false;
		super.onPreExecute();
	}

	protected Boolean loadContact(Void... params) {
		boolean found = false;
		try {
			OtherUser cachedUser = (OtherUser) new Select().from(OtherUser.class)
					.where("login = ?", new Object[] { activity.lastValue })
					.executeSingle();
			if (cachedUser != null) {
				cachedUser.loadAlbumsAndBlocks();
				this.loadedUser = cachedUser;
			}
			// loadedUser is still null here only when the local table had no row, so the server is
			// asked only on a cache miss.
			if (loadedUser == null) {
				ApiResponse response = LPApplication.getInstance().getApiClient().requestUserInfo(this.activity.lastValue);
				if (response.success) {
					JSONArray users = new JSONObject(response.url).optJSONArray("user");
					OtherUser newUser = new OtherUser();
					// Only the first element of the user array is used. A failed update leaves
					// loadedUser null and the result false.
					if ((users != null) && (newUser.updateFromJson(users.getJSONObject(0)).success)) {
						this.loadedUser = newUser;
						this.loadedUser.saveAlbumsAndBlocks();

					}
				}
			}
			if (loadedUser != null) {
				found = true;
			}
		} catch (Exception e) {
			Log.e(UserHomeActivity.logTag, "", e);
		}
		return found;
	}

	protected void handleLoadResult(Boolean success) {
		super.onPostExecute(success);
		activity.asyncHelper.runOnUi(new UserHomeActivity$6$1(this, success));
	}
}
