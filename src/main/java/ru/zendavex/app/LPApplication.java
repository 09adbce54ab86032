/*
 * Keeps the process-wide state of the app and boots its SDKs. onCreate resolves the API base URL,
 * the locale and the display metrics on the calling thread, then a background thread starts
 * Firebase, analytics, attribution, the zodiac icons and Play billing. Screens then call init,
 * which loads the cached constant dictionary into the static gift, sticker and cover maps and sets
 * an integer status of 1 (no stored login) or 2 (logged in). setBusy and syncInBackground move
 * that status between 2 and 4 and, when busy is set, reload or save the profile, resume location
 * and start a waiting refresh task. Billing runs initInAppBilling, then the setup callback, then
 * queryInventory, which fills skuPrices and reports owned purchases to the server; the remaining
 * methods are shared helpers for HTTP clients, toasts, keyboard, drawer, layout sizes and text
 * formatting, reached through getInstance.
 */
package ru.zendavex.app;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.backend.ApiClient;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.backend.NewEventsObservable;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.Photo;
import ru.zendavex.data.stickerpack.StickerItem;
import ru.zendavex.data.stickerpack.StickerPack;
import ru.zendavex.data.photo.Photo2;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.LPDrawer;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.MessagesTabsFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.LocationTracker;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.RemoteConfigManager;
import ru.zendavex.utill.SessionCookieManager;
import ru.zendavex.utill.billing.BillingHelper;
import ru.zendavex.utill.error.BillingResult;
import ru.zendavex.utill.error.Purchase;
import ru.zendavex.utill.error.TopicRegistry;

/**
 * Only one instance is kept in the static instance field, and the caches and many flags are static
 * too. They outlive any activity and have to be reset by hand, as clearDatabase does for the user
 * caches.
 */
public class LPApplication extends Application {

    /**
     * Cleared by syncInBackground once a current user exists, and only on the branch where the
     * home screen is not active.
     */
    public static boolean userPendingRefresh;
    /**
     * Filled from R.array.zodiac by loadZodiacIcons on the start-up thread, so it stays null until
     * that thread gets there. Its entries are the keys of zodiacIcons.
     */
    public static String[] zodiacNames;
    /**
     * Parsed from the JSON text in AppPreferences by init. loadGifts, loadStickers and loadCovers
     * read its "gifts", "sticks" and "covers" objects, and each of them does nothing while it is
     * null.
     */
    public static JSONObject constantDictionary;

    /**
     * Set to true by setKeyboardHeight for the orientation it stored. This lets a screen tell a
     * saved height from the 0 that getKeyboardHeight returns when nothing was stored.
     */
    public static boolean portraitKeyboardSaved;
    public static boolean landscapeKeyboardSaved;

    /**
     * Copied from the configuration in onCreate. setDrawerLocked unlocks the drawer only when this
     * is portrait, and computeColumnWidth uses it to pick which side width to subtract on tablets.
     */
    public static int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    public static boolean unusedFlag;
    /**
     * Starts empty and is filled in onCreate, either from the BASE_SERVER_API_URL resource or,
     * when it passes the REFERRER check, from the last URL stored in AppPreferences.
     */
    public static String baseServerApiUrl = "";

    /**
     * Set by the first constructor call only, so later instances do not replace it. getInstance
     * returns it, and many static helpers depend on it.
     */
    private static LPApplication instance;

    public static int pendingCounter = 1;

    /**
     * Set at the end of onCreate, so that a second onCreate in the same process skips everything
     * after the Crashlytics setup.
     */
    @SuppressWarnings("VariableCanBeLocal") private static boolean createdOnce;

    public static android.content.res.Configuration configuration;

    public static boolean isTablet;
    public static double deviceDiagonalInch;

    private static final String TAG = LPApplication.class.getSimpleName();

    /**
     * The key set is the list of products that queryInventory sends to the store. The values stay
     * null until a successful query writes the store's price string for that SKU.
     */
    public Map<String, String> skuPrices = new HashMap<>();

    /**
     * The last inventory that queryInventory received without a failure result; null until then.
     */
    public TopicRegistry inventory;

    public ApiClient apiClient;
    private NewEventsObservable newEventsObservable;
    private LocationTracker locationTracker;

    /**
     * Switched by setBusy; isReady needs it to be true together with status 2.
     */
    private AtomicBoolean busy = new AtomicBoolean();
    /**
     * Codes used in this class: 0 starts over, 1 means no stored login, 2 means logged in and
     * idle, and 4 means logged in with a sync due after setBusy(false). isLoggedIn treats 2 and
     * above as logged in.
     */
    private AtomicInteger status = new AtomicInteger(0);
    /**
     * A waiting task that syncInBackground starts after its sync when the task is neither running
     * nor finished. A finished task is dropped instead of being started.
     */
    private ProgressTask<Void, Void, Void> refreshTask;
    /**
     * Monitor that keeps two sync tasks from loading or saving the profile at the same time.
     */
    @SuppressWarnings("FieldCanBeLocal") private Object statusLock = new Object();

    /**
     * volatile because activities write it while worker tasks read it, as syncInBackground does
     * through getHomeActivity and isChatScreenShown does directly.
     */
    private volatile UserHomeActivity homeActivity;
    private LPDrawer drawer;

    /**
     * Built once by getHttpClient. cookieJar is created at the same time and is shared with every
     * client from createHttpClient, so that method relies on getHttpClient having run before it.
     */
    private static OkHttpClient okHttpClient;
    private static JavaNetCookieJar cookieJar;

    private static GoogleAnalytics googleAnalytics;
    private static Tracker gaTracker;

    /**
     * Read from resources in onCreate before the start-up thread calls initAnalytics, which builds
     * the tracker from it.
     */
    private static String gaPropertyId = "";

    /**
     * When true, init returns the current status without doing any work. resetInitialized and
     * setStatus(0) clear it.
     */
    private static boolean initDone;

    /**
     * Holds the last value passed to setDrawerLocked that got past the API level check.
     */
    private boolean drawerLocked = false;
    private boolean homeActive;
    /**
     * Time in ms of the last setHomeActive call.
     */
    public long lastStatusChange = 0;

    /**
     * Cached copies of the stored heights. getKeyboardHeight re-reads them from preferences on
     * every call.
     */
    private int portraitKeyboardHeight = 0;
    private int landscapeKeyboardHeight = 0;

    /**
     * The four resource parts are joined in order 1 to 4 into the billing public key in
     * initInAppBilling; they stay empty until then.
     */
    public static String googlePublicKey1 = "";
    public static String googlePublicKey2 = "";
    public static String googlePublicKey3 = "";
    public static String googlePublicKey4 = "";

    public static BillingHelper billingHelper;
    /**
     * billingReady is set by the setup callback. inventoryLoaded turns true only after a query
     * whose loops completed, and from then on further queries are refused.
     */
    public static boolean billingReady = false;
    public static boolean inventoryLoaded = false;

    /**
     * getHttpClient replaces userAgentVersion with the manifest meta-data value
     * USER_AGENT_VERSION, and sets appVersion to a fixed value, when it builds the client.
     */
    public static String appVersion = "2.84.14";
    public static String userAgentVersion = "2.84.14";
    /**
     * Set to 5 in onCreate when isTablet is true after initDisplayMetrics.
     */
    public static int deviceType = 4;
    public static int pageLimit = 35;
    public static int retryLimit = 2;

    public static int cacheLimit = 90;
    /**
     * Filled on the start-up thread, and both stay null until it has run. androidIdHash also stays
     * null when the system returns no id.
     */
    public static String androidId;
    public static String androidIdHash;

    /**
     * Starts as Russian in onCreate. Builds other than the two special ones replace it with the
     * device locale or with British English.
     */
    public static Locale locale;

    /**
     * Assumed true until the start-up thread asks Play services. initInAppBilling returns at once
     * when it is false.
     */
    public static boolean playServicesAvailable = true;
    /**
     * Set by the inventory callback while it runs and reset in the callback's finally block.
     * queryInventory refuses to start while it is set.
     */
    private static boolean inventoryInProgress = false;

    /**
     * Four SKU ids each, read from resources by the first initInAppBilling call that gets past the
     * Play services check. The slots are null before that.
     */
    public static String[] inappSkus = new String[4];
    public static String[] subsSkus = new String[4];

    public static Object lock = new Object();

    /**
     * The same 14 language codes that onCreate tests one by one when it chooses the locale.
     */
    public static String[] supportedLanguages = {"ru", "en", "tr", "de", "it", "es", "fr", "ja", "nl", "pt", "sv", "zh", "fi", "ko"};

    @SuppressWarnings("deprecation")
    public static Map<String, Integer> zodiacIcons = new HashMap<String, Integer>();

