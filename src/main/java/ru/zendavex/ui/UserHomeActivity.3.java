package ru.zendavex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import com.activeandroid.sebbia.query.Select;
import com.activeandroid.sebbia.query.Update;
import com.gamemeet.datingapp.best.date.R;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.readystatesoftware.viewbadger.BadgeView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.NewEventsObservable;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.PromoHelper;
import ru.zendavex.utill.UiRunQueue;

public class UserHomeActivity extends AppCompatActivity implements Observer {

    static final String TAG;
    public static Action appIndexing;
    static public int lastState = 0;
    static public int chatMessageCount = 0;
    static public int likeNewCount = 0;
    static public int lastMultiplicity = 0;
    static public View contentView;
    public static volatile DrawerAdapter adapter;
    static public View cachedView;
    public static BaseFragment currentFragment;
    private static Stack fragmentStack;
    public static final String classNameSecond;
    public static final String classNameFourth;
    public static final String classNameSixth;
    public static final String classNameNoBarColor;
    public LPDrawer drawer;
    public UiRunQueue asyncHelper = new UiRunQueue();
    public String pendingTag = null;
    public ProgressTask<Void, Void, ApiResponse> loadTask;
    public MyTargetAdManager adHelper;
    public boolean startedFromNotification;
    boolean busy = false;
    Object syncLock = new Object();
    private boolean drawerOpen = false;
    private BroadcastReceiver connectivityReceiver;
    private boolean stateSaved;
    private boolean started = false;
    private CountDownTimer autoSaveTimer;
    private ActionBarDrawerToggle drawerToggle;
    private UserHomeActivity.RotationObserver rotationObserver;
    public long lastUpdate;
    public BottomNavigationView bottomNavigation;
    public BadgeView badgeView;
    private final Activity activity = this;
    private int selectedMenuId = R.id.action_near_chats;


    BottomNavigationView.b_2 navigationListener;


