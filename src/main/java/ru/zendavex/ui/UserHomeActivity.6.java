package ru.zendavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Observer;
import com.gamemeet.datingapp.best.date.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.AnchoredPopup;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.UiRunQueue;

/**
 * Hosts two popup flows, the app-vote prompt and phone entry. Both share dialogShowing, so neither
 * starts while the other holds it.
 */
public class UserHomeActivity extends android.support.v7.app.e implements Observer {

	public static final String TAG;

	/**
	 * Lets the anonymous classes below reach this activity without UserHomeActivity.this. It is
	 * cast back at the showPopup calls.
	 */
	private final Activity activity = this;

	/** Set to TRUE if a dialog is currently being shown to the user. */
	public boolean dialogShowing = false;

	public AnchoredPopup currentPopup;

    public long timestamp;

    public static BaseFragment currentFragment;
	public static int lastState = 0;
	public static View contentView;

	/**
	 * Every dialog and popup in both flows is queued through runWhenAttached, including the
	 * follow-up popups opened from inside earlier ones.
	 */
	public UiRunQueue asyncHelper = new UiRunQueue();
	
	/**
	 * Vote flow: an AlertDialog, then a star popup. A rating under 5 opens a comment popup, and 5
	 * or more opens a store popup. Each exit path writes back the vote, counter or first-login
	 * time that decide when the prompt may return.
	 */
	public void showVotePrompt() {
        asyncHelper.runWhenAttached(new Runnable() {
			@Override
			public void run() {
				// A stored first-login time of 0 is treated as "never recorded". It is recorded
				// here so the one-day check below always has a base.
				if (AppPreferences.getFirstLoginTime() == 0) {
					AppPreferences.markFirstLoginTime();
				}
				// Offer the vote once a day has passed since the first login,
				// or earlier when the activity counter reaches ten
				if (!dialogShowing
						&& AppPreferences.getVote() == AppPreferences.defaultVote
						&& (System.currentTimeMillis() > AppPreferences
								.getFirstLoginTime() + 24 * 60 * 60 * 1000 || System
								.currentTimeMillis() < AppPreferences
								.getFirstLoginTime() + 24 * 60 * 60 * 1000
								&& AppPreferences.incrementActiveCounter() == 10)) {
					// This is set before the dialog is built, so a second call returns early. In
					// the condition above, || and && short-circuit: the counter is only
					// incremented while still inside the first day (24*60*60*1000 = 86,400,000 ms)
					// and while no vote is stored. Outside that window it stays untouched.
					dialogShowing = true;
					LPApplication.trackEvent("event", "promo", "vote", null);
					final AlertDialog dialog = new AlertDialog.Builder(UserHomeActivity.this, R.style.AlertDialogStyle).create();
					dialog.setTitle(getString(R.string.str_action_bar_vote));
					dialog.setMessage(getString(
							R.string.str_action_bar_vote_msg,
							getString(R.string.app_name)));
					// "Never" stores voteTwo. The prompt is only offered while getVote() equals
					// defaultVote.
					dialog.setButton(
							AlertDialog.BUTTON_NEGATIVE,
							getString(R.string.str_action_btn_vote_never),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									AppPreferences
											.setVote(AppPreferences.voteTwo);
									dialog.dismiss();
									dialogShowing = false;
								}
							});
					dialog.setButton(
							AlertDialog.BUTTON_NEUTRAL,
							getString(R.string.str_action_btn_vote_later),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialog.dismiss();
									dialogShowing = false;
                                    // Resetting the counter to 1000 means later increments never
                                    // reach exactly 10, so only the one-day path can reopen the
                                    // prompt. markFirstLoginTime then moves the base that one day
                                    // is counted from.
                                    AppPreferences.setActiveCounter(1000);
									AppPreferences.markFirstLoginTime();
								}
							});
					dialog.setButton(
							AlertDialog.BUTTON_POSITIVE,
							getString(R.string.str_action_btn_vote),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {

									// dialogShowing is deliberately left true here. It is cleared
									// only when the star popup closes.
									asyncHelper.runWhenAttached(new Runnable() {
										@Override
										public void run() {

                                            final AnchoredPopup votePopup = UserHomeActivity
                                                    .getInstance()
                                                    .showPopup(
                                                            R.id.screen_popup,
                                                            R.layout.popup_vote_1,
                                                            null,
                                                            new PopupWindow.OnDismissListener() {

                                                                @Override
                                                                public void onDismiss() {
                                                                    // This listener runs on every close of the star
                                                                    // popup, including the dismiss calls after a rating
                                                                    // is picked. So dialogShowing is already false while
                                                                    // the comment or store popup is up.
                                                                    dialogShowing = false;
                                                                    currentPopup = null;
                                                                    AppPreferences.setActiveCounter(1000);
                                                                    AppPreferences.markFirstLoginTime();
                                                                }
                                                            });
                                            votePopup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                                                @Override
                                                public void onContentReady() {

                                                    // Every child of vote_buttons must be a Button, or
                                                    // the cast throws. Each button gets the same
                                                    // listener, and the listener finds its position by
                                                    // comparing against the clicked view.
                                                    ViewGroup vb = (ViewGroup)votePopup.getContentView().findViewById(R.id.vote_buttons);
                                                    for(int i = 0; i < vb.getChildCount(); i++) {
                                                        Button vm = (Button)vb.getChildAt(i);
                                                        vm.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                final int rating;

                                                                // Buttons up to and including the clicked one get
                                                                // the selected star, and the ones after it get the
                                                                // unselected star. With five buttons, tapping the
                                                                // third gives ri = 3, stars 1-3 filled and 4-5
                                                                // empty. ri is 1-based.
                                                                ViewGroup vb = (ViewGroup)votePopup.getContentView().findViewById(R.id.vote_buttons);
                                                                int ri = 0;
                                                                int ip = R.drawable.vote_star_selected;
                                                                for(int i = 0; i < vb.getChildCount(); i++) {
                                                                    Button vm = (Button)vb.getChildAt(i);
                                                                    vm.setBackgroundResource(ip);
                                                                    if(vm.equals(view)) {
                                                                        ri = i + 1;
                                                                        ip = R.drawable.vote_star_unselected;
                                                                    }
                                                                    view.setEnabled(false);
                                                                }

                                                                // ri is reassigned in the loop, so it cannot be
                                                                // captured by the anonymous classes below. The final
                                                                // copy can.
                                                                rating = ri;

                                                                // Ratings under 5 ask for a comment. The 300 ms
                                                                // delay keeps the updated stars on screen before the
                                                                // popup closes.
                                                                if(rating < 5)
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            votePopup.dismiss();

                                                                            // The keyboard is hidden first, then reopened 200 ms
                                                                            // later. By then the mode set two lines down,
                                                                            // ADJUST_NOTHING, is in effect, so the window is not
                                                                            // resized under the comment popup.
                                                                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 2);
                                                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 1, 2);
                                                                                }
                                                                            }, 200);

                                                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                                                                            asyncHelper.runWhenAttached(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    final AnchoredPopup commentPopup = ((UserHomeActivity) activity)
                                                                                            .showPopup(
                                                                                                    R.id.screen_status_popup,
                                                                                                    R.layout.popup_vote_2,
                                                                                                    null,
                                                                                                    new PopupWindow.OnDismissListener() {
                                                                                                        @Override
                                                                                                        public void onDismiss() {
                                                                                                            // Cleanup waits 500 ms after the comment popup
                                                                                                            // closes. Until then dialogShowing stays true and
                                                                                                            // blocks a new prompt.
                                                                                                            new Handler().postDelayed(new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 2);
                                                                                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                                                                                                                    dialogShowing = false;
                                                                                                                    currentPopup = null;
                                                                                                                    AppPreferences.setActiveCounter(1000);
                                                                                                                    AppPreferences.markFirstLoginTime();
                                                                                                                }
                                                                                                            }, 500);
                                                                                                        }
                                                                                                    });
                                                                                    commentPopup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                                                                                        @Override
                                                                                        public void onContentReady() {
                                                                                            // Full width. Height defaults to two thirds of the
                                                                                            // screen, with integer division first: 1920 / 3 * 2
                                                                                            // = 1280. If a keyboard height is known and below
                                                                                            // half the screen, the popup fills the space above
                                                                                            // it instead. For example, with 800 < 960, h = 1920
                                                                                            // - 800 = 1120.
                                                                                            int w = LPApplication.displayMetrics.widthPixels;
                                                                                            int h = LPApplication.displayMetrics.heightPixels / 3 * 2;
                                                                                            if (LPApplication.getInstance().getKeyboardHeight() > 0 && LPApplication.getInstance().getKeyboardHeight() < (LPApplication.displayMetrics.heightPixels / 2))
                                                                                                h = LPApplication.displayMetrics.heightPixels - LPApplication.getInstance().getKeyboardHeight();
                                                                                            commentPopup.setWidth(w);
                                                                                            commentPopup.setHeight(h);
                                                                                            commentPopup.setXOffset(0);
                                                                                            commentPopup.setYOffset(LPApplication.getTopOffset((Activity) UserHomeActivity.getInstance()));

                                                                                            Log.v("TEST", "popupWidth:" + w + " popupHeight:" + h);
                                                                                        }
                                                                                    });

                                                                                    commentPopup.putExtra(R.id.vote_send_comment, new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View view) {
                                                                                            // The comment is trimmed and may be empty. It is
                                                                                            // sent either way.
                                                                                            final TextView comment = (TextView)commentPopup.getContentView().findViewById(R.id.vote_comment);
                                                                                            final String message = comment.getText().toString().trim();
                                                                                            final String finalMessage = new String(message);
                                                                                            // The popup is closed before the request starts. Its
                                                                                            // dismiss listener then runs the 500 ms cleanup
                                                                                            // above.
                                                                                            commentPopup.dismiss();

                                                                                            // The task ignores its params. The rating and text
                                                                                            // come from the captured rating and finalMessage.
                                                                                            new ProgressTask(null) {

                                                                                                @Override
                                                                                                protected Object doInBackground(Object[] params) {
                                                                                                    return sendVote((Void[])params);
                                                                                                }

                                                                                                @Override
                                                                                                protected void onPostExecute(Object result) {
                                                                                                    handleVoteResult((ApiResponse)result);
                                                                                                }

                                                                                                protected ApiResponse sendVote(Void... params) {
                                                                                                    return LPApplication.getInstance().getApi().sendRating(rating, finalMessage);
                                                                                                }

                                                                                                protected void handleVoteResult(ApiResponse result) {
                                                                                                    // onPostExecute is overridden above, so the base
                                                                                                    // class's post-execute work only runs through this
                                                                                                    // call.
                                                                                                    super.onPostExecute(result);

                                                                                                    // On failure no vote is stored, so the prompt can
                                                                                                    // come back; the first-login time is re-marked to
                                                                                                    // delay it. On success voteOne is stored.
                                                                                                    if (!result.success) {
                                                                                                        LPApplication.getInstance().showMessage(R.string.str_vote_2_cant_send);
                                                                                                        AppPreferences.markFirstLoginTime();
                                                                                                    } else {
                                                                                                        AppPreferences.setVote(AppPreferences.voteOne);
                                                                                                    }

                                                                                                    dialogShowing = false;
                                                                                                    // Applies on both outcomes. It keeps the counter
                                                                                                    // path from firing again.
                                                                                                    AppPreferences.setActiveCounter(1000);

                                                                                                    Log.i("TEST", "app rating < 5 is completed");
                                                                                                }
                                                                                            }.executeThreadPool();
                                                                                        }
                                                                                    });
                                                                                    commentPopup.show();
                                                                                }
                                                                            });
                                                                        }
                                                                    }, 300);
                                                                else
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Rating of 5 or more: the star popup is replaced by
                                                                            // the store popup.
                                                                            votePopup.dismiss();
                                                                            asyncHelper.runWhenAttached(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Unlike the other popups, closing this one only
                                                                                    // clears dialogShowing and currentPopup. The counter
                                                                                    // and first-login time are updated by the request
                                                                                    // below.
                                                                                    final AnchoredPopup ratingPopup = UserHomeActivity
                                                                                            .getInstance()
                                                                                            .showPopup(
                                                                                                R.id.screen_popup,
                                                                                                R.layout.popup_vote_3,
                                                                                                null,
                                                                                                new PopupWindow.OnDismissListener() {

                                                                                                    @Override
                                                                                                    public void onDismiss() {
                                                                                                        dialogShowing = false;
                                                                                                        currentPopup = null;
                                                                                                    }
                                                                                                });

                                                                                    ratingPopup.putExtra(R.id.btn_rate_in_market, new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View view) {
                                                                                            ratingPopup.dismiss();
                                                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_name)));
                                                                                            // The start goes through
                                                                                            // LPApplication.getInstance(), not this activity.
                                                                                            // Starting an activity from a non-Activity context
                                                                                            // requires FLAG_ACTIVITY_NEW_TASK.
                                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                            LPApplication.getInstance().startActivity(intent);

                                                                                            dialogShowing = false;
                                                                                        }
                                                                                    });
                                                                                    ratingPopup.show();
                                                                                }
                                                                            });

                                                                            // A rating of 5 with an empty comment is sent as
                                                                            // soon as the store popup is queued, whether or not
                                                                            // the store button is tapped. The value is always 5,
                                                                            // not the tapped rating.
                                                                            new ProgressTask(null) {

                                                                                @Override
                                                                                protected Object doInBackground(Object[] params) {
                                                                                    return sendMarketVote((Void[])params);
                                                                                }

                                                                                @Override
                                                                                protected void onPostExecute(Object result) {
                                                                                    handleMarketResult((ApiResponse)result);
                                                                                }

                                                                                protected ApiResponse sendMarketVote(Void... params) {
                                                                                    return LPApplication.getInstance().getApi().sendRating(5, "");
                                                                                }

                                                                                protected void handleMarketResult(ApiResponse result) {
                                                                                    super.onPostExecute(result);

                                                                                    // Same outcome handling as the comment path: re-mark
                                                                                    // the first-login time on failure, store voteOne on
                                                                                    // success.
                                                                                    if (!result.success) {
                                                                                        LPApplication.getInstance().showMessage(R.string.str_vote_2_cant_send);
                                                                                        AppPreferences.markFirstLoginTime();
                                                                                    } else {
                                                                                        AppPreferences.setVote(AppPreferences.voteOne);
                                                                                    }

                                                                                    dialogShowing = false;
                                                                                    AppPreferences.setActiveCounter(1000);

                                                                                    Log.i("TEST", "app 5 rating is completed");
                                                                                }
                                                                            }.executeThreadPool();

                                                                        }
                                                                    }, 300);
                                                            }
                                                        });
                                                    }
                                                }
                                            });

											votePopup.show();
										}
									});

									dialog.dismiss();
								}
							});
					dialog.show();
				}
			}
		});

	}

    /**
     * Follows the system auto-rotate setting and re-requests this activity's orientation whenever
     * it changes.
     */
    public class RotationObserver extends ContentObserver {
        public RotationObserver(Handler handler) {
            super(handler);
        }
     
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
     
        /**
         * Routes the one-argument callback into the two-argument one, so both forms share a single
         * path.
         */
        @Override 
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
     
        @Override 
        public void onChange(boolean selfChange, Uri uri) {

            try {
                // If the setting cannot be read as present, the default of 1 treats auto-rotate as
                // on.
                boolean oldRotateMode = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,1) == 1;
                if(oldRotateMode) {
                    // Auto-rotate on allows every sensor orientation. Off falls back to the
                    // orientation kept in LPApplication.screenOrientation.
                    requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                } else {
                    requestOrientation(LPApplication.screenOrientation, true);
                }

                // Passes the current configuration straight into onConfigurationChanged, so layout
                // code reacts to the new request here.
                onConfigurationChanged(getResources().getConfiguration());

            } catch (Exception ex) {
            }

        }
     
    }

    /**
     * Phone flow: a number popup, then a code request, then a 4-character code popup and
     * confirmation. Nothing happens while dialogShowing is already set.
     */
    public void showPhoneEntry() {
        asyncHelper.runWhenAttached(new Runnable() {
            @Override
            public void run() {
                if (!dialogShowing) {

                    dialogShowing = true;
                    // ADJUST_NOTHING is set before the keyboard opens, so the window is not
                    // resized under the popup.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    // The 200 ms delay lets popupVote.show() at the end of this run happen before
                    // the keyboard is toggled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 1, 2);
                        }
                    }, 200);

                    final AnchoredPopup popupVote = ((UserHomeActivity) activity)
                            .showPopup(
                                    R.id.enter_phone_number_popup,
                                    R.layout.popup_live_enter_phone,
                                    null,
                                    new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            // Hides the keyboard and frees dialogShowing at once.
                                            // The resize mode is restored only 500 ms later, after
                                            // the keyboard is gone.
                                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 2);
                                            dialogShowing = false;
                                            currentPopup = null;
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                                }
                                            }, 500);
                                        }
                                    });

                    popupVote.putExtra(R.id.enter_phone_btn_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupVote.dismiss();

                            EditText phone = (EditText)popupVote.getContentView().findViewById(R.id.phone_number);
                            // Only digits are kept: "+7 (912) 345-67-89" becomes "79123456789".
                            final String finalPhone = phone.getText().toString().replaceAll("\\D", "");

                            // The button is enabled by raw length, including formatting
                            // characters. A field of 11 non-digits still gets here, and this check
                            // stops it from being sent.
                            if (finalPhone.length() == 0) {
                                LPApplication.getInstance().showToast(getString(R.string.err_no_phone), Toast.LENGTH_LONG);
                                return;
                            }

                            new ProgressTask(UserHomeActivity.getInstance()) {

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return requestPhoneCode((String[])params);
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    handlePhoneResult((ApiResponse)result);
                                }

                                @Override
                                protected void onPreExecute() {
                                    showDialog = false;
                                    setShowProgress(false);

                                    super.onPreExecute();
                                }

                                protected ApiResponse requestPhoneCode(String... params) {
                                    // A null response becomes code -1 with err_sending.
                                    // handlePhoneResult therefore always gets a result, and -1
                                    // falls into the toast-and-finish branch.
                                    ApiResponse response = LPApplication.getInstance().getApi().sendPhoneNumber(params[0]);
                                    if (response != null)
                                        return response;
                                    else
                                        return new ApiResponse(-1, getString(R.string.err_sending), "");
                                }

                                protected void handlePhoneResult(ApiResponse result) {
                                    // onPostExecute is overridden above, so the base class's
                                    // post-execute work only runs through this call.
                                    super.onPostExecute(result);
                                    // Check for an error message
                                    if (result.success) {

                                        asyncHelper.runWhenAttached(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The number popup's dismiss listener clears
                                                // dialogShowing. If another popup has taken it by
                                                // the time this runs, the code popup is skipped.
                                                if (!dialogShowing) {

                                                    dialogShowing = true;
                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 1, 2);
                                                        }
                                                    }, 200);

                                                    final AnchoredPopup popupVote = ((UserHomeActivity) activity)
                                                            .showPopup(
                                                                    R.id.enter_code_popup,
                                                                    R.layout.popup_live_enter_code,
                                                                    null,
                                                                    new PopupWindow.OnDismissListener() {
                                                                        @Override
                                                                        public void onDismiss() {
                                                                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 2);
                                                                            dialogShowing = false;
                                                                            currentPopup = null;
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                                                                }
                                                                            }, 500);
                                                                        }
                                                                    });

                                                    popupVote.putExtra(R.id.enter_code_btn_ok, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            popupVote.dismiss();

                                                            EditText code = (EditText)popupVote.getContentView().findViewById(R.id.code_number);
                                                            // The code is trimmed, then checked for emptiness.
                                                            // The button is only enabled at exactly 4
                                                            // characters, counted before trimming.
                                                            final String finalCode = code.getText().toString().trim();

                                                            if (finalCode.length() == 0) {
                                                                LPApplication.getInstance().showToast(getString(R.string.err_no_code), Toast.LENGTH_LONG);
                                                                return;
                                                            }

                                                            new ProgressTask(UserHomeActivity.getInstance()) {

                                                                @Override
                                                                protected Object doInBackground(Object[] params) {
                                                                    return verifyCode((String[])params);
                                                                }

                                                                @Override
                                                                protected void onPostExecute(Object result) {
                                                                    handleCodeResult((ApiResponse)result);
                                                                }

                                                                @Override
                                                                protected void onPreExecute() {
                                                                    showDialog = false;
                                                                    setShowProgress(false);

                                                                    super.onPreExecute();
                                                                }

                                                                protected ApiResponse verifyCode(String... params) {
                                                                    // The code arrives as params[0] from
                                                                    // executeThreadPool(finalCode). The number is the
                                                                    // captured finalPhone, already stripped to digits.
                                                                    return LPApplication.getInstance().getApi().confirmPhoneNumber(finalPhone, params[0]);
                                                                }

                                                                protected void handleCodeResult(ApiResponse result) {
                                                                    super.onPostExecute(result);
                                                                    // Check for an error message
                                                                    if (result.success) {
                                                                        LPApplication.getInstance().showToast(getString(R.string.str_live_confirmed), Toast.LENGTH_LONG);
                                                                    } else {
                                                                        // On failure the server message is shown as a toast,
                                                                        // and the activity stays open.
                                                                        LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                                                                    }
                                                                }
                                                            }.executeThreadPool(finalCode);
                                                        }
                                                    });

                                                    popupVote.addTextWatcher(R.id.code_number, new TextWatcher() {
                                                        @Override
                                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                        }

                                                        @Override
                                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                            Button sb = (Button)popupVote.getContentView().findViewById(R.id.enter_code_btn_ok);

                                                            // The button is enabled only at exactly 4
                                                            // characters. Both shorter and longer input disable
                                                            // it and dim it to half alpha.
                                                            if(s.length() == 4) {
                                                                sb.setEnabled(true);
                                                                sb.setAlpha(1.0f);
                                                            } else {
                                                                sb.setEnabled(false);
                                                                sb.setAlpha(0.5f);
                                                            }
                                                        }

                                                        @Override
                                                        public void afterTextChanged(Editable s) {

                                                        }
                                                    });

                                                    popupVote.show();

                                                }
                                            }
                                        });

                                    } else if (result.code != 4) {
                                        // Reached only for failures whose code is not 4, including
                                        // the -1 built in requestPhoneCode. These show the message
                                        // and close the activity. Code 4 leaves the activity open
                                        // and shows nothing.
                                        LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                                        UserHomeActivity.this.finish();
                                    }
                                }
                            }.executeThreadPool(finalPhone);
                        }
                    });


                    popupVote.addTextWatcher(R.id.phone_number, new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Button sb = (Button)popupVote.getContentView().findViewById(R.id.enter_phone_btn_ok);

                            // This is 11 or more raw characters, spaces and punctuation included,
                            // so fewer than 11 digits can still be submitted.
                            if(s.length() >= 11) {
                                sb.setEnabled(true);
                                sb.setAlpha(1.0f);
                            } else {
                                sb.setEnabled(false);
                                sb.setAlpha(0.5f);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // The event is tracked each time the number popup is shown, not once per user.
                    LPApplication.trackEvent("event", "promo", "get_live", null);

                    popupVote.show();
                }
            }
        });
    }

}