    /**
     * Per-key message maps, kept in order of their Long key by TreeMap. clearDatabase clears them
     * together with the other user caches.
     */
    public static Map<Long, TreeMap<Long, GeoChatMessage>> geoChatMessages = new HashMap<Long, TreeMap<Long, GeoChatMessage>>();
    public static Map<Integer, ArrayList<OtherUser>> otherUsersFirst = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, ArrayList<GeoChat>> geoChatLists = new HashMap<Integer, ArrayList<GeoChat>>();
    public static Map<Integer, ArrayList<OtherUser>> otherUsersSecond = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, Integer> intMapFirst = new HashMap<Integer, Integer>();
    public static Map<Integer, ArrayList<OtherUser>> otherUsersThird = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, Integer> intMapSecond = new HashMap<Integer, Integer>();
    /**
     * Not cleared by clearDatabase, unlike the maps above it.
     */
    public static ArrayList<OtherUser> favouriteUsers = new ArrayList<OtherUser>();

    /**
     * TreeMaps, so iteration runs by ascending id. loadGifts clears the first two before a
     * rebuild, while category names are only overwritten.
     */
    public static Map<Integer, Photo2> giftsById = new TreeMap<Integer, Photo2>();
    public static Map<Integer, ArrayList<Photo2>> giftsByCategory = new TreeMap<Integer, ArrayList<Photo2>>();
    public static Map<Integer, String> giftCategoryNames = new TreeMap<Integer, String>();

    public static Map<Integer, Object> objectsById = new TreeMap<Integer, Object>();
    public static Map<Integer, ArrayList<Object>> objectListsById = new TreeMap<Integer, ArrayList<Object>>();

    /**
     * Rebuilt by loadStickers; the sets are also saved to the database.
     */
    public static Map<Integer, Sticker> stickersById = new TreeMap<Integer, Sticker>();
    public static Map<Integer, StickerSet> stickerSetsById = new TreeMap<Integer, StickerSet>();

    /**
     * Rebuilt by loadCovers from the "covers" object and kept in memory only.
     */
    public static Map<Integer, StickerItem> stickerItemsById = new TreeMap<Integer, StickerItem>();
    public static Map<Integer, StickerPack> stickerPacksById = new TreeMap<Integer, StickerPack>();

    /**
     * Set by initDisplayMetrics in onCreate. dpToPx, isPortrait and computeColumnWidth read it, so
     * they need onCreate to have run first.
     */
    public static DisplayMetrics displayMetrics;

    public static SecureRandom random = new SecureRandom();

    /**
     * Null until the start-up thread creates it. logEvent calls it without a check, while
     * updateAnalyticsUser swallows the failure.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Only the first object records itself and resets initDone and createdOnce. The flags are
     * static, so this is what gives a new process a clean start.
     */
    public LPApplication() {
        if (instance == null) {
            initDone = false;

            createdOnce = false;

            instance = this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up before the createdOnce guard, so it runs on every onCreate
        // call.
        Fabric.with(this, new Crashlytics());

        if (createdOnce) return;

        Log.e(TAG, "*** LPApplication.onCreate() started " + this);

        long startTimestamp = System.currentTimeMillis();

        // Default for the special builds, which skip the language check below.
        locale = new Locale("ru");

        ActiveAndroid.setLoggingEnabled(false);

        // A stored base URL wins only when it contains the REFERRER resource followed by /api/. An
        // empty stored URL, or one without that part, leaves the resource default in place.
        baseServerApiUrl = getString(R.string.BASE_SERVER_API_URL);
        if (AppPreferences.getLastBaseUrl() != null && !AppPreferences.getLastBaseUrl().isEmpty()) {
            if (AppPreferences.getLastBaseUrl().contains(getString(R.string.REFERRER) + "/api/")) {
                baseServerApiUrl = AppPreferences.getLastBaseUrl();
            }
        }

        gaPropertyId = getString(R.string.GA_PROPERTY_ID);

        // Must run before the isTablet test and before anything that calls dpToPx.
        initDisplayMetrics();

        if (isTablet) {
            deviceType = 5;
        }

        configuration = getResources().getConfiguration();

        screenOrientation = configuration.orientation;

        // For ordinary builds, a device language outside the supported list forces en_GB as both
        // the default locale and the resource locale. A Polish device therefore gets English
        // strings, while a German device keeps its own locale.
        if (!isSpecialBuild()) {
            if (!"ru".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"de".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"en".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"es".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"fr".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"it".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"nl".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"pt".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"sv".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"tr".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"zh".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"ja".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"fi".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage()) &&
                    !"ko".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage())) {
                locale = new Locale("en", "GB");
                Locale.setDefault(locale);
                Configuration cfg = new Configuration();
                cfg.locale = locale;
                getApplicationContext().getResources().updateConfiguration(cfg, null);
            } else {
                locale = LPApplication.getInstance().getResources().getConfiguration().locale;
            }
        }

        // The VK SDK is initialized on the main thread; logoutCleanup later uses it to check and
        // end the VK session.
        com.vk.sdk.VKSdk.initialize(this);

