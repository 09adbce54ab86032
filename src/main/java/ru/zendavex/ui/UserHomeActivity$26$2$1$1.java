/*
 * Background task that resends the pending chat message with the captcha code the user typed,
 * using the login, message and server held by the enclosing UserHomeActivity$26. On code 16 it
 * stores the new picture URL and server from the reply's detail and reloads the picture in the
 * same popup, so the user can try again. On any other failure it closes the popup. On success it
 * closes the popup, stamps the message with the server's time, mid and muid, and saves it. It then
 * swaps the message into the open chat list, or schedules a pending-message send.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.ProgressTask;

class UserHomeActivity$26$2$1$1 extends ProgressTask {
	final UserHomeActivity$26$2$1 owner;

	UserHomeActivity$26$2$1$1(UserHomeActivity$26$2$1 outer, Context context,
			String code) {
		super(context);
		this.owner = outer;
		captchaCode = code;
	}

	final String captchaCode;

	protected Object doInBackground(Object[] params) {
		return sendCaptchaCode(params);
	}

	protected void onPostExecute(Object result) {
		handleCaptchaResponse((ApiResponse) result);
	}

	protected ApiResponse sendCaptchaCode(Object... params) {
		// Runs off the UI thread. captchaServer may have been replaced by an earlier code-16
		// reply, so each attempt sends the latest server.
		return LPApplication.getInstance().getApiClient().sendChatMessage(owner.owner.owner.login, owner.owner.owner.message,
				owner.owner.owner.captchaServer, captchaCode);
	}

	protected void handleCaptchaResponse(ApiResponse apiResponse) {
		super.onPostExecute(apiResponse);
		// 16: the server asks for a captcha again
		if (apiResponse.code == 16) {
			JSONObject detail = apiResponse.json.optJSONObject("detail");
			if (detail != null) {
				owner.owner.owner.captchaPicUrl = detail.optString("cappic");
				owner.owner.owner.captchaServer = detail.optString("capserv");
			}
			owner.owner.owner.showCaptcha(owner.owner.popup, owner.captchaImage, owner.owner.owner.captchaPicUrl,
					owner.owner.owner.retryListener);
		} else if (!apiResponse.success) {
			// A refused message is left unsent, as a refused captcha refresh leaves it.
			owner.owner.popup.dismiss();
		} else {
			owner.owner.popup.dismiss();
			// The old muid is kept because the adapter still lists the message under it. Once the
			// server muid is written, removeMessage(oldMuid) drops the stale row before the
			// updated message is added.
			long oldMuid = owner.owner.owner.message.muid;
			LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
			owner.owner.owner.message.timestamp = apiResponse.json
					.optLong("time", owner.owner.owner.message.timestamp);
			owner.owner.owner.message.mid = apiResponse.json
					.optLong("mid", owner.owner.owner.message.mid);
			owner.owner.owner.message.muid = apiResponse.json
					.optLong("muid", owner.owner.owner.message.muid);
			owner.owner.owner.message.sent = true;
			owner.owner.owner.message.sendInProgress = false;
			owner.owner.owner.message.save();
			if (owner.owner.owner.chatFragment != null && owner.owner.owner.chatFragment.getMessagesAdapter() != null) {
				owner.owner.owner.chatFragment.getMessagesAdapter().removeMessage(oldMuid);
				owner.owner.owner.chatFragment.getMessagesAdapter().addMessage(owner.owner.owner.message);
				owner.owner.owner.chatFragment.refreshChat();
			} else {
				// chat is not open: send the pending messages a bit later
				new Handler().postDelayed(new UserHomeActivity$26$2$1$1$1(this), 2000L);
			}
		}
	}
}
