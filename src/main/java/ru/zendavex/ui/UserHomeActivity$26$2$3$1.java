/*
 * Background task that fetches a fresh captcha by resending the message with an empty server and
 * code. A code-16 reply carries the new picture URL and server, which are stored on
 * UserHomeActivity$26 and shown in the same popup. Any other reply, success included, just closes
 * the popup.
 */
package ru.zendavex.ui;

import android.content.Context;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.ProgressTask;

class UserHomeActivity$26$2$3$1 extends ProgressTask {
	final UserHomeActivity$26$2$3 owner;

	UserHomeActivity$26$2$3$1(UserHomeActivity$26$2$3 outer, Context context) {
		super(context);
		this.owner = outer;
	}

	protected Object doInBackground(Object[] params) {
		return requestCaptcha(params);
	}

	protected void onPostExecute(Object result) {
		handleCaptchaRefresh((ApiResponse) result);
	}

	protected ApiResponse requestCaptcha(Object... params) {
		return LPApplication.getInstance().getApiClient().sendChatMessage(owner.owner.owner.login, owner.owner.owner.message, "", "");
	}

	protected void handleCaptchaRefresh(ApiResponse apiResponse) {
		super.onPostExecute(apiResponse);
		if (apiResponse.code == 16) {
			JSONObject detail = apiResponse.json.optJSONObject("detail");
			// Without detail, the previous URL and server are kept and the old picture is loaded
			// again.
			if (detail != null) {
				owner.owner.owner.captchaPicUrl = detail.optString("cappic");
				owner.owner.owner.captchaServer = detail.optString("capserv");
			}
			owner.owner.owner.showCaptcha(owner.owner.popup, owner.captchaImage, owner.owner.owner.captchaPicUrl,
					owner.owner.owner.retryListener);
		} else {
			owner.owner.popup.dismiss();
		}
	}
}
