/*
 * Shows the captcha popup for a chat message unless the activity already reports a popup as shown.
 * It holds the login, message and chat fragment used by the send tasks. It also holds the current
 * captcha picture URL and server, which start from the constructor values and are replaced by each
 * code-16 reply. showCaptcha is the shared entry that the content listener, the send task and the
 * refresh task use to reload the picture.
 */
package ru.zendavex.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.data.ChatMessage;
import ru.zendavex.utill.AnchoredPopup;

class UserHomeActivity$26 implements Runnable {
	final UserHomeActivity activity;

	UserHomeActivity$26(UserHomeActivity outer, String server, String picUrl, String userLogin, ChatMessage chatMessage, ChatFragment fragment) {
		this.activity = outer;
		this.initialServer = server;
		this.initialPicUrl = picUrl;
		this.login = userLogin;
		this.message = chatMessage;
		this.chatFragment = fragment;
		// The mutable copies start from the given values, while the final fields keep the
		// originals.
		captchaServer = initialServer;
		captchaPicUrl = initialPicUrl;
	}

	final String initialServer;
	final String initialPicUrl;
	final String login;
	final ChatMessage message;
	final ChatFragment chatFragment;
	View.OnClickListener retryListener;
	String captchaPicUrl;
	String captchaServer;

	public void run() {
		if (!activity.isShown()) {
			UserHomeActivity$26$1 dismissListener = new UserHomeActivity$26$1(this);
			AnchoredPopup anchoredPopup = UserHomeActivity.getInstance().showPopup(R.id.captcha_layout, R.layout.popup_captcha, null, dismissListener);
			anchoredPopup.setStyle(android.R.style.Animation);
			anchoredPopup.setContentListener(new UserHomeActivity$26$2(this, anchoredPopup));
			anchoredPopup.show();
		}
	}

	final void showCaptcha(AnchoredPopup anchoredPopup, ImageView imageView, String picUrl, View.OnClickListener clickListener){
		ProgressBar progressBar = (ProgressBar) anchoredPopup.getContentView().findViewById(
				R.id.captcha_image_loader_progress);
		EditText codeField =  (EditText) anchoredPopup.getContentView().findViewById(R.id.activity_captcha_code);
		Button okButton = (Button) anchoredPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);
		// Posting to the main looper makes the view changes run on the main thread, whichever
		// thread called showCaptcha.
		new Handler(Looper.getMainLooper())
				.post(new UserHomeActivity$26$3(this,
						progressBar, imageView, codeField, okButton, picUrl, anchoredPopup,
						clickListener));
	}
}
