package ru.zendavex.ui;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Event;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.AnchoredPopup;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.UiRunQueue;

public class UserHomeActivity extends AppCompatActivity implements Observer {

    public static final String classNameSecond;

    public static final String TAG;

    public static boolean isTestUser;

    public static int chatMessageCount;

    public static int lastState;

    public static Object chatSyncLock;

    // Follows the system auto-rotation setting and updates the requested orientation
    public class RotationObserver extends ContentObserver {
        public RotationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean b, Uri uri) {
            try {
                // A missing auto-rotate setting defaults to 1 and counts as enabled. When rotation
                // is off, the orientation is locked to LPApplication.lockedOrientation.
                boolean rotateFlag = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
                if (rotateFlag) {
                    requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                } else {
                    requestOrientation(LPApplication.lockedOrientation, true);
                }
                // Layout code is rerun directly because the orientation request alone may not
                // deliver a configuration change.
                onConfigurationChanged(getResources().getConfiguration());
            } catch (Exception e) {
            }
        }

        @Override
        public void onChange(boolean b) {
            // The single-argument callback is forwarded with a null uri so that both API levels
            // share one path.
            onChange(b, null);
        }
    }

    /**
     * Lets anonymous listeners reach the activity's resources without qualifying the outer this.
     */
    private final Activity activity = this;
    public AnchoredPopup currentPopup;
    private int selectedMenuId = R.id.action_near_chats;

    public MyTargetAdManager adHelper;

    public static String fragmentTag;
    public static BaseFragment currentFragment;

    // Shows the first pending server event of the current user as a popup or performs its action
    public void processEvent() {
        synchronized (syncLock) {
            Log.v("TEST", "eventInProgress:" + busy + " eventWindow:" + popupWindow);
            if (busy || popupWindow != null) return;
            busy = true;
        }

        Log.v("TEST", "process event eventInProgress:" + busy + " eventWindow:" + popupWindow);
        final User user = LPApplication.getInstance().getUserSession().getCurrentUser();
        try {
            if (user.events == null || user.events.isEmpty()) {
                busy = false;
                popupWindow = null;
                return;
            }
            // user.events holds a JSON array string. Only element 0 is handled per call, and an
            // empty array releases the slot straight away.
            JSONArray events = new JSONArray(user.events);
            if (events == null || events.length() <= 0) {
                busy = false;
                popupWindow = null;
                return;
            }
            final JSONObject event = events.getJSONObject(0);
            final int eventId = event.optInt("id");
            final JSONObject attach = event.optJSONObject("attach");
            // An event without "attach" is answered at once: "info" when its id is 0 (or missing),
            // otherwise "accept". A null attach is passed along.
            if (attach == null) {
                applyUserAction(user, eventId, eventId == 0 ? "info" : "accept", attach);
                busy = false;
                popupWindow = null;
                return;
            }
            final String eventType = attach.optString("type");
            Log.v("TEST", "process event type:" + eventType + " data:" + attach);
            if ("dating".equals(eventType)) {
                JSONObject prof = event.optJSONObject("prof");
                final String avaUrl = attach.optString("avaurl");
                final long userId = attach.optLong("user_id", 0);
                // optJSONObject returns null when "chat" is absent. The chained optString then
                // throws, and the outer catch releases the slot.
                final String chatTitle = attach.optJSONObject("chat").optString("title");
                final OtherUser requestUser = new OtherUser();
                requestUser.userId = prof.optLong("uid", 0);
                requestUser.avatarUrl = prof.optString("foto");
                requestUser.login = prof.optString("login");
                requestUser.name = prof.optString("name");
                requestUser.sexId = prof.optInt("sex", R.drawable.stub_default_user_male);
                requestUser.isStar = prof.optInt("elite", 0) == 1;
                // Every popup branch clears the same four fields on dismiss, so the next
                // processEvent call can show the next event.
                final AnchoredPopup popup = getInstance().showPopup(R.id.dating_request_popup, R.layout.popup_event_dating_request, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                        busy = false;
                        dialogShowing = false;
                        currentPopup = null;
                    }
                });
                // Stored before show(), so a call that arrives while this popup is being set up
                // bails out at 110.
                popupWindow = popup;
                popup.setStyle(android.R.style.Animation);
                popup.setBackgroundDrawable(new ColorDrawable(0));
                popup.setInsetDecor(false);
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        TextView t = (TextView) popup.getContentView().findViewById(R.id.dating_request_chat_title);
                        t.setText(chatTitle);
                        ImageView view = (ImageView)popup.getContentView().findViewById(R.id.dating_request_user_icon);
                        GradientDrawable shape = (GradientDrawable) view.getBackground();
                        shape.setColor(GeoChatMessage.getColor(userId));
                        // With no avatar URL, a bundled drawable named "geo_chat_" plus the index
                        // derived from the user id is looked up by name. Its background colour is
                        // derived from the same id.
                        if (avaUrl.isEmpty()) {
                            int index = GeoChatMessage.getIndex(userId);
                            view.setImageResource(activity.getResources().getIdentifier("geo_chat_" + index, "drawable", activity.getResources().getString(R.string.package_name_for_resources)));
                        } else {
                            ImageLoaderHelper.getInstance().loadCircleImage(
                                    LPApplication.replaceMarker(avaUrl, "@", "m_"), view, 0, null, true,
                                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                    null, 300, null);
                        }

                        // The placeholder is chosen by sexId: 1 gets the male stub and any other
                        // value gets the female stub.
                        ImageLoaderHelper.getInstance().loadUserAvatarSized(requestUser, (ImageView) popup.getContentView().findViewById(R.id.dating_request_round_photo),
                                true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size),
                                LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size), null,
                                true, 300, requestUser.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female, 1,
                                null, null);

                    }
                });
                popup.bindListener(R.id.btn_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the action is sent, so the slot is
                        // released whatever applyUserAction does.
                        popup.dismiss();
                        applyUserAction(user, eventId, "delete", event);
                        LPApplication.logEvent("Chats_action_Meeting_No", null);
                    }
                });
                popup.bindListener(R.id.btn_accept_dating_request, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        applyUserAction(user, eventId, "accept", event);
                        LPApplication.logEvent("Chats_action_Meeting_Mutual", null);
                    }
                });
                popup.show();

            } else if ("gcinvite".equals(eventType)) {
                final String avaUrl = attach.optString("avaurl");
                final long userId = attach.optLong("user_id", 0);
                Log.v("TEST", "event:" + userId + " avaURL:" + avaUrl);
                final String chatTitle = attach.optJSONObject("chat").optString("title");
                JSONObject chatTo = attach.optJSONObject("chat_to");
                final String chatToTitle = chatTo.optString("title");
                final long chatToId = chatTo.optLong("chat_id");
                final UserHomeActivity home = getInstance();
                // Same shape as the dating popup. chat_to is the chat the user is invited into;
                // "chat" supplies only the title of the source chat.
                final AnchoredPopup popup = home.showPopup(R.id.invite_chat_popup, R.layout.popup_geo_chat_invite, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                        busy = false;
                        dialogShowing = false;
                        currentPopup = null;
                    }
                });
                popupWindow = popup;
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        TextView t = (TextView) popup.getContentView().findViewById(R.id.invite_from_chat_name);
                        t.setText(chatTitle);
                        t = (TextView) popup.getContentView().findViewById(R.id.invite_to_chat_name);
                        t.setText(chatToTitle);

                        ImageView view = (ImageView)popup.getContentView().findViewById(R.id.geoChatInviteUserAvatar);
                        GradientDrawable shape = (GradientDrawable) view.getBackground();
                        shape.setColor(GeoChatMessage.getColor(userId));
                        if (avaUrl.isEmpty()) {
                            int index = GeoChatMessage.getIndex(userId);
                            view.setImageResource(activity.getResources().getIdentifier("geo_chat_" + index, "drawable", activity.getResources().getString(R.string.package_name_for_resources)));
                        } else {
                            ImageLoaderHelper.getInstance().loadCircleImage(
                                    LPApplication.replaceMarker(avaUrl, "@", "m_"), view, 0, null, true,
                                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                    null, 300, null);
                        }
                    }
                });
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        applyUserAction(user, eventId, "delete", event);
                        LPApplication.trackEvent("event", "application", "reject_gc_invite_from_geochat", null);
                    }
                };
                // Back and reject share one listener, so both delete the event.
                popup.bindListener(R.id.btn_back, listener);
                popup.bindListener(R.id.reject_chat_invite_button, listener);
                popup.bindListener(R.id.confirm_chat_invite_button, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        new ProgressTask(null) {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return loadInBackground((Void[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                handleResult((ApiResponse) result);
                            }

                            protected ApiResponse loadInBackground(Void... params) {
                                return LPApplication.getInstance().getUserSession().joinGeoChat(chatToId, "");
                            }

                            protected void handleResult(ApiResponse response) {
                                super.onPostExecute(response);
                                // A failed join with code 4 is handled the same as success and
                                // opens the chat. Any other failure only shows the server message
                                // and leaves the event in place.
                                if (!response.success && response.code != 4) {
                                    LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);
                                } else {
                                    LPApplication.trackEvent("event", "application", "accept_gc_invite_from_geochat", null);
                                    // The fragment switch is posted to the UI thread. The event is
                                    // accepted only after the join has gone through.
                                    UserHomeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            applyUserAction(user, eventId, "accept", event);
                                            GeoChatTabsFragment fragment = new GeoChatTabsFragment();
                                            fragment.setMode(2);
                                            fragment.chatIdToOpen = chatToId;
                                            showFragment(fragment, "ru.zendavex.ui.GeoChatFragment.my", false);
                                            fragment.setReady(false);
                                        }
                                    });
                                }
                            }
                        }.executeThreadPool(new Void[0]);
                    }
                });
                popup.show();
            } else if ("gcmoderadd".equals(eventType) || "gcmoderdel".equals(eventType)) {
                final String avaUrl = attach.optString("avaurl");
                final long userId = attach.optLong("user_id", 0);
                Log.v("TEST", "event:" + userId + " avaURL:" + avaUrl);
                JSONObject chat = attach.optJSONObject("chat");
                final String chatTitle = chat.optString("title");
                final long chatId = chat.optInt("chat_id");
                final UserHomeActivity home = getInstance();
                final AnchoredPopup popup = home.showPopup(R.id.moderator_chat_popup, R.layout.popup_geo_chat_moderator, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                        busy = false;
                        dialogShowing = false;
                        currentPopup = null;
                    }
                });
                popupWindow = popup;
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        TextView t = (TextView) popup.getContentView().findViewById(R.id.moderator_from_chat_name);
                        t.setText(chatTitle);
                        t = (TextView) popup.getContentView().findViewById(R.id.moderator_from_chat_moder_status);
                        // The status text is chosen by event type, with the chat title filled into
                        // the string.
                        t.setText(getString("gcmoderadd".equals(eventType) ? R.string.str_moderator_popup_moderator_add : R.string.str_moderator_popup_moderator_del, chatTitle));
                        ImageView view = (ImageView)popup.getContentView().findViewById(R.id.geoChatModeratorUserAvatar);
                        GradientDrawable shape = (GradientDrawable) view.getBackground();
                        shape.setColor(GeoChatMessage.getColor(userId));
                        if (avaUrl.isEmpty()) {
                            int index = GeoChatMessage.getIndex(userId);
                            view.setImageResource(activity.getResources().getIdentifier("geo_chat_" + index, "drawable", activity.getResources().getString(R.string.package_name_for_resources)));
                        } else {
                            // Moderator avatars use the "b_" marker size and the attach image
                            // dimension. The invite and dating popups use "m_" and the icon size.
                            ImageLoaderHelper.getInstance().loadCircleImage(
                                    LPApplication.replaceMarker(avaUrl, "@", "b_"), view, 0, null, true,
                                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.attach_image_size),
                                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.attach_image_size),
                                    null, 300, null);
                        }
                    }
                });
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        applyUserAction(user, eventId, "delete", event);
                        LPApplication.trackEvent("event", "application", "reject_gc_invite_from_geochat", null);
                    }
                };
                popup.bindListener(R.id.btn_back, listener);
                // For "gcmoderdel" the open-chat button behaves like back and deletes the event.
                // Only "gcmoderadd" joins the chat and opens it in mode 2.
                popup.bindListener(R.id.moderator_open_chat_button, "gcmoderdel".equals(eventType) ? listener : new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        new ProgressTask(null) {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return loadInBackground((Void[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                handleResult((ApiResponse) result);
                            }

                            protected ApiResponse loadInBackground(Void... params) {
                                return LPApplication.getInstance().getUserSession().joinGeoChat(chatId, "");
                            }

                            protected void handleResult(ApiResponse response) {
                                super.onPostExecute(response);
                                if (!response.success && response.code != 4) {
                                    LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);
                                } else {
                                    UserHomeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            applyUserAction(user, eventId, "accept", event);
                                            GeoChatTabsFragment fragment = new GeoChatTabsFragment();
                                            fragment.setMode(2);
                                            fragment.chatIdToOpen = chatId;
                                            showFragment(fragment, "ru.zendavex.ui.GeoChatFragment.my", false);
                                            fragment.setReady(false);
                                        }
                                    });
                                }
                            }
                        }.executeThreadPool(new Void[0]);
                    }
                });
                popup.show();
            } else if ("gift".equals(eventType)) {
                JSONObject prof = event.optJSONObject("prof");
                prof.optString("avatarURL");
                final int giftId = attach.optInt("id_gift", -1);
                final String giftComment = attach.optString("text", "");
                // The event time is in seconds. When "time" is missing it defaults to now; for
                // example, 5000 ms since the epoch becomes 5.
                final long giftTime = event.optLong("time", System.currentTimeMillis() / 1000L);

                OtherUser tempUser = new OtherUser();
                tempUser.login = prof.optString("login");
                // The sender is looked up by login in the local store. If no row is found, a
                // temporary user carrying only the login is used. The full profile is loaded
                // before the popup is shown.
                final OtherUser u = new Select().from(OtherUser.class).where("login = ?", prof.optString("login")).executeSingle();
                final OtherUser giftUser = u == null ? tempUser : u;
                if (u != null) {
                    u.loadAlbumsAndBlocks();
                }
                new ProgressTask(null) {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadInBackground((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        handleResult((ApiResponse) result);
                    }

                    protected ApiResponse loadInBackground(Void... voids) {
                        return LPApplication.getInstance().getUserSession().loadOtherUserProfile(giftUser);
                    }

                    protected void handleResult(final ApiResponse response) {
                        super.onPostExecute(response);
                        // If the profile load fails, no gift popup appears and the slot is
                        // released here.
                        if (response.success) {
                            giftUser.saveAlbumsAndBlocks();

                            final AnchoredPopup popup = getInstance().showPopup(R.id.premium_gift_popup, R.layout.popup_premium_gift, null, new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    popupWindow = null;
                                    busy = false;
                                    dialogShowing = false;
                                    currentPopup = null;
                                }
                            });
                            popupWindow = popup;
                            popup.setStyle(android.R.style.Animation);
                            popup.setBackgroundDrawable(new ColorDrawable(0));
                            popup.setInsetDecor(false);
                            popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                                @Override
                                public void onContentReady() {
                                    // An empty gift comment leaves the layout's default text in
                                    // place.
                                    if (giftComment.length() > 0) {
                                        ((TextView) popup.getContentView().findViewById(R.id.receive_gift_comment)).setText(giftComment);
                                    }
                                    ((TextView) popup.getContentView().findViewById(R.id.receive_gift_user_name)).setText(giftUser.name);
                                    ((TextView) popup.getContentView().findViewById(R.id.receive_gift_time)).setText(LPApplication.getInstance().formatTime(giftTime));
                                    ImageView userIcon = ((ImageView) popup.getContentView().findViewById(R.id.receive_gift_user_icon));
                                    ImageLoaderHelper.getInstance().loadUserAvatar(giftUser, userIcon, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                                            null, true, 300, null, null);
                                    // An unknown gift id loads an empty image URL, and the
                                    // mismatch is reported to Flurry with the raw attach data.
                                    ImageLoaderHelper.getInstance().loadImage(LPApplication.giftsById.get(Integer.valueOf(giftId)) != null ? LPApplication.giftsById.get(Integer.valueOf(giftId)).getImageUrl(2) : "", (ImageView) popup.getContentView().findViewById(R.id.receive_gift_image), 0, true, 300, null, null, 5);
                                    if (LPApplication.giftsById.get(giftId) == null) {
                                        try {
                                            HashMap<String, String> params = new HashMap<String, String>();
                                            params.put("giftId", String.valueOf(giftId));
                                            params.put("requestUser.name", giftUser.name);
                                            params.put("user", user.login);
                                            params.put("eventData", attach.toString());
                                            FlurryAgent.logEvent("WRONG GIFT", params);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            });
                            popup.bindListener(R.id.btn_back, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popup.dismiss();
                                    applyUserAction(user, eventId, "delete", event);
                                }
                            });
                            popup.bindListener(R.id.btn_accept_dating_request, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popup.dismiss();
                                    applyUserAction(user, eventId, "accept", event);
                                    // Accepting a gift opens the messages screen in mode 1 with
                                    // the sender loaded. The session's paysource is then set.
                                    MessagesTabsFragment2 fragment = new MessagesTabsFragment2();
                                    fragment.setMode(1);
                                    fragment.loadOtherUser(giftUser);
                                    showFragment(fragment, classNameSecond, false);
                                    LPApplication.getInstance().getUserSession().setSessionParam("paysource", "27");
                                }
                            });
                            popup.show();

                        } else {
                            busy = false;
                            popupWindow = null;
                        }
                    }
                }.executeThreadPool(new Void[0]);

            } else if ("banner".equals(eventType)) {
                final String url = attach.optString("url", "");
                if (!url.isEmpty()) {
                    // AtomicReference and AtomicBoolean let the effectively-final anonymous
                    // classes share mutable state. These are the background task, the content
                    // listener, the WebViewClient and the dismiss handler.
                    final AtomicReference<String> bannerUrl = new AtomicReference<>("");
                    final UserHomeActivity home = getInstance();
                    final PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popupWindow = null;
                            busy = false;
                            dialogShowing = false;
                            currentPopup = null;
                        }
                    };
                    final AnchoredPopup popup = home.showPopup(R.id.banner_popup, R.layout.popup_banner, null, dismissListener);
                    popupWindow = popup;
                    popup.setStyle(android.R.style.Animation);
                    popup.setBackgroundDrawable(new ColorDrawable(0));
                    popup.setInsetDecor(false);
                    if (!LPApplication.isTablet) {
                        // On phones the banner is held in portrait while it is visible. Tablets
                        // keep their current orientation.
                        requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
                    }
                    final AtomicBoolean navigated = new AtomicBoolean(false);
                    popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                        @Override
                        public void onContentReady() {
                            final View view = popup.getContentView().findViewById(R.id.btn_back);
                            view.bringToFront();
                            // Every touch event on the back button, starting with ACTION_DOWN,
                            // fires its click, so the banner closes without waiting for the finger
                            // to lift. bringToFront keeps the button above the full-screen
                            // WebView.
                            view.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    view.callOnClick();
                                    return true;
                                }
                            });

                            final WebView webview = (WebView) popup.getContentView().findViewById(R.id.banner_webview);
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.getSettings().setDomStorageEnabled(true);
                            webview.getSettings().setBuiltInZoomControls(false);
                            webview.setWebChromeClient(new WebChromeClient());
                            webview.setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Swallowing ACTION_MOVE stops the banner page from scrolling
                                    // or panning. Taps still reach the page, so its links keep
                                    // working.
                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            // Element 0 of computeBannerSize() indexes Event.sizeSuffixes. That
                            // suffix replaces the "@" marker in the banner URL.
                            int[] size = computeBannerSize();
                            int sizeIndex = size[0];
                            int maxWidthGiven = size[1];
                            final ViewGroup.LayoutParams params = webview.getLayoutParams();
                            // The WebView is sized to the full display in pixels, whatever size
                            // the layout gives it.
                            params.width = LPApplication.displayMetrics.widthPixels;
                            params.height = LPApplication.displayMetrics.heightPixels;
                            webview.setLayoutParams(params);
                            final String sizeSuffix = Event.sizeSuffixes[sizeIndex];
                            final String targetUrl = LPApplication.replaceMarker(url, "@", sizeSuffix);
                            webview.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (targetUrl.equals(url)) {
                                        view.loadUrl(url);
                                        return true;
                                    }
                                    Log.v("TEST", "shouldOverrideUrlLoading url:" + url);
                                    navigated.set(true);
                                    applyUserAction(user, eventId, "accept", event);
                                    popup.dismiss();
                                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                                        url = "http://" + url;
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                    return true;
                                }
                            });
                            // The string stored from response.url is passed to loadDataWithBaseURL
                            // as HTML markup, not used as an address. When nothing was stored, the
                            // sized target URL is loaded instead.
                            if (bannerUrl.get() != null && !bannerUrl.get().isEmpty()) {
                                webview.loadDataWithBaseURL(null, bannerUrl.get(), "text/html", "utf-8", null);
                            } else {
                                webview.loadUrl(targetUrl);
                            }
                        }
                    });
                    popup.bindListener(R.id.btn_back, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                        }
                    });
                    // Runs when the banner closes. It restores the orientation forced at 516,
                    // following the auto-rotate setting in the same way as RotationObserver. The
                    // event is deleted only if the user did not click through, because a
                    // click-through has already accepted it at 566.
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            dialogShowing = false;
                            currentPopup = null;
                            if (!LPApplication.isTablet) {
                                boolean rotateFlag = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
                                if (rotateFlag) {
                                    requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                                } else {
                                    requestOrientation(LPApplication.lockedOrientation, true);
                                }
                            }
                            if (!navigated.get()) {
                                applyUserAction(user, eventId, "delete", event);
                            }
                        }
                    });
                    new ProgressTask(null) {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            handleResult((ApiResponse) result);
                        }

                        // Repeats the size choice from 548 on the worker thread so that it
                        // requests the same suffixed URL the WebView will load. If either side
                        // changes how it builds that URL, the other must change too.
                        protected ApiResponse loadInBackground(Object... params) {
                            int[] size = computeBannerSize();
                            int sizeIndex = size[0];
                            int maxWidthGiven = size[1];
                            String sizeSuffix = Event.sizeSuffixes[sizeIndex];
                            String targetUrl = LPApplication.replaceMarker(url, "@", sizeSuffix);
                            return LPApplication.getInstance().getUserSession().getApiClient().executeRequest(targetUrl, null, 10, "", "get", false);
                        }

                        protected void handleResult(ApiResponse response) {
                            super.onPostExecute(response);
                            // The banner popup is shown only after the background request
                            // succeeds, and bannerUrl is filled just before show(). If the request
                            // fails, the banner is never displayed.
                            if (response.success) {
                                bannerUrl.set(response.url);
                                popup.show();
                            }
                        }
                    }.executeThreadPool(new Object[0]);
                } else {
                    // A banner without a URL is answered as "info" with id -1 and the attach
                    // object instead of the event.
                    applyUserAction(user, -1, "info", attach);
                }
            } else if ("payment".equals(eventType)) {
                // A payment event with no "payment" value reads as -1 and falls through to the
                // plain accept at 744.
                int payment = attach.optInt("payment", -1);
                if (payment == 0) {
                    // Resends the request that was parked before payment, then clears both fields
                    // so it is sent only once.
                    if (pendingTag != null && extraParams != null) {
                        LPApplication.getInstance().getUserSession().sendRequest(pendingTag, null, null, null, null, null, 5, extraParams);
                        pendingTag = null;
                        extraParams = null;
                    }
                    applyUserAction(user, eventId, "accept", event);
                } else if (payment == 1) {
                    // Position and balance come from attach. Balance keeps its current value when
                    // absent, and position falls back to 1.
                    user.positionOnSite = attach.optInt("pstn_site", 1);
                    user.balance = attach.optInt("balance", (int) user.balance);
                    user.saveAlbumsAndBlocks();
                    LPApplication.getInstance().showToast(LPApplication.getInstance().getString(R.string.str_go_up_success, user.positionOnSite), Toast.LENGTH_LONG);
                    applyUserAction(user, eventId, "accept", event);
                } else if (payment == 2) {
                    new ProgressTask(null) {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadInBackground((Boolean[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            handleResult((Boolean) result);
                        }

                        protected Boolean loadInBackground(Boolean... voids) {
                            // Reload and toast run only when the user was not already a star and
                            // the server check now reports star status.
                            if (!LPApplication.getInstance().isStar() && LPApplication.getInstance().checkStarStatus()) {
                                LPApplication.getInstance().reloadUserData();
                                LPApplication.getInstance().showToastResource(R.string.str_become_star_success, Toast.LENGTH_LONG);
                            }
                            return true;
                        }

                        protected void handleResult(Boolean result) {
                            applyUserAction(user, eventId, "accept", event);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If a chat is open: a fake-user chat is popped, and a real
                                    // chat has its restrictions lifted, is refreshed and has
                                    // pending messages sent.
                                    if (currentFragment instanceof ChatFragment) {
                                        ChatFragment chatFragment = (ChatFragment)currentFragment;
                                        if (chatFragment != null && chatFragment.getMessagesAdapter() != null) {
                                            if (chatFragment.getOtherUser().fakeUser) {
                                                popFragmentBackStack();
                                            } else {
                                                chatFragment.getMessagesAdapter().setShowRestrictions(false);
                                                chatFragment.refreshChat();
                                                sendPendingMessages(1);
                                            }
                                        }
                                    }
                                    // Clears the restriction flag on every stored chat message and
                                    // deletes all fake users, so lists rebuilt afterwards show
                                    // neither.
                                    List<ChatMessage> list = new Select().from(ChatMessage.class).where("showRestrictions = ?", true).execute();
                                    for (ChatMessage chatMessage : list) {
                                        chatMessage.showRestrictions = false;
                                        chatMessage.save();
                                    }
                                    MessagesTabsFragment2 fragment = (MessagesTabsFragment2) getSupportFragmentManager().findFragmentByTag(classNameSecond);
                                    new Delete().from(OtherUser.class).where("isFakeUser = ?", true).execute();
                                    if (fragment != null) {
                                        fragment.initState();
                                        // Top padding is reapplied only when the chat is not the
                                        // visible fragment.
                                        if (!(currentFragment instanceof ChatFragment)) {
                                            fragment.applyTopPadding();
                                        }
                                    }
                                }
                            });
                        }
                    }.executeThreadPool(new Boolean[0]);
                } else if (payment == 5) {
                    new ProgressTask(null) {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadInBackground((Boolean[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            handleResult((Boolean) result);
                        }

                        protected Boolean loadInBackground(Boolean... voids) {
                            LPApplication.getInstance().reloadUserData();
                            LPApplication.getInstance().showToastResource(R.string.str_sticker_set_buy_success, Toast.LENGTH_LONG);
                            return true;
                        }

                        protected void handleResult(Boolean result) {
                            applyUserAction(user, eventId, "accept", event);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If the sticker screen is visible, it is closed with a back
                                    // press. Otherwise any sticker set list is reloaded to show
                                    // the new purchase.
                                    if (currentFragment instanceof StickersFragment) {
                                        UserHomeActivity.getInstance().onBackPressed();
                                    } else {
                                        StickerSetListFragment fragment = (StickerSetListFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.StickerSetFragment");
                                        if (fragment != null) {
                                            fragment.reload();
                                        }
                                    }
                                }
                            });
                        }
                    }.executeThreadPool(new Boolean[0]);
                } else if (payment >= 3 && payment <= 4) {
                    applyUserAction(user, eventId, "accept", event);
                } else {
                    applyUserAction(user, eventId, "accept", event);
                }
            } else if ("webpage".equals(eventType)) {
                int alert = attach.optInt("alert", 0);
                String msg = attach.optString("msg", "");
                // The toast needs a positive "alert" and a message longer than one character. The
                // event is accepted either way.
                if (alert > 0 && msg.length() > 1) {
                    LPApplication.getInstance().showToast(msg, Toast.LENGTH_LONG);
                }
                applyUserAction(user, eventId, "accept", event);
            } else if ("deeplink".equals(eventType)) {
                String deepLink = attach.optString("deeplink", "");
                if (deepLink != null && !deepLink.isEmpty()) {
                    // The flag and the link are set before updateGuiWithUserInfo() so that the
                    // call sees them. An empty link changes nothing.
                    startedFromNotification = true;
                    this.deepLink = deepLink;
                    updateGuiWithUserInfo();
                }
                applyUserAction(user, eventId, "accept", event);
            } else if ("gcava".equals(eventType)) {
                final int accept = attach.optInt("accept", -1);
                // A missing "accept" reads as -1, and no toast is shown. 1 means success, and any
                // other non-negative value means rejected.
                if (accept >= 0) {
                    LPApplication.getInstance().showToast(LPApplication.getInstance().getString(accept == 1 ? R.string.str_geo_chat_change_avatar_success : R.string.str_geo_chat_change_avatar_rejected), Toast.LENGTH_LONG);
                }
                applyUserAction(user, eventId, "accept", event);
            } else {
                applyUserAction(user, eventId, "accept", event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            busy = false;
            popupWindow = null;
        }
    }

    public String deepLink = "";
    private boolean flagAv = false;
    public boolean flagAf = false;
    public ArrayList<NameValuePair> extraParams = null;
    public boolean startedFromNotification;
    public boolean flagY = false;
    private CountDownTimer autoSaveTimer;
    public String pendingTag = null;
    /**
     * True from the moment an event claims the slot at 111 until its popup is dismissed, an error
     * is caught, or the list turns out empty.
     */
    boolean busy = false;
    Object syncLock = new Object();
    public long lastPeriodicEventsRequestTime;
    public UiRunQueue asyncHelper = new UiRunQueue();
    public boolean dialogShowing = false;
    View anchorView;
    /**
     * Non-null while an event popup is set up or shown. A second event is refused while it is set.
     */
    PopupWindow popupWindow;
}
