/*
 * Shows a captcha picture for a chat message and sends the message again with the code the user
 * types. buildIntent parks the chat screen and the message in static fields for onCreate to pick
 * up, while the login, picture URL and captcha server travel as intent extras. Tapping OK starts
 * CodeTask, and tapping the loaded picture starts RefreshTask. On reply code 16 both tasks take
 * the new picture URL and server and call showCaptcha again, and on other failures both close the
 * screen. On a successful send CodeTask updates and saves the message, then refreshes the open
 * chat or schedules pending messages to be sent.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.utill.ProgressTask;

/**
 * Shows the captcha for a message the server refused without a captcha.
 */
public class CaptchaActivity extends BaseActivity {

	// The chat screen and the message can't travel in an intent; buildIntent leaves them here.
	private static ChatFragment pendingFragment;
	private static ChatMessage pendingMessage;

	String login;
	ChatMessage message;
	ChatFragment chatFragment;
	/**
	 * Built once in onCreate and handed to every showCaptcha call, which sets it on the picture
	 * only after a load succeeds.
	 */
	View.OnClickListener retryListener;
	/**
	 * Both start from the intent extras and are replaced by the detail of every code-16 reply;
	 * CodeTask sends captchaServer along with the typed code.
	 */
	String captchaPicUrl;
	String captchaServer;

	public static Intent buildIntent(UserHomeActivity outer, String userLogin, ChatFragment fragment, ChatMessage chatMessage,
		String picUrl, String server) {
		// onCreate reads these statics, not the intent, so each call overwrites what a screen not
		// yet created would pick up.
		pendingFragment = fragment;
		pendingMessage = chatMessage;
		Intent intent = new Intent(outer, CaptchaActivity.class);
		intent.putExtra("login", userLogin);
		intent.putExtra("cappic", picUrl);
		intent.putExtra("capserv", server);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_captcha);
		this.login = getIntent().getStringExtra("login");
		this.message = pendingMessage;
		this.chatFragment = pendingFragment;
		captchaServer = getIntent().getStringExtra("capserv");
		captchaPicUrl = getIntent().getStringExtra("cappic");