    // Starts whichever purchase promo applies to the current user after the helper's delay.
    private static void checkPromotions() {
        PromoHelper.getInstance().refresh();
        User user = LPApplication.getInstance().getApi().getUser();
        if (user.eliteTrialPromo && PromoHelper.shouldShowEliteTrial(user.regDate)) {
            final ArrayList params = new ArrayList();
            params.add(new BasicNameValuePair("origin", "promotrial"));
            params.add(new BasicNameValuePair("event", "purchase"));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().getApi().buyProduct(null, "elite_trial", params);
                }
            }, PromoHelper.getShowDelay());
            LPApplication.trackEvent("event", "promo", "elite", null);
            LPApplication.logEvent("trial_premium_promo", null);
        } else if (PromoHelper.shouldShowPremiumPromo(user.regDate)) {
            final ArrayList params = new ArrayList();
            params.add(new BasicNameValuePair("origin", "organic"));
            params.add(new BasicNameValuePair("event", "purchase"));
            LPApplication.getInstance().getApi().setParam("paysource", "19");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().getApi().createPremiumPurchase(null, 0, false, params).run();
                }
            }, PromoHelper.getShowDelay());
            LPApplication.logEvent("show_premium_promo", null);
        } else if (getInstance() != null && getInstance().promoPanel != null) {
            if (PromoHelper.getInstance().shouldShowPromoDialog(LPApplication.getInstance().getApi().getUser().regDate)
                    && getInstance().activityResumed && getInstance().promoPanel.dialog != null) {
                getInstance().promoPanel.dialog.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LPApplication.getInstance().setInForeground(false);
        asyncHelper.pause();

        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }

        saveProfileIfNeeded(true);
        this.getApplicationContext().getContentResolver().unregisterContentObserver(rotationObserver);
        if (LPApplication.getInstance().getSessionTracker() != null) {
            LPApplication.getInstance().getSessionTracker().stop();
        }

        Log.i(TAG, "about to call stopLongPollingClientService()");
        LPApplication.getInstance().stopLongPollingClientService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
        if (appIndexing != null) {
            FirebaseUserActions.getInstance().b(appIndexing);
            appIndexing = null;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        asyncHelper.resume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        new ProgressTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... nothing) {
                LPApplication.getInstance().getApi().setParam("appactivity", "1");
                return null;
            }
        }.executeThreadPool();
    }

    private void checkStartFromNotification() {
        Bundle extras = getIntent().getExtras();
        startedFromNotification = extras != null ? extras.getBoolean("isStartedFromNotification") : false;
        deepLink = extras != null ? extras.getString("deeplink") : null;
        Log.v("TEST", "checkStartFromNotification:" + startedFromNotification);

    }

    private CountDownTimer createAutoSaveTimer() {
        return new CountDownTimer(86400000, 10000) {
            @Override
            public void onTick(long p1) {
                try {
                    saveProfileIfNeeded(false);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            @Override
            public void onFinish() {
                autoSaveTimer = null;
            }
        };
    }

    public String deepLink = "";

    @Override
    public void update(Observable observable, Object data) {
        try {
            User user = LPApplication.getInstance().getApi().getUser();
            NewEventsObservable longPollingObservable = (NewEventsObservable) observable;
            JSONArray jsonMessage = new JSONArray(data.toString());
            ArrayList<JSONObject> chatMessages = new ArrayList<JSONObject>();
            ArrayList<JSONObject> geoChatMessages = new ArrayList<JSONObject>();
            ArrayList<JSONObject> trialNews = new ArrayList<JSONObject>();
            ArrayList<JSONObject> donateNews = new ArrayList<JSONObject>();
            ArrayList<JSONObject> partnerAdds = new ArrayList<JSONObject>();
            ArrayList<JSONObject> partnerDels = new ArrayList<JSONObject>();
            JSONObject count = null;
            boolean hasEvent = false;

            for (int i = 0, len = jsonMessage.length(); i < len; ++i) {
                if (jsonMessage.getJSONObject(i).has("count")) {
                    count = jsonMessage.getJSONObject(i).getJSONObject("count");
                }
                if (jsonMessage.getJSONObject(i).has("mess")) {
                    JSONObject json = jsonMessage.getJSONObject(i).getJSONObject("mess");
                    if (json.has("prof")) {
                        chatMessages.add(json);
                    } else if (json.has("chat")) {
                        geoChatMessages.add(json);
                    }
                } else if (jsonMessage.getJSONObject(i).has("new_tr")) {
                    trialNews.add(jsonMessage.getJSONObject(i).getJSONObject("new_tr"));
                } else if (jsonMessage.getJSONObject(i).has("donate_tr")) {
                    donateNews.add(jsonMessage.getJSONObject(i).getJSONObject("donate_tr"));
                } else if (jsonMessage.getJSONObject(i).has("partner_add")) {
                    partnerAdds.add(jsonMessage.getJSONObject(i).getJSONObject("partner_add"));
                } else if (jsonMessage.getJSONObject(i).has("partner_del")) {
                    partnerDels.add(jsonMessage.getJSONObject(i).getJSONObject("partner_del"));
                }
                if (jsonMessage.getJSONObject(i).has("isread")) {
                    count = jsonMessage.getJSONObject(i).getJSONObject("isread");
                    if (count != null) {
                        final ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");
                        JSONObject json = count.getJSONObject("prof");
                        if (json == null) {
                            continue;
                        }
                        final Long timestamp = count.optLong("time", 0);
                        String login = json.optString("login", "");
                        if (chatFragment != null && chatFragment.getMessageList() != null && chatFragment.getListAdapter() != null && chatFragment.r() && chatFragment.getOtherUser().login.equals(login)) {
                            Log.e(TAG, "long polling update chat, login in opened CHAT" + login);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chatFragment.getMessageList().markReadUntil(timestamp);
                                    chatFragment.getListAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                        Log.e(TAG, "long polling update chat, login in chatMap " + login);
                        OtherUser otherUser = (OtherUser) new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
                        if (otherUser != null) {
                            new Update(ChatMessage.class).set("isRead = 0").where("type = ? and timestamp <= ? and otherUser = ? and sent = ? and isRead = ?", 1, timestamp, otherUser, true, 1).execute();
                        }
                    }
                }
                if (jsonMessage.getJSONObject(i).has("event")) {
                    Log.v("TEST", "event:" + jsonMessage.getJSONObject(i).optJSONObject("event").toString());
                    user.addEvents(new JSONArray("[" + jsonMessage.getJSONObject(i).optJSONObject("event").toString() + "]"));
                    user.saveAlbumsAndBlocks();
                    hasEvent = true;
                }
            }
            if (hasEvent) {
                processEvent();
            }
            if (longPollingObservable == null) {
                Log.e(TAG, "UserHomeActivity.update: longPollingObservable is null");
                return;
            }
            if (count != null) {
                lastState = count.optInt("newmess", lastState);
                chatMessageCount = count.optInt("chatmess", chatMessageCount);
                likeNewCount = count.optInt("like_new", likeNewCount);
                lastMultiplicity = count.optInt("look_new", lastMultiplicity);
            }

            if (chatMessages.size() > 0) {
                final ArrayList<ChatMessage> finalMsgs = new ArrayList<ChatMessage>();
                for (JSONObject jsonMsg : chatMessages) {
                    if (jsonMsg.has("prof")) {
                        String login = jsonMsg.getJSONObject("prof").optString("login", "");
                        ChatMessage newMsg = new ChatMessage();
                        newMsg.fromJsonForSync(jsonMsg, false);

                        OtherUser otherUser = (OtherUser) new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
                        if (otherUser != null) {
                            otherUser.loadAlbumsAndBlocks();
                        } else {
                            otherUser = new OtherUser();
                            otherUser.saveAlbumsAndBlocks();
                        }
                        newMsg.otherUser = otherUser;
                        newMsg.save();
                        finalMsgs.add(newMsg);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");
                        String login = null;
                        if (chatFragment != null && chatFragment != null) {
                            login = chatFragment.getOtherUser().login;
                            for (ChatMessage msg : finalMsgs) {
                                if (msg.otherUser.login.equalsIgnoreCase(login)) {
                                    if (currentFragment instanceof ChatFragment && chatFragment.isScrolledToBottom()) {
                                        if (chatFragment.unreadCounter == 0) {
                                            lastState--;
                                        }
                                    }
                                    if (!(currentFragment instanceof ChatFragment) ||
                                            (currentFragment instanceof ChatFragment && !chatFragment.isScrolledToBottom())) {
                                        chatFragment.unreadDelta++;
                                    }
                                    chatFragment.getMessageList().addMessage(msg);
                                    chatFragment.getListAdapter().notifyDataSetChanged();
                                    chatFragment.getOtherUser().inMessageCount++;
                                }
                            }
                            chatFragment.updateUnreadBadge();
                        }
                        MessagesTabsFragment2 messagesTabsFragment = (MessagesTabsFragment2) getSupportFragmentManager().findFragmentByTag(classNameSecond);
                        if (messagesTabsFragment != null) {
                            messagesTabsFragment.onNewMessages(finalMsgs, login);
                        }
                    }
                });

            }
            if (geoChatMessages.size() > 0) {
                final ArrayList<GeoChatMessage> finalMsgs = new ArrayList<GeoChatMessage>();
                final HashMap<Long, GeoChat> chatMap = new HashMap<Long, GeoChat>();
                for (JSONObject jsonMsg : geoChatMessages) {
                    if (jsonMsg.has("chat")) {
                        JSONObject json = jsonMsg.getJSONObject("chat");
                        long chatId = json.optLong("chat_id", 0);
                        GeoChat parentGeoChat = new Select().from(GeoChat.class).where("chat_id = ?", chatId).executeSingle();
                        if (parentGeoChat == null) {
                            parentGeoChat = new GeoChat();
                        }
                        parentGeoChat.parseJson(json);
                        parentGeoChat.save();
                        chatMap.put(chatId, parentGeoChat);
                        GeoChatMessage newMsg = new GeoChatMessage();
                        newMsg.parseJsonPlain(jsonMsg, parentGeoChat);
                        newMsg.save();
                        finalMsgs.add(newMsg);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GeoChatFragment chatFragment = (GeoChatFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentGeoChatFragment");
                        if (chatFragment == null) {
                            chatFragment = (GeoChatFragment) getSupportFragmentManager().findFragmentByTag("my.ru.zendavex.ui.CurrentGeoChatFragment.my");
                        }
                        if (chatFragment != null && chatFragment != null) {
                            long currentGeoChatId = chatFragment.getGeoChat().chatId;
                            boolean doUpdate = false;
                            for (GeoChatMessage msg : finalMsgs) {
                                Log.v("LONPOLLING", "currentGeoChatId:" + currentGeoChatId + " msg.parentGeoChat.chat_id:" + msg.parentGeoChat.chatId + " msg:" + msg.text);
                                if (msg.parentGeoChat.chatId == currentGeoChatId) {
                                    if (currentFragment instanceof GeoChatFragment && chatFragment.isScrolledToBottom()) {
                                        if (chatFragment.unreadCounter == 0) {
                                            chatMessageCount--;
                                        }
                                    }
                                    if (!(currentFragment instanceof GeoChatFragment) ||
                                            (currentFragment instanceof GeoChatFragment && !chatFragment.isScrolledToBottom())) {
                                        chatFragment.unreadDelta++;
                                    }
                                    chatFragment.getMessageList().addMessage(msg);
                                    chatFragment.getGeoChat().lastMessageTime = msg.parentGeoChat.lastMessageTime;
                                    doUpdate = true;
                                }
                            }
                            if (doUpdate) {
                                chatFragment.updateUnreadBadge();
                                final GeoChatFragment geoChatFragment = chatFragment;
                                new ProgressTask<Void, Void, Void>(activity) {
                                    @Override
                                    protected void onPreExecute() {
                                        showDialog = false;
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        if (geoChatFragment.getReadMarker() != null) {
                                            geoChatFragment.getReadMarker().markRead(null);
                                        }
                                        return null;
                                    }
                                }.executeThreadPool();
                            }
                        }
                        GeoChatTabsFragment geoChatTabsFragment = (GeoChatTabsFragment) getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.GeoChatFragment.my");
                        if (geoChatTabsFragment != null) {
                            geoChatTabsFragment.onChatsUpdated(chatMap);
                        }
                    }
                });
            }
            if (longPollingObservable.hasNewLikes) {
                SympathyTabsFragment sympathyTabs = (SympathyTabsFragment) getSupportFragmentManager().findFragmentByTag(classNameFourth);

                if (sympathyTabs != null) {
                    likeNewCount = 0;
                    sympathyTabs.reload();
                }
            }
            if (longPollingObservable.hasNewViews) {
                ViewsTabsFragment viewsTabs = (ViewsTabsFragment) getSupportFragmentManager().findFragmentByTag(classNameSixth);

                if (viewsTabs != null) {
                    lastMultiplicity = 0;
                    viewsTabs.reload();
                }
            }

            adapter.updateCounters();
            updateBadges();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        adapter.notifyDataSetChanged();
    }

    private void navigateBack() {
        try {
            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(View.VISIBLE);
                bottomNavigation.setAlpha(1f);
            }
            FragmentManager fm = getSupportFragmentManager();
            BaseFragment nextFragment = null;
            BaseFragment popFragment = null;
            int count = fm.getBackStackEntryCount();
            LPApplication.getInstance().hideKeyboard(this, false);
            if (!LPApplication.isTablet && drawer.j(adapter.navigationView)) {
                adapter.toggleDrawer();
            } else {
                if (this.fragmentStack.isEmpty()) {
                    popFragment = null;
                } else {
                    String fragmentName = (String) this.fragmentStack.pop();
                    popFragment = (BaseFragment) fm.findFragmentByTag(fragmentName);

                }
                if (this.fragmentStack.isEmpty()) {
                    nextFragment = null;
                } else {
                    nextFragment = (BaseFragment) fm.findFragmentByTag((String) this.fragmentStack.peek());
                }

                if (nextFragment != null) {
                    nextFragment.onBeforeShow();
                    if (nextFragment.u() || nextFragment.getView().getAlpha() == 0f) {
                        if (nextFragment.getView().getAlpha() == 0) {
                            nextFragment.getView().setAlpha(1f);
                            Log.v("TEST", "nextFragment:" + nextFragment);
                        }
                        FragmentTransaction transaction = fm.beginTransaction();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            transaction.setCustomAnimations(R.anim.fadeout, 0, 0, 0);
                        } else {
                            transaction.setCustomAnimations(R.anim.fadeout, 0);
                        }
                        transaction.c(nextFragment);
                        transaction.c();
                        adapter.selectFragment(nextFragment.getTag());
                    }
                    if (drawerToggle != null) {
                        drawerToggle.a(nextFragment.hasOptionsMenu);
                    }
                    if (popFragment != null) {
                        nextFragment.title = popFragment.getTag();
                    }
                    Log.v("TEST", "nextFragment:" + nextFragment.getTag());
                    if (!"ru.zendavex.ui.OtherUserProfileFragment".equals(nextFragment.getTag()) &&
                            !"ru.zendavex.ui.ViewUserAlbumsPhotoFragment".equals(nextFragment.getTag()) &&
                            !"ru.zendavex.ui.CurrentGeoChatFragment".equals(nextFragment.getTag()) &&
                            !"my.ru.zendavex.ui.CurrentGeoChatFragment.my".equals(nextFragment.getTag()) &&
                            !"ru.zendavex.ui.GeoChatCreateFragment".equals(nextFragment.getTag()) &&
                            !"my.ru.zendavex.ui.GeoChatCreateFragment.my".equals(nextFragment.getTag()) &&
                            !classNameNoBarColor.equals(nextFragment.getTag()) &&
                            !"ru.zendavex.ui.WalletFragment".equals(nextFragment.getTag()) &&
                            !"ru.zendavex.ui.MyKarmaProfileFragment".equals(nextFragment.getTag())
                            ) {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getSupportActionBar().a(new ColorDrawable(getResources().getColor(R.color.action_bar_color)));
                            }
                        }, 250);

                    } else {
                        getSupportActionBar().a((Drawable) null);
                    }

                    nextFragment.onShow();
                    contentView = nextFragment.rootView;
                    updateBadges();
                    if (nextFragment.getView() != null) {
                        nextFragment.getView().bringToFront();
                    }

                }
                if (count >= 1 && popFragment != null) {
                    popFragment.animRes = R.anim.slide_in_right;
                    popFragment.startExitAnimation();
                }
                if (count >= 1 && popFragment != null) {
                    getSupportFragmentManager().beginTransaction().a(popFragment).c();
                    Log.v("TEST", "REMOVE FRAG " + popFragment);
                }
                if (LPApplication.isTablet && count == 1) {
                    getSupportActionBar().b(false);
                    getSupportActionBar().c(false);
                }
                currentFragment = nextFragment;

                if (currentFragment != null) {
                    d();
                    if (currentFragment.getView() != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFragment != null && currentFragment.getView() != null) {
                                    currentFragment.getView().bringToFront();
                                }
                            }
                        }, 250);
                    }
                }

                if (appIndexing != null) {
                    FirebaseUserActions.getInstance().b(appIndexing);
                    appIndexing = null;
                }
                try {
                    Log.e("TEST", "fragmentManager.getBackStackEntryCount() " + count + " popFragment:" + popFragment + " nextFragment:" + nextFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof ChatFragment) {
            final ChatFragment chatFragment = (ChatFragment) currentFragment;
            if (chatFragment.keyboardOpen || chatFragment.smilesActive) {
                chatFragment.resetInput();
                return;
            }
        }
        if (currentFragment instanceof GeoChatFragment) {
            final GeoChatFragment chatFragment = (GeoChatFragment) currentFragment;
            if (chatFragment.keyboardOpen || chatFragment.smilesActive) {
                chatFragment.resetInputState();
                return;
            }
        }
        if (currentFragment instanceof WalletFragment && !LPApplication.isTablet) {
            int current_orientation =
                    Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            boolean isUsingAutoRotation = current_orientation == 1;
            if (isUsingAutoRotation) {
                requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);

            } else {
                requestOrientation(LPApplication.defaultOrientation, true);
            }
        }
        LPApplication.getInstance().resetSoftInputMode(this, 0);
        saveProfileIfNeeded(true);
        navigateBack();
    }

    public void backButtonPress(View v) {
        navigateBack();
    }
}