        // The heavier setup runs off the main thread, so onCreate returns before analytics, icons
        // and billing are ready. Code that reads zodiacIcons, firebaseAnalytics or billingHelper
        // early finds them empty or null.
        Thread initThread = new Thread(new Runnable() {
            public void run() {
                // Firebase is initialized first because FirebaseAnalytics below uses the default
                // Firebase app.
                FirebaseApp.initializeApp(LPApplication.this);

                RemoteConfigManager.getInstance();

                androidId = Settings.Secure.getString(LPApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null) {
                    // Stored as 32 lowercase hex digits from md5; skipped when the system gives no
                    // id.
                    androidIdHash = md5(androidId);
                }

                // Set before initInAppBilling runs at the end of this thread, since
                // initInAppBilling depends on it.
                playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LPApplication.getInstance()) == ConnectionResult.SUCCESS;

                Log.i(TAG, "about to call initGoogleAnalytics");
                initAnalytics();

                firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());

                Log.i(TAG, "about to call setAppsFlyerKey");
                // Attribution tracking starts with the dev key and the Firebase project number
                // taken from resources.
                AppsFlyerLib.getInstance().startTracking(LPApplication.getInstance(), LPApplication.this.getString(R.string.APPS_FLYER_DEV_KEY));
                AppsFlyerLib.getInstance().setGCMProjectNumber(LPApplication.getInstance(), LPApplication.this.getString(R.string.APPS_FLYER_GCM_FIREBASE_PROJECT_ID));

                Log.i(TAG, "about to call init Amplitude");

                FlurryAgent.setLogEnabled(true);
                FlurryAgent.init(LPApplication.getInstance(), LPApplication.this.getResources().getString(R.string.FLURRY_API_KEY));

                // Runs here, off the main thread, so zodiacIcons is empty until this point.
                loadZodiacIcons();

                ImageLoaderHelper.getInstance();

                // Last step, so that playServicesAvailable is already known.
                getInstance().initInAppBilling();
            }
        });
        initThread.start();

        // Set as soon as the thread is started, not when it finishes.
        createdOnce = true;

        Log.e(TAG, "*** LPApplication.onCreate() completed in " + (System.currentTimeMillis() - startTimestamp) + " ms");
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onLowMemory() {
    }

    public static LPApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        // MultiDex is installed on the base context before the rest of start-up touches classes
        // from secondary dex files.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    public RotateAnimation getRotateAnimation() {
        // Returns a new animation on each call, so callers can start and cancel their own without
        // sharing state.
        return buildRotateAnimation();
    }

    public void setRefreshTask(ProgressTask<Void, Void, Void> refreshTask) {
        this.refreshTask = refreshTask;
    }

    public int getStatus() {
        return status.get();
    }

    public void setStatus(int value) {
        // Status 0 starts over: the next init runs again instead of returning the stored status.
        if (value == 0) resetInitialized();
        status.set(value);
    }

    public boolean isBusy() {
        return busy.get();
    }

    public void setBusy(boolean value) {
        // Trace for a logged-in user at status 2: setBusy(false) stores 4. setBusy(true) then
        // starts syncInBackground, whose task ends with setStatus(2), after which isReady is true.
        busy.set(value);
        if (!value) {
            if (getStatus() >= 2) setStatus(4);
        } else {
            syncInBackground(true);
        }
    }

    /**
     * showPendingMessage is passed to the task and comes back as its result. When true, the sync
     * runs at status 2 or 4; when false, only at status 4. Below status 2 nothing runs.
     */
    private void syncInBackground(boolean showPendingMessage) {
        if (getStatus() < 2) return;

        if (!showPendingMessage && getStatus() != 4) return;

        new ProgressTask<Boolean, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Boolean... args) {
                // The profile load or save and the service restart happen under statusLock, so
                // overlapping sync tasks run one after another.
                synchronized (statusLock) {
                    boolean cameFromLogin = false;
                    // No current user means the profile was not loaded yet in this process.
                    // Loading it here makes refreshUser below redundant, so it is skipped on this
                    // pass.
                    if (LPApplication.getInstance().getApiClient().getCurrentUser() == null) {
                        LPApplication.getInstance().getApiClient().loadMyProfile();
                        cameFromLogin = true;
                    }

                    // With the home screen active, the profile is saved through UserHomeActivity
                    // instead of being reloaded.
                    if (!homeActive) {
                        if (!cameFromLogin) refreshUser();

                        if (userPendingRefresh) {
                            if (LPApplication.getInstance().getApiClient().getCurrentUser() != null) {
                                userPendingRefresh = false;
                            }
                        }
                    } else {
                        if (getHomeActivity() != null) {
                            UserHomeActivity.getInstance().saveProfile();
                        }
                    }

                    // Tags later GA hits with the user id once a user is known.
                    if (gaTracker != null && LPApplication.getInstance().getApiClient().getCurrentUser() != null) {
                        gaTracker.set("&uid", String.valueOf(LPApplication.getInstance().getApiClient().getCurrentUser().userId));
                    }

                    resumeServices();
                }

                // Returns the flag that was given to executeThreadPool; onPostExecute uses it to
                // decide about the refresh task.
                return args[0];
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Every BaseFragment in the home screen's fragment manager gets onHidden after the
                // sync. Null entries and other fragment types are skipped.
                if (UserHomeActivity.getInstance() != null) {
                    FragmentManager fm = UserHomeActivity.getInstance().getSupportFragmentManager();
                    if (fm != null && fm.getFragments() != null) {
                        for (Fragment f : fm.getFragments()) {
                            if (f == null || !(f instanceof BaseFragment)) continue;

                            ((BaseFragment) f).onHidden();
                        }
                    }
                }

                // A refresh task that is pending is started now. One that already finished is
                // discarded rather than run again, and a running one is left alone.
                if (result && refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.RUNNING) {
                    if (refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
                        refreshTask = null;
                    } else {
                        try {
                            refreshTask.executeThreadPool();
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }

                // Each sync ends at status 2, also when it started from 4, so the next
                // setBusy(false) marks a sync as due again.
                setStatus(2);
            }
        }.executeThreadPool(showPendingMessage);
    }

    public void initInAppBilling() {
        // Without Play services the method returns before building the helper.
        if (!playServicesAvailable) return;
        // The first call builds the helper and starts setup. Later calls only retry the query, and
        // only when setup succeeded and no inventory has been loaded yet.
        if (billingHelper == null) {
            googlePublicKey1 = getString(R.string.GOOGLE_PUBLIC_KEY_1);
            googlePublicKey2 = getString(R.string.GOOGLE_PUBLIC_KEY_2);
            googlePublicKey3 = getString(R.string.GOOGLE_PUBLIC_KEY_3);
            googlePublicKey4 = getString(R.string.GOOGLE_PUBLIC_KEY_4);

            inappSkus[0] = getString(R.string.ru_android_bu_1);
            inappSkus[1] = getString(R.string.ru_android_bu_2);
            inappSkus[2] = getString(R.string.ru_android_bu_3);
            inappSkus[3] = getString(R.string.ru_android_bu_4);

            subsSkus[0] = getString(R.string.premium_account_for_week);
            subsSkus[1] = getString(R.string.premium_account_for_month);
            subsSkus[2] = getString(R.string.premium_account_for_three_months);
            subsSkus[3] = getString(R.string.one_month_premium_access_with_7_days_trial_1299);

            // Joined from the four resource parts in fixed order and passed to BillingHelper as
            // its public key.
            String base64EncodedPublicKey = "";

            base64EncodedPublicKey += googlePublicKey1;
            base64EncodedPublicKey += googlePublicKey2;
            base64EncodedPublicKey += googlePublicKey3;
            base64EncodedPublicKey += googlePublicKey4;

            billingHelper = new BillingHelper(getInstance(), base64EncodedPublicKey);
            // Debug logging is turned on with the tag TEST, the same tag that the setup and query
            // logs use.
            billingHelper.enableDebugLogging(true, "TEST");

            // A fresh map replaces any earlier prices before the SKU list is built.
            getInstance().skuPrices = new HashMap<>();

            // Every SKU is registered with a null price so that queryInventory asks the store for
            // details of all of them, the karma packs and the angel-guardian offer too.
            for (String inappSku : inappSkus) getInstance().skuPrices.put(inappSku, null);
            for (String subSku : subsSkus) getInstance().skuPrices.put(subSku, null);
            for (String sku : karmaSkus) getInstance().skuPrices.put(sku, null);
            for (String sku : angelGuardianSkus) getInstance().skuPrices.put(sku, null);

            // Setup finishes asynchronously. Only a successful result marks billing as ready and
            // starts the first inventory query.
            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult billingResult) {
                    if (!billingResult.isSuccess()) {
                        Log.w("TEST", "Problem setting up In-app Billing: " + billingResult);
                        billingReady = false;
                    } else {
                        Log.w("TEST", "Setting up In-app Billing is OK: " + billingResult);
                        try {
                            billingReady = true;
                            LPApplication.this.queryInventory();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Retry path: when setup is done and billing is ready but no inventory is loaded, a
            // later call asks again, for example after an earlier query failed.
            if (billingHelper.isSetupDone() && billingReady && !inventoryLoaded) {
                queryInventory();
            }
        }
    }

    /**
     * synchronized on this object, like the dictionary loaders. The guard makes the call a no-op
     * while billing is not ready, another helper operation is running, the inventory is already
     * loaded or a callback is being processed.
     */
    synchronized public void queryInventory() {
        if (!billingReady || billingHelper.isAsyncInProgress() || inventoryLoaded || inventoryInProgress) return;

        ArrayList<String> additionalSkuList = new ArrayList<>();
        // Every key of skuPrices is sent as an extra SKU, so the store is asked about the karma
        // and angel-guardian products as well.
        additionalSkuList.addAll(skuPrices.keySet());

        billingHelper.queryInventoryAsync(true, additionalSkuList, new BillingHelper.OnInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult billingResult, TopicRegistry inventory) {
                // Marks the callback as running; the finally block below clears the flag whatever
                // happens.
                inventoryInProgress = true;

                try {
                    // On failure the inventory stays unloaded, so initInAppBilling can query again
                    // later.
                    if (billingResult.isFailure()) {
                        inventoryLoaded = false;
                        return;
                    }

                    LPApplication.this.inventory = inventory;

                    // In-app products: the store price is stored for each SKU whose details report
                    // type inapp. An owned purchase of that SKU is logged to Flurry and confirmed
                    // to the server as a wallet payment, with 3 passed as the numeric argument.
                    for (int i = 0; i < inappSkus.length; i++) {
                        if (inventory.getCategory(inappSkus[i]).getType().equals("inapp")) {
                            skuPrices.put(inappSkus[i], inventory.getCategory(inappSkus[i]).getPrice());
                            Purchase p = inventory.getTopic(inappSkus[i]);
                            if (p != null) {
                                try {
                                    // Analytics failures, such as a missing current user for the
                                    // login field, are caught, so the confirmation below is still
                                    // sent.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("SKU", (p != null ? p.getSku() : null));
                                    params.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                    params.put("token", (p != null ? p.getToken() : null));
                                    params.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                    params.put("OS", Build.VERSION.RELEASE);
                                    FlurryAgent.logEvent("non consumed onQueryInventoryFinished", params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                LPApplication.getInstance().getApiClient().makePaymentConfirmation("wallet", p.getSku(), p.getToken(), null, null, p, 3, null);
                            }
                        }
                    }

                    // Subscriptions: prices are stored the same way. An owned subscription is
                    // confirmed as elite, with 10, only while a current user exists who is not
                    // isStar, so an isStar user triggers no confirmation.
                    for (int i = 0; i < subsSkus.length; i++) {
                        if (inventory.getCategory(subsSkus[i]).getType().equals("subs")) {

                            skuPrices.put(subsSkus[i], inventory.getCategory(subsSkus[i]).getPrice());

                            Purchase p = inventory.getTopic(subsSkus[i]);

                            if (p != null && LPApplication.getInstance().getApiClient().getCurrentUser() != null && !LPApplication.getInstance().getApiClient().getCurrentUser().isStar) {
                                try {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("SKU", (p != null ? p.getSku() : null));
                                    params.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                    params.put("token", (p != null ? p.getToken() : null));
                                    params.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                    params.put("OS", Build.VERSION.RELEASE);
                                    FlurryAgent.logEvent("non consumed onQueryInventoryFinished subs", params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                LPApplication.getInstance().getApiClient().makePaymentConfirmation("elite", p.getSku(), p.getToken(), null, null, p, 10, null);
                            }
                        }
                    }

                    // Reached only when both loops ran without an exception. Any exception is
                    // swallowed and leaves inventoryLoaded false, so a later call can query again.
                    inventoryLoaded = true;
                } catch (Exception ignored) {
                } finally {
                    inventoryInProgress = false;
                }
            }
        });
    }

    public boolean isReady() {
        // True only when busy is set and no sync is due, that is, when the status is exactly 2.
        return isBusy() && getStatus() == 2;
    }

    /**
     * Lazily builds the shared client once per process under the class lock. If the manifest
     * version lookup fails, the failure is logged and the default versions stay.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            Log.i(TAG, "about to create OKHttp client");

            try {
                userAgentVersion = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("USER_AGENT_VERSION");
                appVersion = "0.0.7";
                Log.v("TEST", "USER_AGENT_VERSION:" + userAgentVersion + " APP_VERSION:" + appVersion);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Cookies from all hosts are accepted and kept through SessionCookieManager, which the
            // jar adapts for OkHttp.
            SessionCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            cookieJar = new JavaNetCookieJar(SessionCookieManager.getInstance());
            // The shared client uses short timeouts, 5 s to connect and 20 s to read, and follows
            // redirects.
            okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .followRedirects(true).build();
        }

        return okHttpClient;
    }

    /**
     * Returns a new client on each call, with longer timeouts (15 s connect, 40 s read) but the
     * same cookie jar, so it sends the session cookies of the shared client.
     */
    public static synchronized OkHttpClient createHttpClient() {
        SessionCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        return new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(40000L, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    public void resetInitialized() {
        // Makes the next init run again; setStatus(0) calls this.
        initDone = false;
    }

    /**
     * Returns the status after loading cached data, or the stored status at once when initDone is
     * set. Example, first start with no stored user: status 0 counts as a first launch, the event
     * is sent, the server dictionary is requested and the status becomes 1.
     */
    public int init() {
        Log.i("TEST", "*** LPApplication.init() started isInitialized:" + initDone + " status:" + getStatus());

        if (initDone) return getStatus();

        long currentTimeMillis = System.currentTimeMillis();

        // The first-launch event is sent only at a fresh status, and AppPreferences remembers it
        // so that later starts skip it.
        if (getStatus() < 1 && AppPreferences.isFirstLaunch()) {
            AppPreferences.markFirstLaunchDone();
            trackEvent("event", "application", "first_launch", null);
        }

        // A cached dictionary that fails to parse is only logged, and init goes on.
        try {
            String constDictionaryJson = AppPreferences.getConstDictionary();
            if (constDictionaryJson != null) {
                constantDictionary = new JSONObject(constDictionaryJson);
                loadGifts();
                loadStickers();
                loadCovers();

                Log.v("TEST", "Get constant dictionary from preferences");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("TEST", "init() getApplicationStatus():" + getStatus());

        // At status 0 or 1 a fresh dictionary is requested from the server; re-inits of a
        // logged-in app skip this.
        if (getStatus() <= 1) {
            Log.i(TAG, "about to call getConstantDictionaryAsync()");
            getApiClient().updateConstantDictionary();
        }

        Log.i("TEST", "about to call mAccountService.init");

        User oldUser = getApiClient().getCurrentUser();
        Log.i("TEST", "Settings.getUser(this) " + oldUser);

        boolean isLogin = false;
        // A user counts as stored only with a non-empty login.
        if (oldUser != null && oldUser.login != null && !oldUser.login.isEmpty()) isLogin = true;

        setStatus(isLogin ? 2 : 1);

        Log.i(TAG, "*** LPApplication.init() completed in " + (System.currentTimeMillis() - currentTimeMillis) + " ms, status:" + status);

        initDone = true;

        return status.get();
    }

    /**
     * Rebuilds the gift maps from the "gifts" object: img_small, img_big and img_huge become base
     * URLs 0, 1 and 2 of Photo2, and each category with a non-negative id gets a list.
     */
    synchronized public void loadGifts() {
        if (constantDictionary != null && constantDictionary.has("gifts")) {
            JSONObject giftsObject = constantDictionary.optJSONObject("gifts");
            JSONArray giftCategoriesArray = giftsObject.optJSONArray("giftcat");

            Photo2.setBaseUrl(0, giftsObject.optString("img_small"));
            Photo2.setBaseUrl(1, giftsObject.optString("img_big"));
            Photo2.setBaseUrl(2, giftsObject.optString("img_huge"));

            // The maps are cleared only when a giftcat array is present, so a dictionary without
            // one leaves the old gifts in place.
            if (giftCategoriesArray != null) {
                giftsById.clear();
                giftsByCategory.clear();

                for (int i = 0; i < giftCategoriesArray.length(); i++) {
                    JSONObject giftCatObject = giftCategoriesArray.optJSONObject(i);
                    if (giftCatObject != null) {
                        int giftCategoryId = giftCatObject.optInt("id", -1);
                        String giftCategoryName = giftCatObject.optString("name", "");
                        JSONArray giftsArray = giftCatObject.optJSONArray("gifts");

                        // Entries with a missing or negative id are skipped, for categories and
                        // for gifts alike.
                        if (giftCategoryId >= 0) {
                            ArrayList<Photo2> gifts = new ArrayList<Photo2>();
                            if (giftsArray != null) {
                                Photo2 photo;
                                for (int j = 0; j < giftsArray.length(); j++) {
                                    JSONObject photoObject = giftsArray.optJSONObject(j);
                                    if (photoObject != null) {
                                        int giftId = photoObject.optInt("id", -1);
                                        String giftName = photoObject.optString("name", "");
                                        int giftIsNew = photoObject.optInt("show");

                                        if (giftId >= 0) {
                                            photo = new Photo2(giftId, giftName, giftIsNew, giftCategoryId);

                                            giftsById.put(giftId, photo);

                                            // Every valid gift can be found by id, but only gifts
                                            // with show 1 appear in their category's list.
                                            // Example: category 3 with gifts 10 (show 1) and 11
                                            // (show 0) gives giftsById entries 10 and 11, and
                                            // giftsByCategory 3 = [10].
                                            if (giftIsNew == 1) {
                                                gifts.add(photo);
                                            }
                                        }
                                    }
                                }
                            }

                            // A category without shown gifts still gets an empty list, so a lookup
                            // by its id finds a list.
                            giftsByCategory.put(giftCategoryId, gifts);
                            giftCategoryNames.put(giftCategoryId, giftCategoryName);
                        }
                    }
                }

            }
        }
    }
    /**
     * Works like loadGifts but for sticker sets, which are also persisted: each set row is looked
     * up by stickerSetId, updated or created, filled with its stickers and saved.
     */
    synchronized public void loadStickers() {
        if (constantDictionary != null && constantDictionary.has("sticks")) {
            JSONObject stickersObject = constantDictionary.optJSONObject("sticks");
            JSONArray stickerSetsArray = stickersObject.optJSONArray("sets");

            // The URL bases for all sets are taken from img_stick, img_set and img_setico before
            // the loop.
            StickerSet.thumbUrlBase = stickersObject.optString("img_stick");
            StickerSet.previewUrlBase = stickersObject.optString("img_set");
            StickerSet.fullUrlBase = stickersObject.optString("img_setico");

            if (stickerSetsArray != null) {
                stickersById.clear();
                stickerSetsById.clear();

                for (int i = 0; i < stickerSetsArray.length(); i++) {
                    JSONObject stickerSetObject = stickerSetsArray.optJSONObject(i);
                    if (stickerSetObject != null) {
                        int stickerSetId = stickerSetObject.optInt("id", -1);
                        String stickerSetName = stickerSetObject.optString("name", "");
                        // Any non-zero "new" value marks the set as new; a missing cost reads as
                        // 0.
                        boolean isNew = stickerSetObject.optInt("new", 0) != 0;
                        int stickerSetPrice = stickerSetObject.optInt("cost", 0);
                        JSONArray stickersArray = stickerSetObject.optJSONArray("set");

                        if (stickerSetId >= 0) {
                            // Reusing the stored row keeps its database identity, so the save
                            // below updates that row instead of adding a second one.
                            StickerSet stickerSet = new Select().from(StickerSet.class).where("stickerSetId = ?", stickerSetId).executeSingle();
                            if (stickerSet == null) {
                                stickerSet = new StickerSet(stickerSetId, stickerSetName, isNew, stickerSetPrice);
                            } else {
                                stickerSet.name = stickerSetName;
                                stickerSet.isNew = isNew;
                                stickerSet.cost = stickerSetPrice;
                            }

                            if (stickersArray != null) {
                                Sticker sticker;
                                for (int j = 0; j < stickersArray.length(); j++) {
                                    JSONObject stickerObject = stickersArray.optJSONObject(j);
                                    if (stickerObject != null) {
                                        int stickerId = stickerObject.optInt("id", -1);
                                        int stickerXCoord = stickerObject.optInt("x");
                                        int stickerYCoord = stickerObject.optInt("y");

                                        if (stickerId >= 0) {
                                            sticker = new Sticker(stickerId, stickerSetId, stickerXCoord, stickerYCoord);
                                            stickerSet.addSticker(sticker);

                                            stickersById.put(stickerId, sticker);
                                        }
                                    }
                                }
                            }

                            stickerSetsById.put(stickerSetId, stickerSet);
                            // Saved after its stickers were added, with one write per set.
                            stickerSet.save();
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds cover packs from the "covers" object, with img as the shared base URL. Unlike sticker
     * sets, covers are not saved to the database.
     */
    synchronized public void loadCovers() {
        if (constantDictionary != null && constantDictionary.has("covers")) {
            JSONObject coverSetsObject = constantDictionary.optJSONObject("covers");
            JSONArray coverSetsArray = coverSetsObject.optJSONArray("sets");

            StickerPack.baseUrl = coverSetsObject.optString("img");

            if (coverSetsArray != null) {
                stickerItemsById.clear();
                stickerPacksById.clear();

                for (int i = 0; i < coverSetsArray.length(); i++) {
                    JSONObject coverSetObject = coverSetsArray.optJSONObject(i);
                    if (coverSetObject != null) {
                        int coverSetId = coverSetObject.optInt("id", -1);
                        JSONArray coverSetBackgroundArray = coverSetObject.optJSONArray("background");

                        if (coverSetId >= 0) {
                            StickerPack coverSet = new StickerPack(coverSetId);

                            if (coverSetBackgroundArray != null) {
                                for (int j = 0; j < coverSetBackgroundArray.length(); j++) {
                                    JSONObject background = coverSetBackgroundArray.optJSONObject(j);
                                    if (background != null) {
                                        final int coverId = background.optInt("id", -1);
                                        if (coverId >= 0) {
                                            final StickerItem item = new StickerItem(coverId, coverSetId);
                                            coverSet.addItem(item);
                                            stickerItemsById.put(coverId, item);

                                            // Preload the cover image at its original size
                                            (new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // One thread per cover: a dictionary with 40 covers
                                                    // starts 40 download threads.
                                                    Glide.with(LPApplication.this).load(item.getUrl()).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
                                                }
                                            })).start();
                                        }
                                    }
                                }
                            }

                            stickerPacksById.put(coverSetId, coverSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs status 2 or more. The response starts as a failure carrying err_internet_failed, so
     * when the home screen is active the profile is only saved, and the method returns before it
     * touches the notification settings.
     */
    public void refreshUser() {
        if (getStatus() < 2) return;
        Log.i(TAG, "*** LPApplication.refreshUser() started");

        long startTimestamp = System.currentTimeMillis();

        Log.i(TAG, "about to call updateUserData");

        ApiResponse response = new ApiResponse(-1, getInstance().getString(R.string.err_internet_failed), "");

        if (getInstance().isHomeActive()) {
            UserHomeActivity.getInstance().saveProfile();
        }

        if (!getInstance().isHomeActive()) {
            // Only this branch can produce a successful response.
            response = getInstance().getApiClient().loadMyProfile();
        }

        if (!response.success) {
            Log.e(TAG, "init user error: " + response.message);
            return;
        }

        // The push flags of the loaded user are copied into their own preference files.
        setNotification(getApiClient().getCurrentUser().pushNotifyFlags);
        setNotificationSound(getApiClient().getCurrentUser().pushSoundFlags);

        Log.i(TAG, "*** LPApplication.refreshUser() completed in " + (System.currentTimeMillis() - startTimestamp) + " ms, status " + status);

        // The premium row is updated on the home activity's UI thread, and only when a home
        // activity exists.
        if (UserHomeActivity.getInstance() != null) {
            UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserHomeActivity.getInstance().updatePremiumRow();
                }
            });
        }

    }

    /**
     * Starts or stops location updates to match the permission stored in AppPreferences. Any
     * exception is logged, not thrown.
     */
    public void resumeServices() {
        try {
            Log.i(TAG, "*** LPApplication.resumeServices() started");

            long startTimestamp = System.currentTimeMillis();

            Log.i(TAG, "about to call getGeoLocation().startLocationUpdates()");
            if (getLocationTracker() != null && AppPreferences.isSendLocationPermitted()) {
                getLocationTracker().startUpdates();
            } else {
                getLocationTracker().stopUpdates();
            }

            Log.i(TAG, "*** LPApplication.resumeServices() completed in " + (System.currentTimeMillis() - startTimestamp) + " ms, status " + status);
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    public void setHomeActivity(UserHomeActivity activity) {
        this.homeActivity = activity;
    }

    public UserHomeActivity getHomeActivity() {
        return homeActivity;
    }

    /**
     * Hits are dispatched every 300 s, dry run is off so hits are really sent, and the logger
     * level is 0. The tracker uses the property id read in onCreate.
     */
    private void initAnalytics() {
        googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setLocalDispatchPeriod(300);
        googleAnalytics.setDryRun(false);
        googleAnalytics.getLogger().setLogLevel(0);

        gaTracker = googleAnalytics.newTracker(gaPropertyId);
    }

    /**
     * Stores 1 for push stack keys 1 through 5.
     */
    public static void setDefaultCampaignAnswers() {
        AppPreferences.setPushStackData(1, 1);
        AppPreferences.setPushStackData(2, 1);
        AppPreferences.setPushStackData(3, 1);
        AppPreferences.setPushStackData(4, 1);
        AppPreferences.setPushStackData(5, 1);
    }

    /**
     * Created lazily under the object lock, so all threads share one client.
     */
    synchronized public ApiClient getApiClient() {
        if (apiClient == null) apiClient = new ApiClient();

        return apiClient;
    }

    public void startLongPolling() {
        startService(new Intent(this, LongPollingClientService.class));
    }

    /**
     * A failure to stop the service is logged, not thrown.
     */
    public void stopLongPolling() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    synchronized public LocationTracker getLocationTracker() {
        if (locationTracker == null) locationTracker = new LocationTracker();
        return locationTracker;
    }

    synchronized public NewEventsObservable getNewEventsObservable() {
        if (newEventsObservable == null) newEventsObservable = new NewEventsObservable(this);
        return newEventsObservable;
    }

    /**
     * Does nothing until initAnalytics has built the tracker. The screen name stays set on the
     * tracker for later hits.
     */
    public static void trackScreen(String screenName) {
        if (gaTracker != null) {
            gaTracker.setScreenName(screenName);
            gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Sends one event hit under the given screen name; a null label is passed on as it is.
     */
    public static void trackEvent(String screen, String category, String action, String label) {
        if (gaTracker != null) {
            gaTracker.setScreenName(screen);
            gaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Requires the start-up thread to have created firebaseAnalytics first.
     */
    public static void logEvent(String event, Bundle params) {
        firebaseAnalytics.logEvent(event, params);
    }

    /**
     * True when the home activity shows a chat or the messages tabs; false when there is no home
     * activity.
     */
    public boolean isChatScreenShown() {
        if (homeActivity != null) {
            if (homeActivity.currentFragment instanceof ChatFragment
                || homeActivity.currentFragment instanceof MessagesTabsFragment) {
                return true;
            }
        }

        return false;
    }

    /**
     * sexId 1 gives the male stub, any other value gives the female stub, and a null user gives
     * the neutral stub.
     */
    public int getDefaultAvatarRes(AbstractUser user) {
        if (user == null) return R.drawable.stub_default_big_photo;
        return user.sexId == 1 ? R.drawable.stub_default_user_male_big : R.drawable.stub_default_user_female_big;
    }

    public void showToast(int messageResourceId) {
        showToast(messageResourceId, android.widget.Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the string resource; a missing id is logged instead of thrown.
     */
    public void showToast(int messageResourceId, int lengthBy) {
        try {
            showToast(getText(messageResourceId).toString(), lengthBy);
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    public void showToast(String text) {
        showToast(text, android.widget.Toast.LENGTH_SHORT);
    }

    /**
     * Blank or null text is dropped, and so is a negative length, since the test accepts 0 and any
     * positive value. The toast is built in the task's onPostExecute rather than on the caller's
     * thread, with the given length as its duration.
     */
    public void showToast(String text, int lengthBy) {
        if (text == null || text.trim().length() == 0) return;
        if (lengthBy == 0 || lengthBy == 1 || lengthBy > 0) {
            new ProgressTask<Object, Void, String>(null) {
                private int toastDuration;

                @Override
                protected String doInBackground(Object... args) {
                    return parseArgs(args);
                }

                @Override
                protected void onPostExecute(String text) {
                    showMessage(text);
                }

                protected String parseArgs(Object... params) {
                    // The arguments arrive as text, then duration, in the order given to
                    // executeThreadPool.
                    toastDuration = (int) params[1];
                    String result = (String) params[0];
                    return result;
                }

                protected void showMessage(String text) {
                    try {
                        super.onPostExecute(text);

                        Toast.makeText(LPApplication.this, text, toastDuration).show();

                    } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                    }
                }
            }.executeThreadPool(text, lengthBy);

        }
    }

    public Intent getLoginIntent() {
        return new Intent(this, LoginMainActivity.class);
    }

    public Intent getHomeIntent() {
        Intent intent = new Intent(this, UserHomeActivity.class);
        // New task plus clear task leaves home as the only activity, so back does not return to
        // the login or splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        // Clears the task the same way as getHomeIntent, without a transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * A null context is ignored; the flags are passed straight to toggleSoftInput.
     */
    public static void toggleKeyboard(Context context, int showFlags, int hideFlags) {
        if (context != null) {
            InputMethodManager imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));

            imm.toggleSoftInput(showFlags, hideFlags);
        }
    }

    /**
     * Hides the keyboard only when the activity has a focused view with a window token; otherwise
     * nothing happens. Errors are logged at debug level.
     */
    public static void hideKeyboard(Activity activity, int flags) {
        if (activity == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), flags);
        } catch (Exception ex) {
            Log.d(TAG, "", ex);
        }
    }

    /**
     * Enables or disables buttons (other than check boxes) and edit fields under v, dimming
     * disabled ones to half alpha. skipEditText applies only to the direct children, because
     * nested groups are walked with false. A v that is not a ViewGroup ends in a caught cast
     * error.
     */
    public void setViewEnabled(View v, boolean enabled, boolean skipEditText) {
        ViewGroup viewGroup;
        try {
            viewGroup = (ViewGroup) v;

            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = viewGroup.getChildAt(i);
                if ((view instanceof Button && !(view instanceof CheckBox)) || (!skipEditText && view instanceof EditText)) {
                    view.setEnabled(enabled);
                    view.setAlpha(enabled ? 1f : 0.5f);
                } else if (view instanceof ViewGroup) {
                    setViewEnabled(view, enabled, false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 when the theme defines no action bar size.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Prefers the system status_bar_height dimension. When that is missing or 0, a fixed value
     * chosen by densityDpi is returned: 19 at 120, 38 at 240 and 25 otherwise.
     */
    @SuppressWarnings("ConstantConditions")
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }

            if (result > 0) {
                return result;
            }
        } catch (Exception ex) {
            Log.d(TAG, "", ex);
        }
        // Fallback by screen density when the system dimension is unavailable
        try {
            int densityDpi = displayMetrics.densityDpi;
            if (densityDpi == 120) {
                result = 19;
            } else if (densityDpi == 240) {
                result = 38;
            } else {
                result = 25;
            }
        } catch (Exception ex1) {
            Log.d(TAG, "", ex1);
        }

        return result;
    }

    public boolean isDrawerLocked() {
        return drawerLocked;
    }

    /**
     * Locking hides the action bar and locks the drawer. Unlocking shows the bar, unlocks the
     * drawer only in portrait and, on tablets, shows the navigation view again. A null activity
     * changes nothing.
     */
    public void setDrawerLocked(Activity context, boolean locked) {

        if (context == null) return;

        if (!locked && isTablet && UserHomeActivity.getInstance() != null) {
            UserHomeActivity.getInstance().adapter.navigationView.setVisibility(View.VISIBLE);
            UserHomeActivity.getInstance().adapter.navigationView.setAlpha(1f);
            UserHomeActivity.getInstance().adapter.navigationView.setEnabled(true);
        }

        try {
            // On older API levels the method returns here, so drawerLocked keeps its previous
            // value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) return;

            // The activity must be an AppCompatActivity; a cast failure is logged and the flag is
            // still updated.
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
            if (actionBar != null) {
                if (locked) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }

            if (drawer != null) {
                if (locked) {
                    drawer.setDrawerLockMode(1);
                } else {
                    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        drawer.setDrawerLockMode(0);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }

        drawerLocked = locked;
    }

    /**
     * Two dp in pixels, for example 3 px at density 1.5.
     */
    public int getSmallSpacing() {
        return dpToPx(2);
    }

    /**
     * Clears the in-memory user caches and the stored tables of users, photos, albums, blocks,
     * chats and geo chats. favouriteUsers and the gift and cover maps are kept.
     */
    public static void clearDatabase() {
        geoChatMessages.clear();
        otherUsersFirst.clear();
        geoChatLists.clear();
        otherUsersSecond.clear();
        intMapFirst.clear();
        otherUsersThird.clear();
        intMapSecond.clear();


        new Delete().from(User.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(Photo.class).execute();
        new Delete().from(Album.class).execute();
        new Delete().from(UserBlock.class).execute();
        new Delete().from(UserBlockAttr.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(GeoChat.class).execute();
        new Delete().from(GeoChatMessage.class).execute();

        new Delete().from(StickerSet.class).execute();
        // The catalogue's sets are written again from the dictionary, without the last user's own.
        getInstance().loadStickers();
    }

    @SuppressWarnings("deprecation")
    public void loadZodiacIcons() {
        // Expects at least 12 names, in zodiac order starting with Aries. The keys follow the
        // current language, so lookups must use names from the same resources.
        zodiacNames = getResources().getStringArray(R.array.zodiac);
        zodiacIcons.clear();
        zodiacIcons.put(zodiacNames[0], R.drawable.zodiac_aries);
        zodiacIcons.put(zodiacNames[1], R.drawable.zodiac_taurus);
        zodiacIcons.put(zodiacNames[2], R.drawable.zodiac_gemini);
        zodiacIcons.put(zodiacNames[3], R.drawable.zodiac_cancer);
        zodiacIcons.put(zodiacNames[4], R.drawable.zodiac_leo);
        zodiacIcons.put(zodiacNames[5], R.drawable.zodiac_virgo);
        zodiacIcons.put(zodiacNames[6], R.drawable.zodiac_libra);
        zodiacIcons.put(zodiacNames[7], R.drawable.zodiac_scorpion);
        zodiacIcons.put(zodiacNames[8], R.drawable.zodiac_sagittarius);
        zodiacIcons.put(zodiacNames[9], R.drawable.zodiac_capricorn);
        zodiacIcons.put(zodiacNames[10], R.drawable.zodiac_aquarius);
        zodiacIcons.put(zodiacNames[11], R.drawable.zodiac_pisces);
    }

    /**
     * One full turn around the view's centre every 600 ms, repeated without end.
     */
    private RotateAnimation buildRotateAnimation() {
        final RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    @SuppressWarnings("deprecation")
    public void styleTabs(TabHost mTabHost) {
        // Every tab with a title gets the indicator background and the unselected colour, and the
        // current tab then gets the selected colour.
        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            View view = mTabHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) view.findViewById(android.R.id.title);
            if (tv != null) {
                view.setBackgroundResource(R.drawable.tab_indicator_ab_zendavex);
                tv.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if (i == mTabHost.getCurrentTab()) {
                    tv.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }

        // setBackground exists from API 16, so older devices use setBackgroundDrawable. The
        // current tab's background is replaced last.
        if (Build.VERSION.SDK_INT < 16) {
            mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_zendavex));
        } else {
            mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected_zendavex));
        }
    }

    public void setDrawer(LPDrawer drawer) {
        this.drawer = drawer;
    }

    /**
     * Width per column after two outer margins and one padding per column, using integer division.
     * Example: 1080 px wide, density 3, margin 8, padding 4, 3 columns gives (1080 - 48 - 36) / 3
     * = 332 px.
     */
    public int computeColumnWidth(int margin, int padding, int columnCount) {
        int availableWidth;
        if (isTablet) {
            // Tablets subtract the drawer width in landscape and the icon row width in portrait.
            availableWidth = LPApplication.displayMetrics.widthPixels - LPApplication.getInstance().getResources().getDimensionPixelSize(
                    LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.nav_drawer_width : R.dimen.nav_driver_icon_row_width);
        } else {
            availableWidth = LPApplication.displayMetrics.widthPixels;
        }
        return ((availableWidth - dpToPx(margin) * 2) - (dpToPx(padding) * columnCount))/ columnCount;

    }

    /**
     * The same formula, using a given width instead of the screen width.
     */
    public int computeColumnWidth(int margin, int padding, int columnCount, int availableWidth) {
        return ((availableWidth - dpToPx(margin) * 2) - (dpToPx(padding) * columnCount))/ columnCount;
    }

    /**
     * Rounds up: 2 dp at density 1.5 gives 3, and 3 dp at 1.33 gives 4.
     */
    public int dpToPx(int dp) {
        return (int) Math.ceil(dp * LPApplication.displayMetrics.density);
    }

    /**
     * The stream is closed in every case; decodeStream returns null for data it cannot decode.
     */
    public Bitmap decodeRawBitmap(int id) {
        InputStream is = getResources().openRawResource(id);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Based on displayMetrics as last set, not on the current configuration; a square screen
     * counts as landscape.
     */
    public boolean isPortrait() {
        return LPApplication.displayMetrics.heightPixels > LPApplication.displayMetrics.widthPixels;
    }

    /**
     * Reads the keyboard preferences each time; 0 means no height is stored for that orientation.
     */
    public int getKeyboardHeight() {
        if (isPortrait()) {
            portraitKeyboardHeight = getSharedPreferences("keyboard", Context.MODE_PRIVATE).getInt("keyboardHeightPortrait", 0);
            return portraitKeyboardHeight;
        } else {
            landscapeKeyboardHeight = getSharedPreferences("keyboard", Context.MODE_PRIVATE).getInt("keyboardHeightLandscape", 0);
            return landscapeKeyboardHeight;
        }
    }

    /**
     * commit writes synchronously, so a read right after it sees the new value.
     */
    public void setKeyboardHeight(int height) {
        if (isPortrait()) {
            portraitKeyboardHeight = height;
            getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putInt("keyboardHeightPortrait", portraitKeyboardHeight).commit();
            portraitKeyboardSaved = true;
        } else {
            landscapeKeyboardHeight = height;
            getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putInt("keyboardHeightLandscape", landscapeKeyboardHeight).commit();
            landscapeKeyboardSaved = true;
        }
    }

    /**
     * From API 17 the real metrics are used, which include the system bars; older versions use the
     * resource metrics.
     */
    public void initDisplayMetrics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            displayMetrics = getResources().getDisplayMetrics();
        }

        int widthPx, heightPx;
        widthPx = displayMetrics.widthPixels;
        heightPx = displayMetrics.heightPixels;

        isTablet = false;

        float widthDpi = displayMetrics.xdpi;
        float heightDpi = displayMetrics.ydpi;
        // Example: 1080 x 1920 px at 480 dpi each way gives 2.25 by 4 inches and a diagonal of
        // about 4.59.
        float widthInches = widthPx / widthDpi;
        float heightInches = heightPx / heightDpi;
        deviceDiagonalInch = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInch);
    }

    /**
     * Each of the two notification settings lives in its own preference file, under a key with the
     * same name as the file.
     */
    public void setNotificationSound(int s) {
        SharedPreferences preference = getSharedPreferences("notificationSound", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putInt("notificationSound", s);
        editor.commit();
    }

    public void setNotification(int flags) {
        SharedPreferences settings = getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("notification", flags);
        editor.commit();
    }

    /**
     * Reads assets/<name>.json as UTF-8, with the buffer sized by available() and filled by one
     * read. Returns null on IOException.
     */
    public String readAssetJson(String jsonFileName) {
        System.gc();
        String json = null;
        try {
            InputStream is = getAssets().open(jsonFileName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            System.gc();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public boolean isHomeActive() {
        return homeActive;
    }

    /**
     * Also stamps lastStatusChange with the current time.
     */
    public void setHomeActive(boolean active) {
        homeActive = active;
        lastStatusChange = System.currentTimeMillis();
    }

    /**
     * Facebook: when a token exists, its permissions are revoked with DELETE /me/permissions and
     * the login is ended in the callback. VK is logged out if it is logged in, and WebView cookies
     * are removed. The OkHttp session cookies are not touched here.
     */
    public void logoutCleanup() {
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null,
                    HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse u) {
                    LoginManager.getInstance().logOut();
                }
            }).executeAsync();
        }
        if (com.vk.sdk.VKSdk.isLoggedIn()) {
            com.vk.sdk.VKSdk.logout();
        }

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Takes seconds since the epoch and checks, in order: under 1 h is recently, under 2 h is an
     * hour ago, the same calendar day gives hours by clock difference, then since the start of
     * yesterday, then since the start of the day before, then the same year without the year, else
     * the date with the year. A future time gives a negative gap and so recently.
     */
    public String formatTimestamp(long timestamp) {
        timestamp *= 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int chatDay = cal.get(Calendar.DAY_OF_YEAR);
        int chatYear = cal.get(Calendar.YEAR);
        int chatHour = cal.get(Calendar.HOUR_OF_DAY);
        int chatMinute = cal.get(Calendar.MINUTE);
        int chatMonth = cal.get(Calendar.MONTH) + 1;
        int chatMonthDay = cal.get(Calendar.DAY_OF_MONTH);

        long curTimestamp = System.currentTimeMillis();
        cal.setTimeInMillis(curTimestamp);
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);

        long msPast = curTimestamp - timestamp;

        if (msPast < 60 * 60 * 1000) {
            return LPApplication.getInstance().getString(R.string.str_recently);
        }

        if (msPast < 2 * 60 * 60 * 1000) {
            return LPApplication.getInstance().getString(R.string.str_hour_ago);
        }

        if (currentYear == chatYear && currentDay == chatDay) {
            // This is the difference of clock hours, not elapsed time: 09:50 to 15:10 gives 6,
            // which takes the NN form because it is above 4.
            int distinction = currentHour - chatHour;
            return String.format(LPApplication.getInstance().getString(distinction > 4 ? R.string.str_NN_hours_ago : R.string.str_N_hours_ago), distinction);
        }

        // The start of yesterday as an offset from now, ignoring seconds. At 10:30 the limit is 34
        // h 30 min, so a message from 22:15 yesterday shows as yesterday, 22:15.
        if (msPast < (24 + currentHour) * 60 * 60 * 1000 + currentMinute * 60 * 1000) {
            return String.format("%s, %02d:%02d", LPApplication.getInstance().getString(R.string.str_yesterday), chatHour, chatMinute);
        }

        // The same test moved 24 h further back, for the day before yesterday.
        if (msPast < (48 + currentHour) * 60 * 60 * 1000 + currentMinute * 60 * 1000) {
            return String.format("%s, %02d:%02d", LPApplication.getInstance().getString(R.string.str_before_yesterday), chatHour, chatMinute);
        }

        if (currentYear == chatYear) {
            // Day first, then month: 5 March at 14:07 shows as 05.03, 14:07.
            return String.format("%02d.%02d, %02d:%02d", chatMonthDay, chatMonth, chatHour, chatMinute);
        }

        return String.format("%02d.%02d.%d, %02d:%02d", chatMonthDay, chatMonth, chatYear, chatHour, chatMinute);
    }

    /**
     * The input must not be null; the caller in onCreate checks for that. Bytes come from the
     * platform default charset, and each byte becomes two lowercase hex digits, 32 in all. Returns
     * null only if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the package_name resource equals one of two fixed package names; those builds keep
     * the Russian locale.
     */
    public boolean isSpecialBuild() {
        return "ru.dom2.app".equals(getString(R.string.package_name)) || "ru.zendavex.rambler".equals(getString(R.string.package_name));
    }

    /**
     * Replaces the last match only; no match returns an unchanged copy. Example: ("a.b.c", ".",
     * "-") gives "a.b-c".
     */
    public static String replaceLast(String string, String toReplace, String replacement) {
        if (string == null) return null;
        int pos = string.lastIndexOf(toReplace);
        StringBuilder tempString = new StringBuilder(string);

        if (pos >= 0) {
            tempString.replace(pos, pos + toReplace.length(), replacement);
        }

        return tempString.toString();
    }

    /**
     * Replaces matches from the end backwards, one per pass, for at most 21 passes. The loop stops
     * when the next match is at index 0 or absent, so a match at the very start is kept. Example:
     * (",a,b", ",", ";") gives ",a;b".
     */
    public static String replaceLastRepeatedly(String string, String toReplace, String replacement) {
        if (string == null) return null;

        int pos = string.lastIndexOf(toReplace);
        StringBuilder tempString = new StringBuilder(string);
        // Caps the number of passes, so a replacement that contains toReplace cannot loop forever.
        int i = 20;

        while (true) {
            if (pos >= 0) {
                tempString.replace(pos, pos + toReplace.length(), replacement);
                string = tempString.toString();
            }
            pos = string.lastIndexOf(toReplace);
            tempString.delete(0, tempString.length());
            tempString = tempString.append(string);

            if (pos <= 0 || i <= 0) break;

            i--;
        }

        return tempString.toString();
    }

    public static boolean isInitialized() {
        return initDone;
    }

    /**
     * The first match wins; an absent key or a null list gives the empty string.
     */
    public static String getParam(ArrayList<NameValuePair> params, String key) {
        String value = "";
        if (params == null) return value;

        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals(key)) {
                return params.get(i).getValue();
            }
        }

        return value;
    }

    /**
     * Only an existing key is replaced: the last pair with that name is removed and the new pair
     * is appended at the end, so the order changes. An absent key adds nothing. Example: [a=1,
     * b=2] with a=3 becomes [b=2, a=3].
     */
    public static void setParam(ArrayList<NameValuePair> params, String key, String value) {
        if (params == null) return;

        int idx = -1;
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals(key)) {
                idx = i;
            }
        }

        if (idx >= 0) {
            params.remove(idx);
            params.add(new BasicNameValuePair(key, value));
        }
    }

    /**
     * Each frame is followed by a backslash and an n as two literal characters, so the text stays
     * on one line.
     */
    public static String stackTraceToString(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : e.getStackTrace()) {
            sb.append(el).append("\\n");
        }
        return sb.toString();
    }

    /**
     * Reads the current user's country first, so a current user is required even for distances of
     * 0 or below, which give null. Two country ids use miles; all others use meters below 1000 and
     * kilometres from there on.
     */
    public String formatDistance(long distanceM) {
        int countryId = LPApplication.getInstance().getApiClient().getCurrentUser().countryId;
        if (distanceM <= 0) return null;

        if (countryId == 616 || countryId == 5681) {
            double miles = metersToMiles(distanceM);
            if (miles < 1.0) {
                return String.format(LPApplication.getInstance().getString(R.string.str_distance_from_me_miles_2), (float) miles);
            } else {
                return String.format(LPApplication.getInstance().getString(R.string.str_distance_from_me_miles_3), (float) miles);
            }
        } else {
            if (distanceM < 1000) {
                return String.format(LPApplication.getInstance().getString(R.string.str_distance_from_me_1), distanceM);
            } else if (distanceM < 10000) {
                // Example: 2500 m is passed as 2.5 to the second format.
                return String.format(LPApplication.getInstance().getString(R.string.str_distance_from_me_2), distanceM / 1000.0F);
            } else {
                return String.format(LPApplication.getInstance().getString(R.string.str_distance_from_me_3), distanceM / 1000.0F);
            }
        }
    }

    /**
     * The origin in the params picks the prefix and msgType picks the suffix: origin likeslist
     * with type 1 gives sympathy_show_buy_sucess. An unknown origin leaves the prefix empty, as in
     * _buy_try, and a type outside 0 to 3 returns the prefix alone.
     */
    public static String getPaymentEventName(ArrayList<NameValuePair> values, int msgType) {
        String origin = getParam(values, "origin");
        String eventType = "";

        if ("organic".equals(origin)) {
            eventType = "myprofile_premium";
        } else if ("usermessages".equals(origin) || "usermessagesblocked".equals(origin)) {
            eventType = "message_block";
        } else if ("likeslist".equals(origin)) {
            eventType = "sympathy_show";
        } else if ("promotrial".equals(origin)) {
            eventType = "premium_promo";
        } else if ("promotrial".equals(origin)) {
            eventType = "premium_promo";
        } else if ("wallet".equals(origin)) {
            eventType = "myprofile_wallet";
        } else if ("organic_up".equals(origin)) {
            eventType = "upprofile";
        } else if ("prompt_up".equals(origin)) {
            eventType = "upprofile_promo";
        }

        String result = "";
        switch (msgType) {
            case 0:
                result = eventType + "_buy_try";
                break;
            case 1:
                result = eventType + "_buy_sucess";
                break;
            case 2:
                result = eventType + "_buy_failed";
                break;
            case 3:
                result = eventType + "_buy_refusal";
                break;
            default:
                result = eventType;
                break;
        }

        return result;
    }

    /**
     * Example: 1609 m gives about 1.0 mile.
     */
    public static double metersToMiles(double meters) {
        return meters * 0.000621371192;
    }

    /**
     * Form index for a last digit of 0 to 4; slot 5 is used for the digits 5 to 9.
     */
    private static int[] pluralIndexes = new int[]{2, 0, 1, 1, 1, 2};

    // Chooses one of three plural forms by the last digits of the count
    public static String pluralForm(int i, String[] s) {
        String result = "";
        try {
            // Examples: 1 and 21 give s[0], 3 gives s[1], and 5, 11 and 0 give s[2]. A short array
            // or a negative count falls into the catch and returns s[0], or the empty string when
            // s is empty.
            return s[( i % 100 > 4 && i % 100 < 20 ) ? 2 : pluralIndexes[( i % 10 < 5 ) ? i % 10 : 5]];
        } catch (Exception ignored) {
        }

        if (s.length > 0) {
            result = s[0];
        }

        return result;
    }

    /**
     * Copies the user id, the sex (m for 1, else f) and the age to Firebase, and the id to
     * AppsFlyer. Any failure, such as having no current user yet, is ignored.
     */
    public void updateAnalyticsUser() {
        try {
            User user = getInstance().getApiClient().getCurrentUser();
            firebaseAnalytics.setUserProperty("crc", String.valueOf(user.userId));
            firebaseAnalytics.setUserProperty("sex", user.sexId == 1 ? "m" : "f");
            firebaseAnalytics.setUserProperty("age", String.valueOf(user.age));
            firebaseAnalytics.setUserId(String.valueOf(user.userId));

            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(user.userId));
        } catch (Exception ignored) {}
    }

    /**
     * mutate keeps the tint from reaching other drawables loaded from the same resource. The
     * selector colours are multiplied onto the image.
     */
    public Drawable getTintedDrawable(int d) {
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(d)).mutate();
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector));
        return drawable;
    }

    /**
     * Size suffix of an image size key: "x" and the factor when it is above 1, as in sticker URLs.
     */
    public String getSizeSuffix(int retina) {
        // Example: 2 gives x2, while 1 or 0 gives the empty suffix.
        return retina > 1 ? "x" + retina : "";
    }

    /**
     * Portrait column count of the search grids; landscape adds columns to it.
     */
    public static int gridColumns = 3;

    /**
     * Most users the near-me strip of the older search screen keeps.
     */
    public static int maxNearUsers = 20;

    /**
     * Datings cards take 80% of the screen instead of 93% when set.
     */
    public static boolean useReducedCards = false;

    /**
     * Set when the own profile was edited here and not yet saved to the server.
     */
    private boolean profileChanged = false;

    public boolean isProfileChanged() {
        return profileChanged;
    }

    public void setProfileChanged(boolean changed) {
        profileChanged = changed;
    }

    /**
     * Opens the wallet top-up screen, as the wallet row of the profile does.
     */
    public void showDeposit() {
        // The origin wallet is the value that getPaymentEventName maps to myprofile_wallet.
        ru.zendavex.ui.WalletFragment walletFragment = new ru.zendavex.ui.WalletFragment();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("origin", "wallet"));
        walletFragment.setPaymentParams(0, "wallet", params);
        UserHomeActivity.showFragment(walletFragment, "ru.zendavex.ui.WalletFragment", false);
    }

    /**
     * Request code of the chat captcha screen (UserHomeActivity.openChatMessage).
     */
    public static final int CAPTCHA_CHAT_REQ = 1016;

    /**
     * Set once a registration has gone through.
     */
    public static boolean justRegistered = false;

    /**
     * The home screen checks Play services on create unless this is set.
     */
    public static boolean skipPlayServicesCheck = false;

    /**
     * When set, showFragment switches the toolbar's up arrow on for stacked screens and off for
     * root screens.
     */
    public static boolean updateHomeButton = true;

    /**
     * Time of the last profile save; UserHomeActivity.saveProfileIfNeeded waits 10 s after it.
     */
    public long lastProfileSaveTime;

    /**
     * A login or a registration went through: from now on the app counts as logged in (status 2,
     * as init sets it for a stored user).
     */
    public void onLoginSuccess() {
        setStatus(2);
    }

    /**
     * Status 2 and status 4 both count, so getStartIntent picks home also while a sync is due.
     */
    public boolean isLoggedIn() {
        return getStatus() >= 2;
    }

    /**
     * The screen to go on with: home when logged in, else the login screen.
     */
    public Intent getStartIntent() {
        return isLoggedIn() ? getHomeIntent() : getLoginIntent();
    }

    /**
     * Runs the task on the thread pool through executeThreadPool.
     */
    public void executeTask(ProgressTask<Void, Void, Void> task) {
        task.executeThreadPool();
    }

    /**
     * Starts the logout that the home screen prepared (its loadTask), once.
     */
    public static void logout(UserHomeActivity activity, int reason) {
        // Runs only while the task is still PENDING, so calls made after it has started do
        // nothing.
        if (activity != null && activity.loadTask != null && activity.loadTask.getStatus() == AsyncTask.Status.PENDING) {
            activity.loadTask.executeThreadPool();
        }
    }

    /**
     * Profile avatars are this fraction of the screen width in portrait (computeColumnWidth's
     * column count); landscape adds two.
     */
    public static int baseImageSize = 3;

    /** Play products for karma packs (1000, 500) and the angel-guardian subscription. */
    public static String[] karmaSkus = {"ru_android_karma_1000", "ru_android_karma_500"};
    public static String[] angelGuardianSkus = {"ru_android_angel_guardian"};
    public static int angelGuardianSkuIndex = 0;
    public static int angelGuardianPeriodDays = 30;

    /** Before the home screen switches its main section: the keyboard of the old one is closed. */
    public void onFragmentSwitch() {
        // Passes flags 0 to hideSoftInputFromWindow; nothing happens when there is no home
        // activity.
        if (homeActivity != null) {
            hideKeyboard(homeActivity, 0);
        }
    }

    /**
     * Sends the home_screen view, but only once the tracker exists.
     */
    public static void onHomeScreenShown() {
        trackScreen("home_screen");
    }
}