		getWindow().setSoftInputMode(48);
		final EditText codeField = (EditText) findViewById(R.id.activity_captcha_code);
		final Button okButton = (Button) findViewById(R.id.activity_captcha_btn_ok);
		final ImageView captchaImage = (ImageView) findViewById(R.id.activity_captcha_picture);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String code = codeField.getText().toString().trim();
				// The code is trimmed first, so a field holding only spaces counts as empty and
				// nothing is sent.
				if (code.length() == 0) {
					LPApplication.getInstance().showToast(R.string.err_missed_code, 1);
					return;
				}
				new CodeTask(null, code, captchaImage).executeThreadPool(new Object[0]);
			}
		});
		codeField
			.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
			}

			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			// Enables OK only at exactly four characters: "ab1" leaves it disabled at half
			// opacity, "ab12" enables it, and "ab123" disables it again. Clearing the field in
			// showCaptcha also passes through here with length 0.
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if (text.length() == 4) {
					okButton.setEnabled(true);
					okButton.setAlpha(1.0F);
					return;
				}
				okButton.setEnabled(false);
				okButton.setAlpha(0.5F);
			}
		});
		retryListener = new View.OnClickListener() {
			public void onClick(View view) {
				new RefreshTask(null, captchaImage).executeThreadPool(new Object[0]);
			}
		};
		showCaptcha(captchaImage, captchaPicUrl, retryListener);
	}

	/**
	 * Views are looked up each time, so the screen can be refreshed repeatedly.
	 */
	final void showCaptcha(final ImageView captchaImage, final String picUrl, final View.OnClickListener listener){
		// Called from onCreate and from both tasks' reply handlers; the UI work is posted to the
		// main looper and runs after the current message.
		final ProgressBar progressBar = (ProgressBar) findViewById(
			R.id.captcha_image_loader_progress);
		final EditText codeField =  (EditText) findViewById(R.id.activity_captcha_code);
		final Button button = (Button) findViewById(R.id.activity_captcha_btn_ok);
		new Handler(Looper.getMainLooper())
			.post(new Runnable() {
			public void run() {
				// During a load the spinner replaces the picture, and the field is disabled and
				// cleared, so no code typed for the previous picture remains.
				progressBar.setVisibility(View.VISIBLE);
				captchaImage.setVisibility(View.INVISIBLE);
				codeField.setEnabled(false);
				button.setEnabled(false);
				button.setAlpha(0.5F);
				codeField.setText("");
				LPApplication.toggleKeyboard(CaptchaActivity.this, 2, 2);
				// A load failure closes the screen. Returning true keeps Glide from also reporting
				// the failure to the target, while returning false on success lets the target
				// receive the bitmap.
				Glide.with(getBaseContext()).load(picUrl).asBitmap()
					.listener(new RequestListener<String, Bitmap>() {
					@Override
					public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
						finish();
						return true;
					}

					@Override
					public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache,
						boolean isFirstResource) {
						return false;
					}
				}).into(
				new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
					@Override
					public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
						// OK is enabled here even with the field empty; the click handler's
						// empty-code check still stops a send until a code is typed.
						captchaImage.setImageBitmap(bitmap);
						captchaImage.setOnClickListener(listener);
						progressBar.setVisibility(View.INVISIBLE);
						captchaImage.setVisibility(View.VISIBLE);
						codeField.setEnabled(true);
						button.setEnabled(true);
						LPApplication.toggleKeyboard(CaptchaActivity.this, 2, 2);
					}
				});
			}
		});
	}

	/**
	 * Sends the message again with the entered captcha code. It shows a fresh captcha, closes on
	 * any other refusal, or records the message as sent.
	 */
	class CodeTask extends ProgressTask {
		final ImageView captchaImage;

		CodeTask(Context context,
			String code, ImageView image) {
			super(context);
			captchaCode = code;
			this.captchaImage = image;
		}

		final String captchaCode;

		protected Object doInBackground(Object[] params) {
			return sendCaptchaCode(params);
		}

		protected void onPostExecute(Object result) {
			handleCaptchaResponse((ApiResponse) result);
		}

		/**
		 * Sends the stored message with the current captcha server and the typed code.
		 */
		protected ApiResponse sendCaptchaCode(Object... params) {
			return LPApplication.getInstance().getApiClient().sendChatMessage(login, message,
				captchaServer, captchaCode);
		}

		protected void handleCaptchaResponse(ApiResponse apiResponse) {
			super.onPostExecute(apiResponse);
			// 16: the server asks for a captcha again
			if (apiResponse.code == 16) {
				// Without a detail object the old URL and server are kept, so the same picture
				// loads again.
				JSONObject detail = apiResponse.json.optJSONObject("detail");
				if (detail != null) {
					captchaPicUrl = detail.optString("cappic");
					captchaServer = detail.optString("capserv");
				}
				showCaptcha(captchaImage, captchaPicUrl,
					retryListener);
			} else if (!apiResponse.success) {
				// A refused message is left unsent, as a refused captcha refresh leaves it.
				finish();
			} else {
				// Saved before the reply overwrites muid, because the chat list entry is removed
				// by its old muid and the updated message is added in its place.
				long oldMuid = message.muid;
				LPApplication.hideKeyboard(CaptchaActivity.this, 0);
				// finish only schedules closing, so the rest of this method still runs and updates
				// the message.
				setResult(RESULT_OK);
				finish();
				// Each field keeps its old value when the reply lacks the key; for example, a
				// reply without "mid" leaves message.mid unchanged.
				message.timestamp = apiResponse.json
					.optLong("time", message.timestamp);
				message.mid = apiResponse.json
					.optLong("mid", message.mid);
				message.muid = apiResponse.json
					.optLong("muid", message.muid);
				message.sent = true;
				message.sendInProgress = false;
				message.save();
				if (chatFragment != null && chatFragment.getMessagesAdapter() != null) {
					chatFragment.getMessagesAdapter().removeMessage(oldMuid);
					chatFragment.getMessagesAdapter().addMessage(message);
					chatFragment.refreshChat();
				} else {
					// chat is not open: send the pending messages a bit later
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (UserHomeActivity.getInstance() != null)
							UserHomeActivity.getInstance().sendPendingMessages(0);
						}
					}, 2000L);
				}
			}
		}
	}

	/**
	 * Asks for a new captcha by sending the message again with an empty server and code.
	 */
	class RefreshTask extends ProgressTask {
		final ImageView captchaImage;

		RefreshTask(Context context, ImageView image) {
			super(context);
			this.captchaImage = image;
		}

		protected Object doInBackground(Object[] params) {
			return requestCaptcha(params);
		}

		protected void onPostExecute(Object result) {
			handleCaptchaRefresh((ApiResponse) result);
		}

		protected ApiResponse requestCaptcha(Object... params) {
			return LPApplication.getInstance().getApiClient().sendChatMessage(login, message, "", "");
		}

		protected void handleCaptchaRefresh(ApiResponse apiResponse) {
			super.onPostExecute(apiResponse);
			// A code of 16 brings a fresh picture. Any other reply just closes the captcha and leaves
			// the message untouched.
			if (apiResponse.code == 16) {
				JSONObject detail = apiResponse.json.optJSONObject("detail");
				if (detail != null) {
					captchaPicUrl = detail.optString("cappic");
					captchaServer = detail.optString("capserv");
				}
				showCaptcha(captchaImage, captchaPicUrl,
					retryListener);
			} else {
				finish();
			}
		}
	}
}

