/*
 * Background task, with showDialog turned off, that looks up the user whose login is in the
 * activity's lastValue. It searches the local database first and then the server, logging each
 * failed step. On the UI thread it opens the messages tabs in one of two ways: in mode 1 for the
 * found user through UserHomeActivity$7$2, or in the plain form with a state refresh through
 * UserHomeActivity$7$1.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;

class UserHomeActivity$7 extends ProgressTask {
	final UserHomeActivity activity;

	UserHomeActivity$7(UserHomeActivity outer, Context context) {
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
			// The server is queried only when the local table had no row for the login.
			if (this.loadedUser == null) {
				ApiResponse response = LPApplication.getInstance().getApiClient().requestUserInfo(activity.lastValue);
				if (!response.success) {
					Log.e(UserHomeActivity.logTag, "can not load contact, " + response.message);
				} else {
					Log.e(UserHomeActivity.logTag, "server response: " + response.url);
					JSONArray users = new JSONObject(response.url).optJSONArray("user");
					OtherUser newUser = new OtherUser();
					if (users != null) {
						// The inner catch covers an empty user array or a JSON error from
						// updateFromJson. It leaves loadedUser null, so the result is false
						// without reaching the outer catch.
						try {
							ApiResponse initResponse = newUser.updateFromJson(users.getJSONObject(0));
							if (!initResponse.success) {
								Log.e(UserHomeActivity.logTag, "can not init contact, " + initResponse.message);
							} else {
								loadedUser = newUser;
								loadedUser.saveAlbumsAndBlocks();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
		// success is never null here, because loadContact always returns a boxed boolean.
		if (!success){
			activity.asyncHelper.runOnUi(new UserHomeActivity$7$1(this));
		}else{
			activity.asyncHelper.runOnUi(new UserHomeActivity$7$2(this));
		}

	}
}
