/*
 * Talks to the app's HTTP API for the UI. Most methods turn their arguments into a list of
 * name-value pairs and pass it, with a path, to sendRequestFull, which adds a random api_token and
 * hands the call to a RequestManager built on first use. That manager gets callbacks from here
 * that log in again with stored credentials, renew the app token through requestAppAuth, and move
 * the user to offline, server-stub or exit screens. The logged-in user lives in currentUser:
 * getCurrentUser reads it from the local database, loadMyProfile refreshes it, and successful
 * calls patch it. Paid services run from makePaymentServiceRequest through payment-method popups
 * to confirmMapiPayment, and makePaymentConfirmation retries a failed store confirmation once a
 * minute.
 */
package ru.zendavex.backend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.Photo;
import ru.zendavex.data.ServiceInfo;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.StickerAttachment;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.blocks.FieldGroup;
import ru.zendavex.data.blocks.ProfileField;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.KarmaProfileFragment;
import ru.zendavex.ui.NoConnectionActivity;
import ru.zendavex.ui.StickerSetListFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.ui.WorksOnServerStub;
import ru.zendavex.utill.AnchoredPopup;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.DateFormats;
import ru.zendavex.utill.InternetStatus;
import ru.zendavex.utill.PremiumPaymentView;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.RequestManager;
import ru.zendavex.utill.SessionCookieManager;
import ru.zendavex.utill.WalletPaymentController;
import ru.zendavex.utill.billing.BillingHelper;
import ru.zendavex.utill.error.BillingResult;
import ru.zendavex.utill.error.Purchase;
import ru.zendavex.utill.error.SkuDetails;

/**
 * Each instance owns one RequestManager, one connection checker and one cached user. The
 * callbacks, and methods such as loadAlbums or deletePhoto, reach a client again through
 * LPApplication.getInstance().getApiClient(), so they act on whatever instance the application
 * hands out. A second ApiClient created beside it would not share the cached user with those
 * calls. The request methods return the finished ApiResponse, so they are run from ProgressTask
 * background work or plain threads, as the methods at the end of this class do.
 */
public class ApiClient {

    /**
     * Tag for this class's android.util.Log calls; the calls tagged TEST use their own literal
     * tag.
     */
    private static final String logTag = "a";
    /**
     * Shared monitor for addPushStatistics. Its background work reads the statistics queue from
     * SharedPreferences, appends one event and writes it back, and holding this lock for the whole
     * read-modify-write keeps two concurrent calls from reading the same old queue and losing one
     * event. It is public and static so any other code that edits the same queue can lock on the
     * same object.
     */
    public static Object storeLock = new Object();

    /**
     * Compared with currentUser.splitAvailablePaymentSystems in the payment popups. PAY_MODE_PHONE
     * hides the card option and PAY_MODE_CARD hides the Google Play option. PAY_MODE_GOOGLE is not
     * compared anywhere in this class.
     */
    public static int PAY_MODE_GOOGLE = 1, PAY_MODE_PHONE = 2, PAY_MODE_CARD = 3;
    /**
     * affiliateId and affiliateTrack are sent by registerNewUser when set. When affiliateId is
     * still null there, it is filled from the affiliate_id string resource and then stays set for
     * later registrations.
     */
    public static String affiliateId, affiliateTrack, paymentSource;

    /**
     * Source of the api_token value that sendRequestFull adds to every request sent through it.
     */
    private Random random = new Random();
    /**
     * Set while loadMyProfile is running, so that a second call made meanwhile returns at once
     * instead of starting a parallel profile download.
     */
    private AtomicBoolean profileLoading = new AtomicBoolean(false);
    /**
     * Cached logged-in user. getCurrentUser replaces it from the database unless its pending flag
     * is set, loadMyProfile fills it from the server, and SessionCache.clear drops it. Methods
     * such as saveMainProfile and saveSettings read it directly, so it must have been loaded
     * first.
     */
    public User currentUser;
    /**
     * Created together with the request manager inside getRequestManager and null before that.
     * checkConnection treats a null checker as offline.
     */
    private InternetStatus connectionChecker;
    /**
     * Built on first use by getRequestManager. uploadPhoto reads this field directly rather than
     * through the getter, so some request through getRequestManager must have run before a photo
     * upload.
     */
    private RequestManager requestManager;

    /**
     * Synchronized so that two threads making their first request do not each build a manager. The
     * callback object and the connection checker are created once, together, and every later call
     * returns the same manager.
     */
    public synchronized RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager(new RequestManager.Callback() {

                // Logs in again with the login and password kept in AppPreferences, one caller at
                // a time because the method is synchronized on the callback object. It returns
                // false when the new login succeeds. When the login fails it schedules recovery,
                // either restarting the home screen's load task or giving up through
                // onRetriesExhausted, and then returns true.
                @Override
                public synchronized boolean reauthenticate() {
                    Log.d(logTag, "about to call reAuth()");
                    // The four flags mean: not a payment, not a table account, not live, removed.
                    // So authorize posts to a-logon with origin "ra" and adds the iphone checksum
                    // of login and password.
                    ApiResponse apiResponse = LPApplication.getInstance().getApiClient().authorize(AppPreferences.getLastUserLogin(), AppPreferences.getLastUserLogin2(), false, false, false, true);
                    if (!apiResponse.success) {
                        // For codes 1 and 7 the stored credentials are wiped, so later calls to
                        // reauthenticate pass empty strings and authorize returns at once without
                        // a request.
                        if (apiResponse.code == 7
                                || apiResponse.code == 1) {
                            AppPreferences.setLastUserLogin("");
                            AppPreferences.setLastUserLogin2("");
                        }
                        // With a home activity, recovery runs on its UI thread. Without one there
                        // is nothing to restart, so the user is told to restart the app.
                        if (LPApplication.getInstance().getHomeActivity() != null) {
                            LPApplication.getInstance().getHomeActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // AsyncTask has three states, and an AsyncTask can be executed
                                    // only once. Starting it only when it is neither RUNNING nor
                                    // FINISHED means it is still PENDING, so the call cannot trip
                                    // the second-execution error or start a duplicate load.
                                    if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().loadTask != null &&
                                            (UserHomeActivity.getInstance().loadTask.getStatus() != AsyncTask.Status.RUNNING && UserHomeActivity.getInstance().loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
                                        UserHomeActivity.getInstance().loadTask.executeThreadPool();
                                    }
                                }
                            });
                        } else {
                            onRetriesExhausted();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                // Asks the server for a fresh app token through requestAppAuth and reports whether
                // that request succeeded.
                @Override
                public boolean refreshToken() {
                    Log.d(logTag, "about to call getAPIToken()");
                    return LPApplication.getInstance().getApiClient().requestAppAuth().success;
                }

                // Resets the manager's auth state, closes the home activity if there is one, and
                // opens NoConnectionActivity. The activity is started from the application
                // context, which Android accepts only with FLAG_ACTIVITY_NEW_TASK.
                @Override
                public void onOffline() {
                    Log.d(logTag, "about to call connectionGone()");
                    resetNetwork();
                    if (UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance().finish();
                    }
                    Intent intent = new Intent(LPApplication.getInstance(), NoConnectionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LPApplication.getInstance().startActivity(intent);
                }

                // Shows WorksOnServerStub once per outage. The application status -1 acts as a
                // latch: the first call sets it and launches the stub, and later calls see -1 and
                // do nothing. updateConstantDictionary also stops retrying while the status is -1.
                @Override
                public void onServerWorking() {
                    Log.d(logTag, "about to call worksOnServerStub()");
                    resetNetwork();
                    if (LPApplication.getInstance().getStatus() != -1) {
                        LPApplication.getInstance().setStatus(-1);
                        // активити запускаем из главного потока
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LPApplication.getInstance(), WorksOnServerStub.class);
                                // CLEAR_TASK together with NEW_TASK removes the app's existing
                                // activities, so the stub is the only screen left and Back cannot
                                // return to a screen that needs the server.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                LPApplication.getInstance().startActivity(intent);
                            }
                        });
                    }
                }

                // Shows a long toast that joins the internet-failure and please-restart messages,
                // then closes the app three seconds later. The delay leaves the toast visible
                // before the screen goes away.
                @Override
                public void onRetriesExhausted() {
                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.err_internet_failed) + " " + LPApplication.getInstance().getResources().getString(R.string.err_please_restart_app), Toast.LENGTH_LONG);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (LPApplication.getInstance().getHomeActivity() != null) {
                                LPApplication.getInstance().getHomeActivity().finish();
                            } else {
                                // With no home activity left to finish, the whole process is ended
                                // instead.
                                System.exit(0);
                            }
                        }
                    }, 3000);
                }

                // The message can arrive on a worker thread, so the toast is posted to the main
                // looper, where Android requires UI work to run.
                @Override
                public void onWarning(final String message) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LPApplication.getInstance().showToast(message, Toast.LENGTH_LONG);
                        }
                    });
                }
            });
            connectionChecker = new InternetStatus(LPApplication.getInstance());
        }
        return requestManager;
    }

    /**
     * Goes through getRequestManager, so calling this before any request first builds the manager
     * and then resets its fresh auth state.
     */
    public void resetNetwork() {
        getRequestManager().resetAuthState();
    }

    /**
     * Loading the user in the constructor can read the database and, when the app status is
     * positive and no user row exists, start a background loadMyProfile. Creating a client is
     * therefore not free of side effects.
     */
    public ApiClient() {
        getCurrentUser();
    }

    /**
     * Shortcut with error code 0, meaning no specific error message resource is passed.
     */
    public ApiResponse sendRequest(String requestUrl, ArrayList<NameValuePair> params,
                                   boolean isViewContact) {
        return sendRequestWithCode(requestUrl, params, 0, isViewContact);
    }

    /**
     * errorCode is a string resource id such as R.string.err_remind, passed on to the request
     * manager together with the request.
     */
    public ApiResponse sendRequestWithCode(String requestUrl, ArrayList<NameValuePair> params,
                                           int errorCode, boolean isViewContact) {
        return sendRequestFull(requestUrl, params, errorCode, isViewContact, "");
    }

    /**
     * Every request in this class except uploadPhoto funnels through here. Only logout and
     * importPhoneBook pass isViewContact as true. origin is "lo" for logout, "ra" for
     * requestAppAuth and for authorize when it is called with isRemoved, and empty everywhere
     * else.
     */
    public ApiResponse sendRequestFull(String requestUrl, ArrayList<NameValuePair> params,
                                       int errorCode, boolean isViewContact, String origin) {
        // The caller's own list is used, not a copy, so the api_token pair is appended to it. A
        // list passed to several requests, as makePaymentServiceRequest does, gains one api_token
        // per request.
        ArrayList<NameValuePair> fixedParams = params == null ? new ArrayList<NameValuePair>() : params;

        // A fresh signed 64-bit value each time, written in decimal and possibly negative.
        fixedParams.add(new BasicNameValuePair("api_token", String.valueOf(random.nextLong())));
        // The full URL is LPApplication.baseServerApiUrl followed by the path, so paths here start
        // without a slash and often end with "?" or "/?".
        return getRequestManager().requestWithErrorRes(
                LPApplication.baseServerApiUrl + requestUrl, fixedParams, 0,
                errorCode, isViewContact, origin);
    }

    /**
     * Отправить запрос на напоминание пароля
     *
     * @return ApiResponse
     */
    public ApiResponse requestPasswordReminder(String loginOrEmail) {
        // Failure is reported with the err_remind message resource.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", loginOrEmail));
        ApiResponse apiResponse = sendRequestWithCode("a-reminder/?", params, R.string.err_remind, false);

        return apiResponse;
    }

    /**
     * Отправить отзыв
     *
     * @param rating  - рейтинг
     * @param comment - комментарий пользователя
     * @return ApiResponse
     */
    public ApiResponse sendReview(int rating, String comment) {
        // Sends the review with the err_remind message resource, the same resource that
        // requestPasswordReminder uses.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("rating", String.valueOf(rating)));
        params.add(new BasicNameValuePair("comment", comment));

        ApiResponse apiResponse = sendRequestWithCode("a-review?", params, R.string.err_remind, false);
        return apiResponse;
    }

    /**
     * Авторизация пользователя
     *
     * @return ApiResponse
     */
    public ApiResponse logIn(String phone, String sms_code) {
        // The phone number goes under "login" and the SMS code under "code", posted to a-logon.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", phone));
        params.add(new BasicNameValuePair("code", sms_code));

        ApiResponse apiResponse = sendRequest("a-logon?", params, false);
        return apiResponse;
    }

    /**
     * Задаем новый пароль
     *
     * @param newPassword - новый пароль
     * @return ApiResponse
     */
    public ApiResponse changePassword(String newPassword, String sms_code) {
        // passnew1 and passnew2 carry the same value, so the server-side repeat check always
        // matches. The iphone value depends only on the current user's login, so currentUser must
        // already be loaded.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("passnew1", newPassword));
        params.add(new BasicNameValuePair("passnew2", newPassword));

        // CRC32.getValue returns an unsigned 32-bit number in a long, from 0 to 4294967295, so the
        // decimal string never has a minus sign.
        CRC32 crc = new CRC32();
        crc.update((getCurrentUser().login + ".reg-mediaphone").getBytes());
        params.add(new BasicNameValuePair("iphone", String.valueOf(crc.getValue())));

        ApiResponse apiResponse = sendRequest("a-editpass/?", params, false);
        return apiResponse;
    }

    /**
     * Получить данные для регистрации пользователя
     */
    public ApiResponse requestRegistrationInfo() {
        // info=1 sent to a-register asks for registration data, not a new account; registerNewUser
        // posts to the same path without it.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("info", "1"));
        ApiResponse apiResponse = sendRequest("a-register?", params, false);
        return apiResponse;
    }

    /**
     * nType selects which kind of likes the server lists, and nRefId is sent as "num" to point at
     * the item they belong to.
     */
    public ApiResponse requestLikes(String userLogin, int nType, int nRefId) {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", userLogin));
        params.add(new BasicNameValuePair("likes", String.valueOf(nType))); // тип для просмотра оценок.
        params.add(new BasicNameValuePair("num", String.valueOf(nRefId)));

        ApiResponse apiResponse = sendRequest("a-likes?", params, false);
        return apiResponse;
    }

    /**
     * Установить невидимый статус пользователю
     *
     * @param enable - Включить (true) или отключить (false) режим
     * @return ApiResponse
     */
    public ApiResponse setInvisible(boolean enable) {
        // The boolean goes on the wire as "1" or "0".
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        int value = (enable ? 1 : 0);
        params.add(new BasicNameValuePair("enable", String.valueOf(value)));

        ApiResponse apiResponse = sendRequest("a-invisible?", params, false);
        return apiResponse;
    }

    /**
     * отправка жалобы на пользователя
     *
     * @param reason - причина жалобы
     */
    public ApiResponse sendComplaint(String login, int reason, String comment) {
        // The comment is sent only if it holds something besides whitespace, and then it is sent
        // untrimmed. A comment of "  " is left out, while " spam " goes as " spam ".
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("co", String.valueOf(reason)));
        if (comment != null && comment.trim().length() > 0) {
            params.add(new BasicNameValuePair("comm", comment));
        }
        ApiResponse apiResponse = sendRequest("a-comp?", params, false);

        return apiResponse;
    }

    /**
     * The value comes first and the name second. sendMapiParam("5", "x") sends x=5 to a-mapi/.
     */
    public ApiResponse sendMapiParam(String paramValue, String paramName) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(paramName, paramValue));

        ApiResponse apiResponse = sendRequest("a-mapi/?", params, false);
        return apiResponse;
    }

    /**
     * A null list is replaced by a new one. Otherwise the caller's list is changed in place, so
     * the service entry stays in it for the later confirmMapiPayment call that
     * makePaymentServiceRequest makes with the same list.
     */
    public ApiResponse makeServicePayment(String service, ArrayList<NameValuePair> params) {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }

        // Keeps a single service entry: an existing one is overwritten and a missing one, judged
        // by an empty lookup result, is appended.
        if (LPApplication.getParam(params, "service").isEmpty()) {
            params.add(new BasicNameValuePair("service", service));
        } else {
            LPApplication.setParam(params, "service", service);
        }
        ApiResponse apiResponse = sendRequestWithCode("a-mapi_payment?", params, R.string.err_remind, false);

        return apiResponse;
    }


    /**
     * Optional fields are added only when they hold text. psr carries the payment-source value
     * that setNotify stored for the "paysource" notification.
     */
    public ApiResponse payWithMicropay(String phoneNumber, String itemPrice, String service, String platordTrack) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phoneNumber));
        params.add(new BasicNameValuePair("amount", itemPrice));
        if (service != null && !service.isEmpty()) {
            if (LPApplication.getParam(params, "service").isEmpty()) {
                params.add(new BasicNameValuePair("service", service));
            } else {
                LPApplication.setParam(params, "service", service);
            }
        }
        if (platordTrack != null && !platordTrack.isEmpty()) {
            params.add(new BasicNameValuePair("track", platordTrack));
        }
        String lastNotifyType = AppPreferences.getLastNotifyType();
        if (lastNotifyType != null && !lastNotifyType.isEmpty()) {
            params.add(new BasicNameValuePair("psr", lastNotifyType));
        }

        ApiResponse response = sendRequestWithCode("a-payment/paysys-micropay?", params,
                R.string.err_market_error, false);

        return response;
    }

    /**
     * isPhone decides the last flag: userec=1 for the phone path, only_bill=1 otherwise. The
     * server's answer is logged from apiResponse.url because the body text is kept in that field.
     */
    public ApiResponse payWithOplata(String itemPrice, String service, String platordTrack, boolean isPhone) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("amount", itemPrice));
        if (service != null && !service.isEmpty()) {
            if (LPApplication.getParam(params, "service").isEmpty()) {
                params.add(new BasicNameValuePair("service", service));
            } else {
                LPApplication.setParam(params, "service", service);
            }
        }
        String lastNotifyType = AppPreferences.getLastNotifyType();
        if (lastNotifyType != null && !lastNotifyType.isEmpty()) {
            params.add(new BasicNameValuePair("psr", lastNotifyType));
        }

        if (platordTrack != null && !platordTrack.isEmpty()) {
            params.add(new BasicNameValuePair("track", platordTrack));
        }
        if(isPhone) {
            params.add(new BasicNameValuePair("userec", "1"));
        } else {
            params.add(new BasicNameValuePair("only_bill", "1"));
        }
        Log.v("TEST", "PURCHASE params:" +params);

        ApiResponse response = sendRequestWithCode("a-payment/paysys-oplatacom?", params,
                R.string.err_market_error, false);
        Log.v("TEST", "PURCHASE response:" +response.url);

        return response;
    }

    /**
     * type is fixed at 0, and offset and limit page through the catalog.
     */
    public ApiResponse requestGiftCatalog(String login, int offset, int limit) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("type", String.valueOf(0)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        ApiResponse apiResponse = sendRequest("a-giftcat?", params, false);

        return apiResponse;
    }

    /**
     * Store purchases pass a productId, which is sent as "product", and the "elite" service also
     * attaches psr. Without a productId the service name is sent instead, except for "gift", which
     * then relies on a service entry already in params. approve=1 is added every time, and token
     * only when a transaction id is given.
     */
    public ApiResponse confirmMapiPayment(String service, String productId, String transactionId,
                                          ArrayList<NameValuePair> params) {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }

        if (productId != null) {
            params.add(new BasicNameValuePair("product", productId));
            if ("elite".equals(service)) {
                String lastNotifyType = AppPreferences.getLastNotifyType();
                if (lastNotifyType != null && !lastNotifyType.isEmpty()) {
                    params.add(new BasicNameValuePair("psr", lastNotifyType));
                }
            }
        } else if (!"gift".equals(service)) {
            params.add(new BasicNameValuePair("service", service));
        }

	    if (transactionId != null) {
		    params.add(new BasicNameValuePair("token", transactionId));
	    }

        // Marks the request as a confirmation. makeServicePayment posts to the same a-mapi_payment
        // path without it.
        params.add(new BasicNameValuePair("approve", "1"));

        Log.v("TEST", "PURCHASE params:" +params);

        ApiResponse apiResponse = sendRequestWithCode("a-mapi_payment?", params,
                R.string.err_market_error, false);

        Log.v("TEST", "PURCHASE response:" +apiResponse.url);

        return apiResponse;
    }

    /**
     * The same endpoint as sendLiveSms without a pin, which asks the server to send the code.
     */
    public ApiResponse requestSmsCode(String phoneNumber) {

        return sendLiveSms(phoneNumber, null);
    }

    /**
     * Normalizes the number before sending: a leading "+" is removed, then a leading 8 becomes 7.
     * "+8 912…" and "8 912…" both end up as "7 912…". phoneNumber must not be null.
     */
    public ApiResponse sendLiveSms(String phoneNumber, String sms_code) {

        if(phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(1);
        }

        if(phoneNumber.startsWith("8")) {
            // replaceFirst takes a regex, but "8" matches only the digit, and the startsWith check
            // makes the first match the leading one.
            phoneNumber = phoneNumber.replaceFirst("8", "7");
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phoneNumber));

        if(sms_code !=null) {
            params.add(new BasicNameValuePair("pin", sms_code));
        }

        ApiResponse apiResponse = sendRequest("a-live_sms?", params, false);

        // Codes 0 and 4 both mark the cached user as live. The flag is set in memory only; nothing
        // here saves it to the database.
        if(apiResponse.code == 0 || apiResponse.code == 4) {
            getCurrentUser().isLiveUser = true;
        }

        return apiResponse;
    }


    /**
     * разлогиниться
     */
    public ApiResponse logout() {
        // The fbToken kept by the home activity is sent when it is not empty.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().fbToken != null && UserHomeActivity.getInstance().fbToken.length() > 0) {
            params.add(new BasicNameValuePair("token", UserHomeActivity.getInstance().fbToken));
        }
        ApiResponse apiResponse = sendRequestFull("a-logout/", params, 0, true, "lo");
        // Cookies are cleared whatever the server answered, so the local session ends even if the
        // logout request failed.
        SessionCookieManager.getInstance().clearCookies();

        return apiResponse;
    }


    /**
     * The coordinates go into the path, not into parameters. x=55, y=37 gives
     * "a-mappos/x-55/y-37". An analytics event is recorded before each update.
     */
    public ApiResponse updateLocation(long x, long y) {

        Log.d(logTag, "about to update location on server to x " + x + ", y " + y);
        LPApplication.trackEvent("event", "application", "location", null);
        return sendRequest(String.format("a-mappos/x-%d/y-%d", x, y), null, false);
    }


    /**
     * Downloads a-myprofile and merges it into currentUser, creating a blank user first if there
     * is none, then saves albums and blocks locally. A call made while another load is running
     * returns code 0 at once without loading anything. A parse or save error is reported to Flurry
     * and returned as code -1 with the unknown-error message.
     */
    public ApiResponse loadMyProfile() {
        if (currentUser == null) {
            currentUser = new User("");
        }
        ApiResponse apiResponse = new ApiResponse(0, "", "");
        // compareAndSet switches the flag from false to true in one atomic step, so exactly one of
        // two racing callers gets past this point.
        if (!profileLoading.compareAndSet(false, true)) //этот блок нужен для исключения одновременного запуска loadMyProfile дважды
        {
            return apiResponse;
        } else {
            profileLoading.set(true);
        }

        apiResponse = sendRequest("a-myprofile", null, false);

        if (apiResponse.success) {
            try {
                // The response body text is carried in apiResponse.url, and this class parses that
                // field wherever it needs the raw JSON.
                JSONObject jmyprofile = new JSONObject(apiResponse.url);
                // The response is replaced by the user's own update result, so an error found
                // while reading fields is what the caller sees.
                apiResponse = currentUser.updateFromJson(jmyprofile);

                currentUser.saveAlbumsAndBlocks();

            } catch (Exception e) {
                Log.e(logTag, "", e);

                // flurry collect bug data
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("error", e.toString());
                    params.put("response", apiResponse.url);
                    params.put("logoutTask", UserHomeActivity.getInstance() != null
                            ? String.valueOf(UserHomeActivity.getInstance().loadTask.getStatus()) : null);
                    params.put("trace", LPApplication.stackTraceToString(e));
                    FlurryAgent.logEvent("initUser 2", params);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The flag is cleared on the error path as well as after a normal finish, so a
                // failed load does not block later ones.
                profileLoading.set(false);
                return new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_unknown), apiResponse.url);
            }
        }
        profileLoading.set(false);
        return apiResponse;
    }

    /**
     * No parameters besides the api_token that sendRequestFull adds.
     */
    public ApiResponse requestMapiInit() {
        return sendRequest("a-mapi_init", null, false);
    }

    /**
     * The text is HTML-encoded before sending. Captcha fields go only when a captcha service id is
     * present, and attachments are numbered from 1. adSupported adds an iphone checksum of the
     * message text.
     */
    public ApiResponse sendChatMessage(String companionLogin, ChatMessage message, String captchaServId, String captchaCode) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("snd", companionLogin));

        // TextUtils.htmlEncode turns &, <, >, " and ' into entities, so "a<b" travels as "a&lt;b".
        params.add(new BasicNameValuePair("msg", TextUtils.htmlEncode(message.text)));

        // Only positive message ids are sent; 0 or less leaves mid out.
        if (message.mid > 0) {
            params.add(new BasicNameValuePair("mid", String.valueOf(message.mid)));
        }
        if (captchaServId != null && !captchaServId.isEmpty()) {
            params.add(new BasicNameValuePair("cappic", captchaCode));
            params.add(new BasicNameValuePair("capserv", captchaServId));
        }

        // One counter numbers both kinds in list order, so an image, then a sticker, then an image
        // become image1, stick2, image3. Attachments of other types are skipped and take no
        // number.
        int i = 1;
        if (message.attachments != null && message.attachments.size() > 0) {
            for (Attachment attachment : message.attachments) {
                if (attachment instanceof ImageAttachment) {
                    params.add(new BasicNameValuePair("image" + i, String.valueOf(((ImageAttachment) attachment).getSize())));
                    i++;
                } else if (attachment instanceof StickerAttachment) {
                    params.add(new BasicNameValuePair("stick" + i, String.valueOf(((StickerAttachment) attachment).getStickerId())));
                    i++;
                }
            }
        }

        if (message.adSupported) {
            CRC32 crc = new CRC32();
            crc.update((message.text + ".reg-mediaphone").getBytes());
            params.add(new BasicNameValuePair("iphone", String.valueOf(crc.getValue())));
        }

        // Plain chat messages go to the same a-mapi/ path as sendMapiParam and the gift and user
        // lookups; the parameter names tell the requests apart.
        ApiResponse apiResponse = sendRequest("a-mapi/?", params, false);
        return apiResponse;
    }

    /**
     * The id is sent as "srd" to a-mapi/.
     */
    public ApiResponse requestStatusDetails(String statusDetailsId) {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("srd", statusDetailsId));

        ApiResponse apiResponse = sendRequest("a-mapi/?", params, false);
        return apiResponse;
    }

    /**
     * Pages one user's gift history with offset and limit, with the login under "gmh".
     */
    public ApiResponse requestGiftHistory(String login, int offset, int maxCount) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gmh", login));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(maxCount)));
        ApiResponse response = sendRequest("a-mapi/?", params, false);

        return response;
    }

    /**
     * Same paging as requestGiftHistory, keyed by the collection number under "gcl".
     */
    public ApiResponse requestGiftCollection(int gcl, int offset, int maxCount) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gcl", String.valueOf(gcl)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(maxCount)));
        ApiResponse response = sendRequest("a-mapi/?", params, false);

        return response;
    }

    /**
     * OtherUser data for a login, read by getOtherUser from a "user" array in the answer.
     */
    public ApiResponse requestUserInfo(String login) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gui", login));
        ApiResponse response = sendRequest("a-mapi/?", params, false);
        return response;
    }

    /**
     * No parameters besides the api_token added by sendRequestFull.
     */
    public ApiResponse requestSwGallery() {

        ApiResponse apiResponse = sendRequest("a-swgallery", null, false);
        return apiResponse;
    }

    /**
     * A fixed quick search on the first page. Only the age range, wanted gender and online flag
     * vary; the current user's sex goes as "pol", location filters are 0, and a photo is required.
     * getCurrentUser must return a user here.
     */
    public ApiResponse searchUsers(int hisFrom, int hisTo, int hisGender, boolean online) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("p", "0")); // текущая страница результатов

        params.add(new BasicNameValuePair("gmap", "1"));
        params.add(new BasicNameValuePair("bage", String.valueOf(hisFrom))); // мин. возраст
        params.add(new BasicNameValuePair("tage", String.valueOf(hisTo))); // макс. возраст

        params.add(new BasicNameValuePair("spol", String.valueOf(hisGender))); // Пол кого ищем
        params.add(new BasicNameValuePair("pol", String.valueOf(getCurrentUser().sexId))); // мой пол

        params.add(new BasicNameValuePair("online", online ? "1" : "0")); // Пытаться выполнить поиск онлайн

        params.add(new BasicNameValuePair("country", "0"));
        params.add(new BasicNameValuePair("region", "0"));
        params.add(new BasicNameValuePair("city", "0"));

        params.add(new BasicNameValuePair("foto", "1")); // С фотографией?
        params.add(new BasicNameValuePair("newface", "0")); // Только новички?
        params.add(new BasicNameValuePair("elite", "0")); // только ЭЛИТА?

        ApiResponse apiResponse = sendRequest("a-search?", params, false);
        return apiResponse;
    }

    /**
     * Lets the caller supply the full filter list to the same endpoint that searchUsers uses.
     */
    public ApiResponse searchUsersWithParams(ArrayList<NameValuePair> params) {
        ApiResponse apiResponse = sendRequest("a-search?", params, false);
        return apiResponse;
    }

    /**
     * page is sent as "p", the same name that searchUsers uses for its page.
     */
    public ApiResponse requestLookFeed(int time, int page) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("time", String.valueOf(time)));
        params.add(new BasicNameValuePair("p", String.valueOf(page))); //номер страницы

        ApiResponse apiResponse = sendRequest("a-look?", params, false);
        return apiResponse;
    }

    /**
     * type and name are passed through to a-geo unchanged.
     */
    public ApiResponse requestGeo(int type, String title) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("name", title));

        ApiResponse apiResponse = sendRequest("a-geo?", params, false);
        return apiResponse;
    }

    /**
     * The local status changes only after the server accepts it. A rejection returns code -1 with
     * the server's message, and an exception returns -1 with a null message.
     */
    public ApiResponse setStatus(String newStatus) {

        String errStr = null;

        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("status", newStatus));
            ApiResponse apiResponse = sendRequest("a-status?", params, false);

            if (apiResponse.success) {
                getCurrentUser().setStatus(newStatus);
                return apiResponse;
            } else {
                errStr = apiResponse.message.toString();
            }

        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
        //вывод ошибок
        return new ApiResponse(-1, errStr, null);
    }


    /**
     * The iphone value is the same login-based checksum that changePassword sends, so currentUser
     * must be loaded.
     */
    public ApiResponse requestAccountDeletion() {

        CRC32 crc = new CRC32();
        crc.update((getCurrentUser().login + ".reg-mediaphone").getBytes());
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("iphone", String.valueOf(crc.getValue())));

        ApiResponse apiResponse = sendRequest("a-accdelreq?", params, false);
        return apiResponse;
    }

    /**
     * Авторизация пользователя
     *
     * @return ApiResponse
     */
    public ApiResponse authorize(String login, String password, boolean isPayment, boolean isTableAccount, boolean isLive, boolean isRemoved) {
        // Empty login or password returns a default response without any request. A null login or
        // password throws here instead.
        if (login.length() == 0 || password.length() == 0) {
            return new ApiResponse();
        }

        // Starts as code -1, so an exception before the request returns leaves that code in the
        // final internet-failure response.
        ApiResponse apiResponse = new ApiResponse(-1, null, null);
        JSONObject jcookie = null;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("password", password));

        // qip=1 marks the table-account variant of the login.
        if (isTableAccount) {
            params.add(new BasicNameValuePair("qip", "1"));
        }

        // Live logins go to a-mountprof without a checksum. Normal logins send the CRC32 of
        // "login.password" plus a fixed suffix, which changes with any change to either field.
        if (!isLive) {
            CRC32 crc = new CRC32();
            crc.update((login + "." + password + ".reg-mediaphone").getBytes());
            params.add(new BasicNameValuePair("iphone", String.valueOf(crc.getValue())));
        }

        try {
            // A payment re-login makes no request and takes the success branch with code 0.
            if (isPayment) {
                apiResponse = new ApiResponse(0, null, "skipping authorization");
            } else {
                // The device id hash is attached only when the application has computed one.
                if (LPApplication.androidIdHash != null) {
                    params.add(new BasicNameValuePair("device_id", LPApplication.androidIdHash));
                }
                if(isLive) {
                    apiResponse = sendRequestWithCode("a-mountprof?", params, R.string.err_internet_failed, false);
                } else {
                    apiResponse = sendRequestFull("a-logon?", params, R.string.err_internet_failed, false, isRemoved ? "ra" : "");
                }

                // Code 100 is answered with the connection-gone message before the body is read as
                // JSON.
                if (apiResponse.code == 100) {
                    return new ApiResponse(apiResponse.code, LPApplication.getInstance().getString(R.string.err_connection_gone), apiResponse.url);
                } else {
                    // A body that is not JSON throws here and ends in the internet-failure
                    // response.
                    jcookie = new JSONObject(apiResponse.url);
                }
            }

            // Code 0 loads the profile and checks location, code 1 builds a login-attempts
            // message, and any other code falls through to return the server's own message.
            switch (apiResponse.code) {
                case 0:
                    // Runs synchronously, so currentUser is filled before the isStar check below.
                    loadMyProfile();
                    if (!currentUser.isStar)
                        AppPreferences.setSendLocationPermitted(true); // разрешем отправлять координаты (только для обычного пользователя)

                    try {
                        if (AppPreferences.isSendLocationPermitted())          // если разрешено
                            LPApplication.getInstance().getLocationTracker().loadData();          // одноразовый запрос проверки координат на сервере
                    } catch (Exception e) {
                        Log.e(logTag, "", e);
                    }

                    break;
                case 1:
                    // With msg "Wrong password", attempt 2 and max_fail 5 the message becomes
                    // "Wrong password 2 from 5". With no max_fail the fixed bad-login text is used
                    // instead.
                    int attempts = jcookie.optInt("attempt");
                    int maxFails = jcookie.optInt("max_fail");

                    HashMap<String, String> params2 = new HashMap<String, String>();
                    if (apiResponse.message != null && maxFails > 0) {
                        return new ApiResponse(apiResponse.code, String.format("%s %d from %d", apiResponse.message, attempts, maxFails), apiResponse.url);
                    } else {
                        return new ApiResponse(apiResponse.code, LPApplication.getInstance().getString(R.string.err_bad_login), apiResponse.url);
                    }
                default://сервер выдал ошибку. попробуем ее вывести.
                    break;
            }
            // Reached for code 0 and for unlisted codes. A response without a message ends in the
            // internet-failure text below, keeping the server's code.
            if (apiResponse.message != null) {
                return new ApiResponse(apiResponse.code, apiResponse.message, apiResponse.url);
            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }

        return new ApiResponse(apiResponse.code, LPApplication.getInstance().getString(R.string.err_internet_failed), apiResponse.url);
    }

    /**
     * Synchronized so that concurrent first calls do not each query the database and start a
     * profile load. Once a database row has been loaded its pending flag is set, and later calls
     * return the cache without a query. The result can be null when there is no row and the app
     * status is 0 or less.
     */
    public synchronized User getCurrentUser() {
        if (currentUser == null || !currentUser.pending) {
            // Takes the newest stored user, the one with the highest _id.
            User dbUser = new Select().from(User.class).orderBy("_id DESC").executeSingle();
            Log.v("TEST", "getUser:" + ((currentUser != null) ? currentUser.getId() : " not in DB"));
            if (dbUser != null) {
                currentUser = dbUser;
                currentUser.loadAlbumsAndBlocks();
                currentUser.pending = true;
            } else {
                // Without a stored user and with a positive app status, a blank user is returned
                // at once while loadMyProfile fills it in the background, with no progress dialog.
                // The blank user's pending flag is not set here, so the next call looks in the
                // database again.
                if (LPApplication.getInstance().getStatus() > 0) {
                    currentUser = new User("");
                    new ProgressTask<Void, Void, ApiResponse>(LPApplication.getInstance()) {
                        @Override
                        protected void onPreExecute() {
                            showDialog = false;
                            super.onPreExecute();
                        }

                        @Override
                        protected ApiResponse doInBackground(Void... params) {
                            return loadMyProfile();
                        }
                    }.executeThreadPool();
                }
            }
            Log.v("TEST", "mUser:" + currentUser);
        }

        return currentUser;
    }

    /**
     * Every exception, network or otherwise, becomes code -1 with the internet-failure message. A
     * birthday that does not parse returns -2 before anything is sent.
     */
    public ApiResponse saveMainProfile() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", currentUser.name));
            params.add(new BasicNameValuePair("nick", currentUser.nick));

            params.add(new BasicNameValuePair("pol", String.valueOf(currentUser.sexId)));
            params.add(new BasicNameValuePair("orient", String.valueOf(currentUser.orientId)));

            params.add(new BasicNameValuePair("country", String.valueOf(currentUser.countryId)));
            params.add(new BasicNameValuePair("region", String.valueOf(currentUser.regionId)));
            params.add(new BasicNameValuePair("city", String.valueOf(currentUser.cityId)));

            // currentUser.birth is parsed with DateFormats.dotDateFormat, so it must be stored in
            // that format.
            Date birthday = DateFormats.parseDate(currentUser.birth, DateFormats.dotDateFormat);
            if (birthday == null) {
                return new ApiResponse(-2, LPApplication.getInstance().getString(R.string.err_birthday_incorrect), "editMainBlock. birthday == null");
            }

            // The deprecated Date getters count months from 0 and years from 1900. A date of 5
            // March 1990 has getDate 5, getMonth 2 and getYear 90, and is sent as bday 5, bmonth
            // 3, byear 1990.
            params.add(new BasicNameValuePair("bday", String.valueOf(birthday.getDate())));
            params.add(new BasicNameValuePair("bmonth", String.valueOf(birthday.getMonth() + 1)));
            params.add(new BasicNameValuePair("byear", String.valueOf(birthday.getYear() + 1900)));

            String requestUrl = "a-edit/" + "prof-" + "main" + "?";

            ApiResponse apiResponse = sendRequest(requestUrl, params, false);

            return apiResponse;
        } catch (Exception e) {
            Log.e(logTag, "", e);

            return new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
        }
    }

    /**
     * Сохранить на сервере параметры блока пользователя (главная страница)
     */
    public ApiResponse saveProfileBlock(UserBlock block) {
        // The block's field layout is looked up by name in BlockRepository's cache. A name that is
        // not in the cache leaves fieldGroup null and ends in the catch with code -1.
        try {
            FieldGroup fieldGroup = (FieldGroup) BlockRepository.getBlocksCache().get(block.name);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("a-edit/");
            urlBuilder.append("prof-");
            urlBuilder.append(block.name);
            urlBuilder.append("?");

            boolean firstItem = true;
            // Fields go out in the order the field map yields its values.
            List<ProfileField> fields = new ArrayList<>(fieldGroup.getFields().values());
            for (ProfileField field : fields) {
                if (!firstItem) {
                    urlBuilder.append("&");
                }
                UserBlockAttr attr = block.getAttr(field.title);
                urlBuilder.append(field.title);
                urlBuilder.append("=");
                // Values are placed into the URL exactly as formatForQuery returns them; this
                // method does no URL encoding. A block "about" with fields a and b gives
                // "a-edit/prof-about?a=…&b=…".
                urlBuilder.append(field.formatForQuery(currentUser, attr));
                firstItem = false;
            }

            // Passing null lets sendRequestFull make a new list, so the api_token travels as a
            // separate parameter next to the hand-built query.
            ApiResponse apiResponse = sendRequest(urlBuilder.toString(), null, false);
            // The local copy of the block changes only after the server accepts it.
            if (apiResponse.success) {
                currentUser.getBlocks().put(block.name, block);
            }

            return apiResponse;
        } catch (Exception e) {
            e.printStackTrace();

            return new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
        }
    }

    /**
     * Сохранить на сервере параметры блока пользователя (настройки)
     */
    public ApiResponse saveSettings() {
        // Push times are counted in seconds from midnight. They are first brought back into the
        // day, and the corrected values are written into currentUser too.
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            //сохраняем время начала и конца приема Push оповещений
            if (currentUser.pushReceiveStartTime < 0) {
                // One shift of 86400 seconds per bound: -3600 becomes 82800 (23:00) and 90000
                // becomes 3600. A value more than one day out is moved only once, and exactly
                // 86400 is left as it is.
                currentUser.pushReceiveStartTime = currentUser.pushReceiveStartTime + 60 * 60 * 24;
            }
            if (currentUser.pushReceiveEndTime < 0) {
                currentUser.pushReceiveEndTime = currentUser.pushReceiveEndTime + 60 * 60 * 24;
            }
            if (currentUser.pushReceiveStartTime > 60 * 60 * 24) {
                currentUser.pushReceiveStartTime = currentUser.pushReceiveStartTime - 60 * 60 * 24;
            }
            if (currentUser.pushReceiveEndTime > 60 * 60 * 24) {
                currentUser.pushReceiveEndTime = currentUser.pushReceiveEndTime - 60 * 60 * 24;
            }

            params.add(new BasicNameValuePair("keeponline", String.valueOf(currentUser.keepOnlineInHours)));
            params.add(new BasicNameValuePair("pushbegin", String.valueOf(currentUser.pushReceiveStartTime)));
            params.add(new BasicNameValuePair("pushend", String.valueOf(currentUser.pushReceiveEndTime)));


            // The notification flags are written into the URL by buildNotifyParams, and the other
            // settings travel in params. Each group ends with "&", so the groups join without
            // extra separators.
            String requestUrl = "a-edit/" + "prof-" + "settings" + "?"
                    + buildNotifyParams("pushnotify", currentUser.pushNotifyFlags, 7)
                    + buildNotifyParams("pushsound", currentUser.pushSoundFlags, 7)
                    + buildNotifyParams("emailnotify", currentUser.emailNotifyFlags, 5)
                    + buildNotifyParams("emailscribe", currentUser.emailSubscribeFlags, 2);

            ApiResponse apiResponse = sendRequest(requestUrl, params, false);

            return apiResponse;
        } catch (Exception e) {
            Log.e(logTag, "", e);

            return new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
        }
    }

    /**
     * отправка данных подтверждения просмотра пользователя промо-кампании
     */
    public ApiResponse requestCampaignView(int type, int promo_id) {
        // The campaign id is the only value sent; it goes to a-edit/prof-view.
        try {
            String requestUrl = "a-edit/" + "prof-" + "view" + "?";

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("campaign", String.valueOf(promo_id)));
            ApiResponse apiResponse = sendRequest(requestUrl, params, false);

            return apiResponse;
        } catch (Exception e) {
            Log.e(logTag, "", e);

            return new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
        }
    }

    /**
     * Turns the low count bits of flags into query pairs, naming bit i as prefix plus (i+1). Flags
     * 5 (binary 101) with prefix "pushnotify" give "pushnotify=on&pushnotify1=on&pushnotify3=on&".
     * The prefix pair is always present, so flags 0 still give "pushnotify=on&", and bits at or
     * above count are ignored.
     */
    public String buildNotifyParams(String namePrefix, int flags, int count) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(namePrefix + "=on");
        for (int i = 0; i < count; ++i) {
            if ((flags & (1 << i)) != 0) { // номера флагов в именах параметров начинаются с 1
                sb.append("&");
                sb.append(namePrefix);
                sb.append(i + 1);
                sb.append("=on");
            }
        }

        // The trailing "&" lets the next group or query text follow directly.
        sb.append("&");
        return sb.toString();
    }

    /**
     * Загрузка главного блока профиля по заданному логину
     *
     * @param user Профиль пользователя, загрузка параметров которого осуществляется
     */
    public ApiResponse loadOtherUserProfile(OtherUser user) {
        // A null user returns code -1 with the internet-failure text and a note in the url field,
        // without a request.
        if (user == null) {
            return new ApiResponse(-1,
                    LPApplication.getInstance().getString(R.string.err_internet_failed),
                    "loadOtherUserProfile. user == null");
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", user.login));

        try {
            // On success the parsed body in apiResponse.json is merged into the given user object,
            // which the caller keeps.
            ApiResponse apiResponse = sendRequest("a-page?", params, false);
            if (apiResponse.success) {
                user.updateFromJson(apiResponse.json);
            }

            return apiResponse;
        } catch (Exception e) {
            Log.e(logTag, "", e);

            return new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
        }
    }

    /**
     * Попытка зарегистрировать пользователя
     *
     * @return ApiResponse
     */
    public ApiResponse registerNewUser(String login, String password, String userName,
                                       String birthday, String sex, String hisSex, Country country, Region region,
                                       City city, boolean agreement, String purpose, double lon, double lat,
                                       String capServId, String capPic) {
        // Login, password and captcha are optional; name, sex, wanted sex, purpose and birthday
        // are always sent. A birthday that does not parse returns -2 before any request. On
        // success a default response is returned instead of the server's answer.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (login != null) {
            params.add(new BasicNameValuePair("login", login));
        }
        if (password != null) {
            params.add(new BasicNameValuePair("password", password));
        }
        if (capServId != null) {
            params.add(new BasicNameValuePair("cappic", capPic));
            params.add(new BasicNameValuePair("capserv", capServId));
        }

        params.add(new BasicNameValuePair("name", userName));

        params.add(new BasicNameValuePair("pol", sex));

        // SimpleDateFormat is lenient by default, so an impossible date rolls over: "31/02/1990"
        // parses as 3 March 1990 and is sent as that date.
        String format = "dd/MM/yyyy";
        SimpleDateFormat sdfInput = new SimpleDateFormat(format, Locale.getDefault());
        Date birthDate = null;
        try {
            birthDate = sdfInput.parse(birthday);
        } catch (ParseException e) {
            Log.e(logTag, "", e);
        }

        if (birthDate == null) {
            return new ApiResponse(-2, LPApplication.getInstance().getString(R.string.err_birthday_incorrect), "createNewUser. birthday == null");
        }

        params.add(new BasicNameValuePair("bday", String.valueOf(birthDate.getDate())));
        params.add(new BasicNameValuePair("bmonth", String.valueOf(birthDate.getMonth() + 1)));
        params.add(new BasicNameValuePair("byear", String.valueOf(birthDate.getYear() + 1900)));

        params.add(new BasicNameValuePair("looksex", hisSex));
        params.add(new BasicNameValuePair("purp", purpose));

        if (country != null) {
            params.add(new BasicNameValuePair("country", String.valueOf(country.id)));
        }
        if (region != null) {
            params.add(new BasicNameValuePair("region", String.valueOf(region.id)));
        }
        if (city != null) {
            params.add(new BasicNameValuePair("city", String.valueOf(city.id)));
        }

        // The agreement argument is not read; conditions=1 is sent on every registration.
        params.add(new BasicNameValuePair("conditions", "1"));

        // A value in the static field wins. Otherwise a non-empty affiliate_id string resource is
        // copied into the field, so later registrations send it without looking it up again.
        if (affiliateId != null) {
            params.add(new BasicNameValuePair("affiliate_id", affiliateId));

        } else if (LPApplication.getInstance().getResources().getString(R.string.affiliate_id, "").length() > 0) {
            try {
                affiliateId = LPApplication.getInstance().getResources().getString(R.string.affiliate_id);
                params.add(new BasicNameValuePair("affiliate_id", affiliateId));
            } catch (Exception e) {
            }
        }

        if (affiliateTrack != null) {
            params.add(new BasicNameValuePair("affiliate_track", affiliateTrack));
        }

        if (LPApplication.androidIdHash != null) {
            params.add(new BasicNameValuePair("device_id", LPApplication.androidIdHash));
        }

        // The checksum is the same login-and-password one that authorize sends, and is added only
        // when both are present.
        if (login != null && password != null) {
            CRC32 crc = new CRC32();
            crc.update((login + "." + password + ".reg-mediaphone").getBytes());
            params.add(new BasicNameValuePair("iphone", String.valueOf(crc.getValue())));
        }
        // Coordinates are sent only when both are non-zero, so a point with latitude or longitude
        // exactly 0 is left out.
        if(lon != 0 && lat != 0) {
            params.add(new BasicNameValuePair("lon", String.valueOf(lon)));
            params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
        }

        //создаем нового пользователя
        ApiResponse apiResponse = sendRequest("a-register?", params, false);
        // On success the caller gets a default response, not the server's body.
        if (apiResponse.success) {
            return new ApiResponse();
        } else {
            return apiResponse;
        }
    }

    /**
     * Обновить информацию об альбомах
     *
     * @return ApiResponse
     */
    public ApiResponse loadAlbums() {
        // Fetches a-myalbum and, on success, passes the parsed body to the current user's
        // updatePhotosFromJson.
        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequest("a-myalbum", null, false);
        if (apiResponse.success) {
            getCurrentUser().updatePhotosFromJson(apiResponse.json);
        }

        return apiResponse;
    }

    /**
     * Обновить фотографии
     *
     * @return ApiResponse
     */
    public ApiResponse loadPhotos() {
        // Fetches a-myfoto and, on success, passes the parsed body to the current user's
        // updateAlbumsFromJson.
        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequest("a-myfoto", null, false);
        if (apiResponse.success) {
            getCurrentUser().updateAlbumsFromJson(apiResponse.json);
        }
        return apiResponse;
    }

    /**
     * The parsed answer updates the given OtherUser's albums only when the request succeeds.
     */
    public ApiResponse loadUserPhotos(OtherUser user) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", user.login));

        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequest("a-photo?", params, false);
        if (apiResponse.success) {
            user.updateAlbumsFromJson(apiResponse.json);
        }
        return apiResponse;
    }

    /**
     * Returns the CRC32 of the source with a fixed suffix appended, as an unsigned decimal string.
     * The same source always gives the same value.
     */
    public String hashWithSecret(String source) {
        CRC32 crc = new CRC32();
        crc.update((source + "Ixp6kdzh").getBytes());
        return String.valueOf(crc.getValue());
    }

    /**
     * On success the result of updateAlbumFromJson is returned, so a problem found while reading
     * the album reaches the caller even though the request itself succeeded.
     */
    public ApiResponse loadAlbumPhotos(OtherUser user, Album album, String password) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login", user.login));
        params.add(new BasicNameValuePair("num", String.valueOf(album.albumId)));

        if (password != null) {
            CRC32 crc = new CRC32();
            crc.update((password + "Ixp6kdzh").getBytes());
            // The parameter name carries the album id, so album 12 sends its password as "ap12".
            params.add(new BasicNameValuePair("ap" + album.albumId, password));
        }

        ApiResponse apiResponse = sendRequest("a-photo?", params, false);
        if (apiResponse.success) {
            return user.updateAlbumFromJson(album, apiResponse.json);
        }
        return apiResponse;
    }

    /**
     * Uploads through the request manager's file upload instead of sendRequestFull. The main album
     * uses a-addfoto with name and file; other albums use a-addfoto_s with sys or num first. Any
     * exception leaves the default internet-failure response.
     */
    public ApiResponse uploadPhoto(Album album, File photo, String caption) {
        String url = LPApplication.baseServerApiUrl;
        url += (album.main ? "a-addfoto" : "a-addfoto_s?");

        ApiResponse apiResponse = new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
        try {
            // For a non-main album the key depends on album.system: a non-system album 12 sends
            // num=12 and a system one sends sys=12. The last argument is 1 for the main album and
            // 2 otherwise.
            apiResponse = requestManager.uploadFile(url, album.main ? new Object[]{"name", caption, "file", photo}
                            : new Object[]{album.system ? "sys" : "num", album.albumId, "name", caption, "file", photo},
                    album.main ? 1 : 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiResponse;
    }

    /**
     * The main album deletes by "foto"; other albums need both the album number and the photo
     * number.
     */
    public ApiResponse deletePhoto(Album album, Photo photo) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (album.main) {
            params.add(new BasicNameValuePair("foto", String.valueOf(photo.photoId)));
        } else {
            params.add(new BasicNameValuePair("num", String.valueOf(album.albumId)));
            params.add(new BasicNameValuePair("nf", String.valueOf(photo.photoId)));
        }

        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequestWithCode(
                album.main ? "a-delfoto?" : "a-delfoto_s?",
                params, R.string.err_cant_delete_photo, false);
        if (apiResponse.success) {
            album.removePhoto(photo.photoId);

            // If the deleted photo was the avatar, the first photo left in the same album takes
            // its place. When the album is now empty, the avatar is cleared to id 0 and an empty
            // URL.
            if (getCurrentUser().avatarPhotoIndex == photo.photoId) {
                if (album.photos.size() > 0) {
                    getCurrentUser().avatarPhotoIndex = album.photos.get(0).photoId;
                    getCurrentUser().avatarUrl = album.photos.get(0).url;
                } else {
                    getCurrentUser().avatarPhotoIndex = 0;
                    getCurrentUser().avatarUrl = "";
                }
            }
        }

        return apiResponse;
    }

    /**
     * On success the album's cover id and URL are both taken from the chosen photo.
     */
    public ApiResponse setAlbumThumbnail(Album album, Photo photo) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("num", String.valueOf(album.albumId)));
        params.add(new BasicNameValuePair("nf", String.valueOf(photo.photoId)));

        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequestWithCode("a-tumb?", params, R.string.err_cant_set_thumbnail, false);
        if (apiResponse.success) {
            album.coverId = photo.photoId;
            album.cover = photo.url;
        }

        return apiResponse;
    }

    /**
     * Only avatarPhotoIndex changes locally; avatarUrl keeps its old value.
     */
    public ApiResponse setAvatarPhoto(Photo photo) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("foto", String.valueOf(photo.photoId)));

        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequestWithCode("a-mainfoto?", params, R.string.err_cant_set_avatar, false);
        if (apiResponse.success) {
            getCurrentUser().avatarPhotoIndex = photo.photoId;
        }

        return apiResponse;
    }

    /**
     * The error resource follows the direction of the change, and on success the photo's local
     * state becomes 2 when hidden or 0 when shown.
     */
    public ApiResponse setPhotoHidden(Photo photo, boolean makeHidden) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("foto", String.valueOf(photo.photoId)));
        params.add(new BasicNameValuePair("hide", String.valueOf(makeHidden ? 1 : 0)));

        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequestWithCode("a-hidefoto?", params, makeHidden ? R.string.err_cant_hide_photo : R.string.err_cant_unhide_photo, false);
        if (apiResponse.success) {
            photo.state = makeHidden ? 2 : 0;
        }

        return apiResponse;
    }

    /**
     * Fetches the constant dictionary in the background, without a dialog. On success it is stored
     * in LPApplication, gifts, stickers and covers are reloaded from it, and the raw text is saved
     * in AppPreferences. A failure is retried every 5 seconds as long as the device is online and
     * the app status is not -1.
     */
    public void updateConstantDictionary() {
        new ProgressTask<Object, Object, ApiResponse>(LPApplication.getInstance()) {

            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            protected void onPostExecute(ApiResponse result) {
                // handleResult calls super.onPostExecute first, so ProgressTask's own finishing
                // work runs before the retry decision. The other tasks in this class follow the
                // same pattern.
                handleResult(result);
            }

            @Override
            protected ApiResponse doInBackground(Object... params) {
                // The task's own arguments are null and are not read by syncConstants.
                ApiResponse apiResponse = syncConstants(params);

                return apiResponse;
            }

            ApiResponse syncConstants(Object... constantDictionariesNode) {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                ApiResponse apiResponse = sendRequest("a-mapi_const?", params, false);

                try {
                    if (apiResponse.success) {
                        String serverAnswer = apiResponse.url;
                        // If the text is not JSON, the constructor throws before the assignment,
                        // so the old dictionary stays in place and nothing is saved.
                        LPApplication.constantDictionary = new JSONObject(serverAnswer);
                        LPApplication.getInstance().loadGifts();
                        LPApplication.getInstance().loadStickers();
                        LPApplication.getInstance().loadCovers();
                        // Saving comes last, so if one of the loaders throws, the new dictionary
                        // stays in memory but the stored copy keeps the old text.
                        AppPreferences.setConstDictionary(serverAnswer);
                        Log.v("TEST", "Updating constant dictionary from server is completed");
                    }
                } catch (Exception e) {
                    try {
                        HashMap<String, String> params2 = new HashMap<String, String>();
                        params2.put("error", String.valueOf(e.toString()));
                        params2.put("server answer", apiResponse.url);
                        FlurryAgent.logEvent("getConstantDictionaryAsync ERROR", params2);
                    } catch (Exception e2) {
                    }
                    e.printStackTrace();
                }

                return apiResponse;

            }

            protected void handleResult(ApiResponse result) {
                super.onPostExecute(result);

                // A successful fetch ends the cycle; each failed one schedules the next.
                if (connectionChecker.isOnline() && LPApplication.getInstance().getStatus() != -1 && !result.success) {
                    // new Handler() binds to the looper of the thread that runs handleResult, and
                    // the retry starts a whole new task five seconds later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateConstantDictionary();
                        }
                    }, 5000);
                }
            }

        }.executeThreadPool((Object[]) null);
    }

    /**
     * "elite" and "elite_trial" open a premium popup whose button starts the purchase. Every other
     * service first asks the server through makeServicePayment. The answer then leads to an
     * immediate approval, to the "up" popup, or to the wallet popup for gift, crgchat, sticks,
     * karma and donate. anchorView may be null, as in the call from makePaymentConfirmation.
     */
    public void makePaymentServiceRequest(final View anchorView, final String service,
                                          final ArrayList<NameValuePair> params) {

        // показ всплывающего окна
        if ("elite".equals(service) || "elite_trial".equals(service)) {
            // The trial and full popups differ in layout and button id. The Runnable that
            // buildPurchaseRunnable returns is not used here, because the button listener it
            // registers already runs it.
            UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                @Override
                public void run() {
                    final AnchoredPopup popup = UserHomeActivity.getInstance().showFocusablePopup(
                            R.id.screen_popup, "elite".equals(service) ? R.layout.popup_premium : R.layout.popup_premium_trial, anchorView, null);
                    if ("elite".equals(service))
                        buildPurchaseRunnable(popup, R.id.premium_btn, false, params);
                    else
                        buildPurchaseRunnable(popup, R.id.btn_buy_premium_trial, true, params);

                    popup.show();

                    // The row holding the anchor is refreshed a second later, after the popup is
                    // on screen.
                    if (anchorView != null) {
                        anchorView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (UserHomeActivity.getInstance() != null) {
                                    UserHomeActivity.getInstance().adapter.refreshRow(anchorView);
                                }
                            }
                        }, 1000);
                    }
                }
            });

        } else {
            // запрос на инициализацию платежа для сервиса
            ProgressTask<String, Void, ApiResponse> purchaseProgressTask = new ProgressTask<String, Void, ApiResponse>(null) {
                @Override
                protected void onPostExecute(ApiResponse result) {
                    handleResult(result);
                }

                // Runs makeServicePayment off the UI thread. The same params list is later given
                // to confirmMapiPayment, so the service entry and api_token added now stay in it.
                @Override
                protected ApiResponse doInBackground(String... args) {
                    ApiResponse apiResponse = makeServicePayment(service, params);
                    return apiResponse;
                }

                protected void handleResult(ApiResponse apiResponse) {
                    super.onPostExecute(apiResponse);

                    if (apiResponse.success) {
                        try {
                            JSONObject jResult = new JSONObject(apiResponse.url);

                            // The adapter refresh is posted to the home activity's UI thread
                            // before the server's answer is acted on.
                            UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UserHomeActivity.getInstance().adapter.notifyDataSetChanged();
                                }
                            });
                            final ServiceInfo serviceInfo = new ServiceInfo(jResult);
                            // approve == 1 means the service can be confirmed right away with no
                            // store payment. The confirmation goes to a-mapi_payment with
                            // approve=1 and no product or token.
                            if (serviceInfo.approve == 1) {
                                // The confirmation task is built before deciding whether to ask
                                // the user first, so both paths below run the same task.
                                final ProgressTask<String, Void, ApiResponse> purchaseProgressTask2 = new ProgressTask<String, Void, ApiResponse>(null) {
                                    @Override
                                    protected void onPostExecute(ApiResponse result) {
                                        handleResult(result);
                                    }

                                    @Override
                                    protected ApiResponse doInBackground(String... args) {
                                        ApiResponse apiResponse = confirmMapiPayment(service, null, null, params);
                                        return apiResponse;
                                    }

                                    protected void handleResult(ApiResponse apiResponse) {
                                        super.onPostExecute(apiResponse);

                                        if (apiResponse.success) {
                                            // The analytics name is the service plus "_purchased",
                                            // for example "up_purchased".
                                            LPApplication.logEvent(service + "_purchased", null);

                                            User currentUser = getCurrentUser();
                                            if ("up".equals(service)) {
                                                LPApplication.logEvent(LPApplication.getPaymentEventName(params, 4), null);
                                                // Position on the site defaults to 1 and balance
                                                // keeps its current value when the answer lacks the
                                                // field. The balance is cast to int for optInt's
                                                // default.
                                                currentUser.positionOnSite = apiResponse.json.optInt("pstn_site", 1);
                                                currentUser.balance = apiResponse.json.optInt("balance", (int) currentUser.balance);
                                                if (LPApplication.getInstance().getHomeActivity() != null && LPApplication.getInstance().getHomeActivity().currentFragment != null && LPApplication.getInstance().getHomeActivity().currentFragment instanceof WalletFragment) {
                                                    ((WalletFragment) LPApplication.getInstance().getHomeActivity().currentFragment).reload();
                                                }

                                                if (LPApplication.getInstance().getHomeActivity() != null) {
                                                    LPApplication.getInstance().getHomeActivity().adapter.notifyDataSetChanged();
                                                }
                                                LPApplication.getInstance().showToast(LPApplication.getInstance().getString(R.string.str_go_up_success, currentUser.positionOnSite),
                                                        Toast.LENGTH_LONG);
                                            } else if ("gift".equals(service)) {
                                                if (LPApplication.getInstance().getHomeActivity() != null) {
                                                    if (LPApplication.getInstance().getHomeActivity().currentFragment != null) {
                                                        if (LPApplication.getInstance().getHomeActivity().currentFragment instanceof UserProfileFragment) {
                                                            ((UserProfileFragment) LPApplication.getInstance().getHomeActivity().currentFragment).reload();
                                                        } else if (LPApplication.getInstance().getHomeActivity().currentFragment instanceof ChatFragment) {
                                                            ((ChatFragment) LPApplication.getInstance().getHomeActivity().currentFragment).reloadChat();
                                                        }
                                                    }
                                                }
                                            } else if ("sticks".equals(service)) {
                                                // The sticker set id is read from the "id"
                                                // parameter, so that entry must exist for a sticker
                                                // purchase.
                                                int stickerSetId = Integer.parseInt(LPApplication.getParam(params, "id"));
                                                StickerSet stickerSet = new Select()
                                                        .from(StickerSet.class)
                                                        .where("stickerSetId = ?", stickerSetId)
                                                        .executeSingle();

                                                if (stickerSet != null) {
                                                    stickerSet.owned = true;

                                                    // Counted before this set is saved as owned. With
                                                    // three owned sets already, it gets position 3 and
                                                    // sorts after them.
                                                    stickerSet.sortPosition = new Select().from(StickerSet.class)
                                                            .where("isOwned = ?", true)
                                                            .count();

                                                    stickerSet.save();
                                                }
                                                if (LPApplication.getInstance().getHomeActivity() != null) {
                                                    if (LPApplication.getInstance().getHomeActivity().currentFragment != null) {
                                                        // From the sticker screen the user is sent back.
                                                        // Otherwise an open sticker-set list, found by its
                                                        // fragment tag, is reloaded to show the new
                                                        // ownership.
                                                        if (LPApplication.getInstance().getHomeActivity().currentFragment instanceof StickersFragment) {
                                                            UserHomeActivity.getInstance().onBackPressed();
                                                        } else {
                                                            StickerSetListFragment fragment = (StickerSetListFragment) UserHomeActivity.getInstance().getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.StickerSetFragment");
                                                            if (fragment != null) {
                                                                fragment.reload();
                                                            }
                                                        }
                                                    }
                                                }

                                            } else if ("karma".equals(service)) {
                                                // Karma comes from the first server answer held in
                                                // serviceInfo, not from the confirmation, and is
                                                // then saved with albums and blocks.
                                                currentUser.karma = serviceInfo.karma;
                                                currentUser.saveAlbumsAndBlocks();
                                                if (LPApplication.getInstance().getHomeActivity() != null) {
                                                    if (LPApplication.getInstance().getHomeActivity().currentFragment != null) {
                                                        if (LPApplication.getInstance().getHomeActivity().currentFragment instanceof KarmaProfileFragment) {
                                                            ((KarmaProfileFragment) LPApplication.getInstance().getHomeActivity().currentFragment).decodeBitmap();
                                                        }
                                                    }
                                                }

                                            }
                                        } else {
                                            try {
                                                // The error text is the body's "msg", with HTML
                                                // removed through Html.fromHtml before the toast. A
                                                // body that is not JSON shows the generic
                                                // unknown-error toast.
                                                JSONObject jserverResponse = new JSONObject(apiResponse.url);
                                                String errorDetails = jserverResponse.optString("msg");
                                                if (errorDetails == null) {
                                                    errorDetails = apiResponse.message.toString();
                                                }
                                                Log.e(logTag, "service payment error: " + errorDetails);
                                                HashMap<String, String> params = new HashMap<String, String>();
                                                params.put("serviceName", service);
                                                params.put("server answer", apiResponse.url);
                                                FlurryAgent.logEvent("makePaymentServiceRequest ERROR", params);
                                                LPApplication.getInstance().showToast(Html.fromHtml(errorDetails).toString(), Toast.LENGTH_LONG);

                                            } catch (JSONException e) {
                                                Log.e(logTag, "", e);
                                                LPApplication.getInstance().showToast(R.string.err_unknown, Toast.LENGTH_LONG);
                                            }
                                        }

                                        // The anchor row is refreshed after success and after
                                        // failure.
                                        if (UserHomeActivity.getInstance() != null) {
                                            UserHomeActivity.getInstance().adapter.refreshRow(anchorView);
                                        }
                                    }
                                };

                                // A confirmation popup is shown only when params carry
                                // origin=prompt_up; any other origin confirms at once.
                                boolean showPopup = false;
                                if (params != null) {
                                    for (NameValuePair param : params) {
                                        if ("origin".equals(param.getName()) &&
                                                "prompt_up".equals(param.getValue())) {
                                            showPopup = true;
                                            break;
                                        }
                                    }
                                }

                                if (showPopup) {
                                    // The loop stops right after the remove, so the list is not
                                    // changed while it is still being iterated. confirmMapiPayment
                                    // then adds a service entry again, since productId is null and
                                    // the service is not "gift".
                                    for (NameValuePair param : params) {
                                        if ("service".equals(param.getName())) {
                                            params.remove(param);
                                            break;
                                        }
                                    }

                                    final AnchoredPopup popup = UserHomeActivity.getInstance().showFocusablePopup(R.id.screen_popup,
                                            R.layout.popup_up, anchorView, null);
                                    // A click on the popup's up button starts the confirmation and
                                    // closes the popup.
                                    popup.putExtra(R.id.up_btn, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            purchaseProgressTask2.executeThreadPool();
                                            popup.dismiss();
                                        }
                                    });
                                    popup.show();
                                } else {
                                    purchaseProgressTask2.executeThreadPool();
                                }

                            } else if ("up".equals(service)) {
                                // показ всплывающего окна
                                UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shown when the service is "up" and the server did not
                                        // approve it directly; the button leads on to choosing how
                                        // to pay.
                                        final AnchoredPopup popup = UserHomeActivity.getInstance().showFocusablePopup(
                                                R.id.screen_popup, R.layout.popup_up, anchorView, null);
                                        popup.putExtra(R.id.up_btn, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Google Play counts only when Play services are
                                                // present and billing is ready with a helper. If
                                                // billing is not ready, it is started for a later
                                                // attempt but does not count now.
                                                boolean googlePlayAlowed = false;
                                                if(LPApplication.playServicesAvailable) {
                                                    if (LPApplication.billingReady && LPApplication.billingHelper != null && LPApplication.billingReady) {
                                                        googlePlayAlowed = true;
                                                    } else {
                                                        LPApplication.getInstance().initInAppBilling();
                                                    }
                                                }

                                                // Phone and card payment both depend only on the
                                                // user being in the home country.
                                                boolean phoneAlowed = (getCurrentUser() != null && getCurrentUser().isHomeCountry() ? true : false);
                                                boolean cardAlowed = (getCurrentUser() != null && getCurrentUser().isHomeCountry()) ? true : false;
                                                // With no method at all the popup closes after a
                                                // toast.
                                                if (!googlePlayAlowed && !phoneAlowed && !cardAlowed) {
                                                    LPApplication.getInstance().showToast(R.string.err_any_payment_method_is_absent);
                                                    if (popup != null) {
                                                        popup.dismiss();
                                                    }
                                                    return;
                                                } else if (!googlePlayAlowed) {
                                                    // When Google Play is unavailable, a missing or
                                                    // outdated Play services install gets its own toast;
                                                    // other results show nothing extra.
                                                    switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(LPApplication.getInstance())) {
                                                        case ConnectionResult.SERVICE_MISSING:
                                                            LPApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
                                                            break;
                                                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                                            LPApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
                                                            break;
                                                    }
                                                }

                                                popup.dismiss();
                                                LPApplication.logEvent(LPApplication.getPaymentEventName(params, 0), null);

                                                // With exactly one method allowed, its page opens
                                                // directly; otherwise the selection page opens. The
                                                // count uses the values from before the split
                                                // adjustment below.
                                                int paymentId = R.id.wallet_page_select_payment_method;
                                                if ((googlePlayAlowed ? 1 : 0) + (phoneAlowed ? 1 : 0) + (cardAlowed ? 1 : 0) == 1) {
                                                    if (googlePlayAlowed) {
                                                        paymentId = R.id.wallet_page_payment_method_google_play;
                                                    } else if (phoneAlowed) {
                                                        paymentId = R.id.wallet_page_payment_method_pay_from_phone;
                                                    } else if (cardAlowed){
                                                        paymentId = R.id.wallet_page_payment_method_pay_credit_card;
                                                    }
                                                }

                                                // The split mode is applied after the page is
                                                // chosen, so it only hides buttons on the selection
                                                // page. Home country, billing ready and split
                                                // PAY_MODE_CARD: three methods, selection page,
                                                // Google button hidden.
                                                if (getCurrentUser() != null && getCurrentUser().isHomeCountry()) {
                                                    if(currentUser.splitAvailablePaymentSystems == PAY_MODE_PHONE) {
                                                        cardAlowed = false;
                                                    } else if(currentUser.splitAvailablePaymentSystems == PAY_MODE_CARD) {
                                                        googlePlayAlowed= false;
                                                    }
                                                }

                                                // When the wallet screen is already open, it is
                                                // given the payment instead of a popup, and this
                                                // handler stops.
                                                if (UserHomeActivity.currentFragment instanceof WalletFragment) {
                                                    ((WalletFragment) UserHomeActivity.currentFragment).setPaymentParams(1, service, params);
                                                    ((WalletFragment) UserHomeActivity.currentFragment).setPaymentMethod(paymentId);
                                                    if (anchorView != null) {
                                                        anchorView.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (UserHomeActivity.getInstance() != null) {
                                                                    UserHomeActivity.getInstance().adapter.refreshRow(anchorView);
                                                                }
                                                            }
                                                        }, 1000);
                                                    }
                                                    return;
                                                }

                                                // The anonymous classes below can read only final
                                                // locals, so the choices are copied, the allowed
                                                // flags as 1 or 0.
                                                final int paymentId2 = paymentId;
                                                final int googlePlayAlowed2 = googlePlayAlowed ? 1 : 0;
                                                final int phoneAlowed2 = phoneAlowed ? 1 : 0;
                                                final int cardAlowed2 = cardAlowed ? 1 : 0;

                                                UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // Before starting, the wallet layout's popup gets a
                                                        // dismiss handler that clears the activity's popup
                                                        // state, restores orientation on phones and hides
                                                        // the keyboard.
                                                        final AnchoredPopup walletPopup = UserHomeActivity.getInstance().showPopup(R.id.wallet_root, R.layout.fragment_wallet, anchorView,
                                                                new PopupWindow.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss() {
                                                                        UserHomeActivity mContext = LPApplication.getInstance().getHomeActivity();
                                                                        Log.v("TEST", "popup dismiss!");
                                                                        if (mContext != null) {
                                                                            mContext.dialogShowing = false;
                                                                            mContext.currentPopup = null;

                                                                            if (!LPApplication.isTablet) {
                                                                                // проверяем состояние автоповорота
                                                                                boolean isAutoRotate = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
                                                                                // ACCELEROMETER_ROTATION defaults to 1 when unset,
                                                                                // so a missing setting counts as auto-rotate.
                                                                                // Without auto-rotate the app's saved orientation is
                                                                                // requested.
                                                                                if (isAutoRotate) {
                                                                                    mContext.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                                                                                } else {
                                                                                    mContext.requestOrientation(LPApplication.screenOrientation, true);
                                                                                }
                                                                            }
                                                                        }
                                                                        // The keyboard is hidden 150 ms after the dismiss,
                                                                        // once the popup has gone.
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                                                            }
                                                                        }, 150);
                                                                    }

                                                                });

                                                        walletPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                                                        // The content listener keeps one controller across
                                                        // calls. The first call builds it on the chosen
                                                        // page; later calls give it the new content view and
                                                        // reopen its current page.
                                                        walletPopup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                                                            private WalletPaymentController walletPaymentController = null;

                                                            @Override
                                                            public void onContentReady() {
                                                                View popupView = walletPopup.getContentView();
                                                                ((ImageView) popupView.findViewById(R.id.btn_back)).setImageResource(R.drawable.img_close_btn);
                                                                walletPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                                                                if (walletPaymentController == null) {

                                                                    walletPaymentController = new WalletPaymentController(UserHomeActivity.getInstance(), walletPopup.getContentView(), getCurrentUser(), walletPopup);

                                                                    walletPaymentController.setPaymentParams(1, service, params);
                                                                    walletPaymentController.showPaymentMethod(paymentId2);

                                                                } else {
                                                                    walletPaymentController.rootView = walletPopup.getContentView();
                                                                    walletPaymentController.showPaymentMethod(walletPaymentController.currentPage);
                                                                }

                                                                // Only the selection page hides buttons for methods
                                                                // that are not allowed.
                                                                if (paymentId2 == R.id.wallet_page_select_payment_method) {
                                                                    if (googlePlayAlowed2 == 0) {
                                                                        popupView.findViewById(R.id.method_google_play_btn).setVisibility(View.GONE);
                                                                    }
                                                                    if (phoneAlowed2 == 0) {
                                                                        popupView.findViewById(R.id.method_pay_from_phone_btn_container).setVisibility(View.GONE);
                                                                    }
                                                                    if (cardAlowed2 == 0) {
                                                                        popupView.findViewById(R.id.method_pay_credit_card_btn_container).setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            }
                                                        });

                                                        walletPopup.show();

                                                        if (anchorView != null) {
                                                            anchorView.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (UserHomeActivity.getInstance() != null) {
                                                                        UserHomeActivity.getInstance().adapter.refreshRow(anchorView);
                                                                    }
                                                                }
                                                            }, 1000);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        popup.show();
                                    }
                                });

                            } else if ("gift".equals(service) || "crgchat".equals(service) || "sticks".equals(service) || "karma".equals(service) || "donate".equals(service)) {
                                // показ попапа для оплаты

                                boolean googlePlayAlowed = false;
                                // The same method checks as in the "up" popup, but without a popup
                                // to close when nothing is allowed.
                                if(LPApplication.playServicesAvailable) {
                                    if (LPApplication.billingReady && LPApplication.billingHelper != null  && LPApplication.billingReady) {
                                        googlePlayAlowed = true;
                                    } else {
                                        LPApplication.getInstance().initInAppBilling();
                                    }
                                }

                                boolean phoneAlowed = (getCurrentUser() != null && getCurrentUser().isHomeCountry() ? true : false);
                                boolean cardAlowed = (getCurrentUser() != null && getCurrentUser().isHomeCountry()) ? true : false;
                                if(!googlePlayAlowed && !phoneAlowed && !cardAlowed) {
                                    LPApplication.getInstance().showToast(R.string.err_any_payment_method_is_absent);
                                    return;
                                } else if(!googlePlayAlowed){
                                    switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(LPApplication.getInstance())) {
                                        case ConnectionResult.SERVICE_MISSING:
                                            LPApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
                                            break;
                                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                            LPApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
                                            break;
                                    }
                                }

                                int paymentId = R.id.wallet_page_select_payment_method;
                                if ((googlePlayAlowed ? 1 : 0) + (phoneAlowed ? 1 : 0) + (cardAlowed ? 1 : 0) == 1) {
                                    if (googlePlayAlowed) {
                                        paymentId = R.id.wallet_page_payment_method_google_play;
                                    } else if (phoneAlowed) {
                                        paymentId = R.id.wallet_page_payment_method_pay_from_phone;
                                    } else if (cardAlowed){
                                        paymentId = R.id.wallet_page_payment_method_pay_credit_card;
                                    }
                                }

                                if (getCurrentUser() != null && getCurrentUser().isHomeCountry()) {
                                    if(currentUser.splitAvailablePaymentSystems == PAY_MODE_PHONE) {
                                        cardAlowed = false;
                                    } else if(currentUser.splitAvailablePaymentSystems == PAY_MODE_CARD) {
                                        googlePlayAlowed = false;
                                    }
                                }

                                final int paymentId2 = paymentId;

                                final boolean googlePlayAlowed2 = googlePlayAlowed;
                                final boolean phoneAlowed2 = phoneAlowed;
                                final boolean cardAlowed2 = cardAlowed;

                                UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AnchoredPopup walletPopup = UserHomeActivity.getInstance().showPopup(R.id.wallet_root, R.layout.fragment_wallet, anchorView,
                                                new PopupWindow.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        UserHomeActivity mContext = LPApplication.getInstance().getHomeActivity();
                                                        Log.v("TEST", "popup dismiss!");
                                                        if (mContext != null) {
                                                            mContext.dialogShowing = false;
                                                            mContext.currentPopup = null;

                                                            if (!LPApplication.isTablet) {
                                                                // проверяем состояние автоповорота
                                                                boolean isAutoRotate = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
                                                                if (isAutoRotate) {
                                                                    mContext.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                                                                } else {
                                                                    mContext.requestOrientation(LPApplication.screenOrientation, true);
                                                                }
                                                            }
                                                        }
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                                            }
                                                        }, 150);
                                                    }

                                                });

                                        walletPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                                        walletPopup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                                            private WalletPaymentController walletPaymentController = null;

                                            @Override
                                            public void onContentReady() {
                                                View popupView = walletPopup.getContentView();
                                                ((ImageView) popupView.findViewById(R.id.btn_back)).setImageResource(R.drawable.img_close_btn);
                                                walletPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                                                if (walletPaymentController == null) {
                                                    // The price shown starts at "80" and is then set per
                                                    // service from params or the server answer.
                                                    String cost = "80";
                                                    if ("gift".equals(service)) {
                                                        int greetingGroup = 0;
                                                        // A missing or non-numeric group_id makes the parse
                                                        // throw, and the group stays 0, so the gift costs
                                                        // "25".
                                                        try {
                                                            String greetingGroupStr = LPApplication.getParam(params, "group_id");
                                                            greetingGroup = Integer.parseInt(greetingGroupStr);
                                                        } catch (Exception e) {
                                                        }

                                                        // Group 0 costs "25" and group 1 "80". In group 900,
                                                        // id 90000001 costs "80" and any other id "250". Any
                                                        // other group keeps "80".
                                                        switch (greetingGroup) {
                                                            case 0:
                                                                cost = "25";
                                                                break;
                                                            case 1:
                                                                cost = "80";
                                                                break;
                                                            case 900:
                                                                String id = LPApplication.getParam(params, "id");
                                                                if ("90000001".equals(id))
                                                                    cost = "80";
                                                                else
                                                                    cost = "250";
                                                                break;
                                                        }
                                                    } else if ("sticks".equals(service)) {
                                                        // An empty or missing sticker_cost keeps the default
                                                        // "80"; donate_cost below works the same way.
                                                        String stickerCost = LPApplication.getParam(params, "sticker_cost");
                                                        if (stickerCost != null && !stickerCost.isEmpty()) {
                                                            cost = stickerCost;
                                                        }
                                                    } else if ("karma".equals(service)) {
                                                        // Karma uses the cost from the server's first
                                                        // answer, held in serviceInfo.
                                                        cost = String.valueOf(serviceInfo.cost);
                                                    } else if ("donate".equals(service)) {
                                                        String donateCost = LPApplication.getParam(params, "donate_cost");
                                                        if (donateCost != null && !donateCost.isEmpty()) {
                                                            cost = donateCost;
                                                        }
                                                    }

                                                    walletPaymentController = new WalletPaymentController(UserHomeActivity.getInstance(), walletPopup.getContentView(), getCurrentUser(), walletPopup);

                                                    walletPaymentController.setPaymentParams(1, service, params);
                                                    // The controller shows this override instead of a
                                                    // price of its own.
                                                    walletPaymentController.priceOverride = cost;
                                                    walletPaymentController.showPaymentMethod(paymentId2);

                                                } else {
                                                    walletPaymentController.rootView = walletPopup.getContentView();
                                                    walletPaymentController.showPaymentMethod(walletPaymentController.currentPage);
                                                }

                                                if (paymentId2 == R.id.wallet_page_select_payment_method) {
                                                    if (!googlePlayAlowed2) {
                                                        popupView.findViewById(R.id.method_google_play_btn).setVisibility(View.GONE);
                                                    }
                                                    if (!phoneAlowed2) {
                                                        popupView.findViewById(R.id.method_pay_from_phone_btn_container).setVisibility(View.GONE);
                                                    }
                                                    if (!cardAlowed2) {
                                                        popupView.findViewById(R.id.method_pay_credit_card_btn_container).setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        });

                                        walletPopup.show();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            // A malformed answer or any UI error in this branch is logged and the
                            // anchor row is refreshed, so it does not stay stuck.
                            Log.e(logTag, "", e);

                            if (UserHomeActivity.getInstance() != null && anchorView != null) {
                                UserHomeActivity.getInstance().adapter.refreshRow(anchorView);
                            }
                        }
                    } else {
                        // A failed service request shows the server's message in a short toast.
                        LPApplication.getInstance().showToast(apiResponse.message.toString(), Toast.LENGTH_SHORT);

                    }
                }
            };
            // Runs without a progress indicator; the popups give the feedback.
            purchaseProgressTask.setShowProgress(false);
            purchaseProgressTask.executeThreadPool();
        }
    }

    /**
     * Builds the action behind a premium purchase button. With a popup, the button's click records
     * a purchase_init statistic, runs the action and logs an analytics event. Without a popup, the
     * statistic is recorded at once and the caller must run the returned Runnable itself. params
     * must not be null, because it is copied.
     */
    public Runnable buildPurchaseRunnable(final AnchoredPopup popup, int buttonId, final boolean isTrial,
                                          final ArrayList<NameValuePair> params) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Same Google Play check as in makePaymentServiceRequest, including starting
                // billing when it is not ready.
                boolean googlePlayAlowed = false;
                if (LPApplication.playServicesAvailable) {
                    if (LPApplication.billingReady && LPApplication.billingHelper != null && LPApplication.billingReady) {
                        googlePlayAlowed = true;
                    } else {
                        LPApplication.getInstance().initInAppBilling();
                    }
                }

                // A trial allows neither phone nor card, so it can continue only when Google Play
                // is ready.
                boolean phoneAlowed = !isTrial && getCurrentUser() != null && getCurrentUser().isHomeCountry();
                boolean cardAlowed = !isTrial && getCurrentUser() != null && getCurrentUser().isHomeCountry();
                // With nothing allowed the toast is shown and the given popup is closed.
                if (!googlePlayAlowed && !phoneAlowed && !cardAlowed) {
                    LPApplication.getInstance().showToast(R.string.err_any_payment_method_is_absent);
                    if (popup != null) {
                        popup.dismiss();
                    }
                    return;
                } else if (!googlePlayAlowed) {
                    switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(LPApplication.getInstance())) {
                        case ConnectionResult.SERVICE_MISSING:
                            LPApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
                            break;
                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                            LPApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
                            break;
                    }
                }

                // пробная подписка оплачивается только через Google Play
                if (isTrial) {
                    // Trials skip the method popup and go straight to subscription index 3, with
                    // no popup to close later.
                    ApiClient apiClient = LPApplication.getInstance().getApiClient();
                    int sexId = getCurrentUser().sexId;
                    apiClient.launchSubscriptionPurchase((PopupWindow) null, 3, true, params);
                    return;
                }

                if (popup != null) {
                    popup.dismiss();
                }
                // Without a home activity the premium popup cannot be shown, so the action ends
                // after closing the first popup.
                if (UserHomeActivity.getInstance() == null) {
                    return;
                }

                // The premium popup has no anchor view; its dismiss handler matches the wallet
                // popups' handler.
                final AnchoredPopup premiumPopup = UserHomeActivity.getInstance().showPopup(R.id.buy_premium_popup_root, R.layout.popup_buy_premium, null,
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                UserHomeActivity mContext = LPApplication.getInstance().getHomeActivity();
                                Log.v("TEST", "popup dismiss!");
                                if (mContext != null) {
                                    mContext.dialogShowing = false;
                                    mContext.currentPopup = null;

                                    if (!LPApplication.isTablet) {
                                        // проверяем состояние автоповорота
                                        boolean isAutoRotate = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
                                        if (isAutoRotate) {
                                            mContext.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                                        } else {
                                            mContext.requestOrientation(LPApplication.screenOrientation, true);
                                        }
                                    }
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                    }
                                }, 150);
                            }
                        });

                // Picks the premium pages the same way the wallet popups do: one allowed method
                // opens its page directly, otherwise the selection page opens.
                int paymentId = R.id.buy_premium_page_select_payment_method;
                if ((googlePlayAlowed ? 1 : 0) + (phoneAlowed ? 1 : 0) + (cardAlowed ? 1 : 0) == 1) {
                    if (googlePlayAlowed) {
                        paymentId = R.id.buy_premium_page_payment_method_google_play;
                    } else if (phoneAlowed) {
                        paymentId = R.id.buy_premium_page_payment_method_pay_from_phone;
                    } else if (cardAlowed) {
                        paymentId = R.id.buy_premium_page_payment_method_pay_credit_card;
                    }
                }

                // The split mode is applied after the page is chosen, so it changes only which
                // selection-page buttons are hidden.
                if (getCurrentUser() != null && getCurrentUser().isHomeCountry()) {
                    if (currentUser.splitAvailablePaymentSystems == PAY_MODE_PHONE) {
                        cardAlowed = false;
                    } else if (currentUser.splitAvailablePaymentSystems == PAY_MODE_CARD) {
                        googlePlayAlowed = false;
                    }
                }

                premiumPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                final int paymentId2 = paymentId;
                final boolean googlePlayAlowed2 = googlePlayAlowed;
                final boolean phoneAlowed2 = phoneAlowed;
                final boolean cardAlowed2 = cardAlowed;

                premiumPopup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    private PremiumPaymentView premiumPaymentView = null;

                    @Override
                    public void onContentReady() {
                        premiumPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        View popupView = premiumPopup.getContentView();
                        Log.v("TEST", "onconfig walletHelper" + premiumPaymentView);
                        ((ImageView) popupView.findViewById(R.id.btn_back)).setImageResource(R.drawable.img_close_btn);

                        // The view is built once; later content-ready calls rebind it to the new
                        // content view and reopen the method it has selected.
                        if (premiumPaymentView == null) {
                            premiumPaymentView = new PremiumPaymentView(UserHomeActivity.getInstance(), premiumPopup.getContentView(), getCurrentUser(), premiumPopup, params);
                            premiumPaymentView.showPaymentMethod(paymentId2);
                        } else {
                            premiumPaymentView.rootView = premiumPopup.getContentView();
                            premiumPaymentView.showPaymentMethod(premiumPaymentView.selectedMethod);
                        }

                        if (paymentId2 == R.id.buy_premium_page_select_payment_method) {
                            if (!googlePlayAlowed2) {
                                popupView.findViewById(R.id.method_google_play_btn).setVisibility(View.GONE);
                            }
                            if (!phoneAlowed2) {
                                popupView.findViewById(R.id.method_pay_from_phone_btn_container).setVisibility(View.GONE);
                            }
                            if (!cardAlowed2) {
                                popupView.findViewById(R.id.method_pay_credit_card_btn_container).setVisibility(View.GONE);
                            }
                        }
                    }
                });

                premiumPopup.show();
            }
        };

        // The event is set on a copy, so the caller's list, which also goes to the purchase, does
        // not get the event entry.
        final ArrayList<NameValuePair> statisticsParams = new ArrayList<NameValuePair>(params);
        LPApplication.setParam(statisticsParams, "event", "purchase_init");
        if (popup != null) {
            popup.putExtra(buttonId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LPApplication.getInstance().getApiClient().addPushStatistics(statisticsParams);
                    runnable.run();
                    LPApplication.logEvent(LPApplication.getPaymentEventName(params, 0), null);
                }
            });
        } else {
            // Without a popup there is no click to wait for, so the statistic is recorded when the
            // action is built.
            LPApplication.getInstance().getApiClient().addPushStatistics(statisticsParams);
        }
        return runnable;
    }

    /**
     * Starts a subscription purchase for LPApplication.subsSkus[skuIndex]. Only one
     * billing operation may run at a time, so a call during another one shows a wait message and
     * does nothing. A successful purchase is confirmed with the server with 3 attempts.
     */
    public void launchSubscriptionPurchase(final PopupWindow popup, int skuIndex, final boolean isTrial,
                                           final ArrayList<NameValuePair> params) {
        // The wait toast is shown and nothing else happens; the caller gets no sign that the
        // purchase did not start.
        if (LPApplication.billingHelper.isAsyncInProgress()) {
            LPApplication.getInstance().showToast(R.string.str_wallet_wait_async_operation);
            return;
        }

        // The SKU is the entry at skuIndex in LPApplication.subsSkus, and the index is also passed
        // to the billing helper.
        LPApplication.billingHelper.launchSubscriptionPurchaseFlow(UserHomeActivity.getInstance(), LPApplication.subsSkus[skuIndex], skuIndex, new BillingHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                Log.v("TEST", "launchSubscriptionPurchaseFlow answer:" + result.getMessage());
                // A failure records an event and stops. For every response except -1005 there is
                // also an error toast and a Flurry report, and the event kind is 2 instead of 3.
                boolean failed = result.isFailure();
                View view = null;
                if (failed) {
                    Log.d("TEST", "Error subscription: " + result);
                    if (result.getResponse() != -1005) {
                        LPApplication.getInstance().showToast(UserHomeActivity.getInstance().getString(R.string.err_market_error) + "\n(" + result.getMessage() + ")", Toast.LENGTH_LONG);
                        try {
                            HashMap<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("serviceName", "elite");
                            flurryParams.put("SKU", purchase != null ? purchase.getSku() : null);
                            flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                            flurryParams.put("token", purchase != null ? purchase.getToken() : null);
                            flurryParams.put("result", result.getMessage());
                            FlurryAgent.logEvent("launchSubscriptionPurchaseFlow ERR", flurryParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LPApplication.logEvent(LPApplication.getPaymentEventName(params, 2), null);
                    } else {
                        LPApplication.logEvent(LPApplication.getPaymentEventName(params, 3), null);
                    }
                    return;
                }

                // Trials report no revenue. Any error while reading the SKU details is ignored, so
                // it does not stop the confirmation.
                if (!isTrial) {
                    try {
                        SkuDetails skuDetails = LPApplication.getInstance().inventory.getCategory(purchase.getSku());
                        Map<String, Object> eventValues = new HashMap<String, Object>();
                        eventValues.put("af_currency", skuDetails.getPriceCurrencyCode());
                        // The revenue is the price in micros divided by 1,000,000 and scaled by
                        // 0.7; 2,000,000 micros reports 1.4.
                        eventValues.put("af_revenue", skuDetails.getPriceAmountMicros() / 1000000 * 0.7F);
                        eventValues.put("af_content_type", skuDetails.getType());
                        eventValues.put("af_content_id", skuDetails.getSku());
                        AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "af_purchase", eventValues);
                    } catch (Exception e) {
                    }
                }

                // A successful purchase is recorded with event kind 1, a statistics entry from
                // params and a Flurry report before the server is told.
                LPApplication.logEvent(LPApplication.getPaymentEventName(params, 1), null);
                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), isTrial ? "trial_subscription_ok" : "subscription_ok", null);

                try {
                    addPushStatistics(params);
                    HashMap<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("serviceName", "elite");
                    flurryParams.put("SKU", purchase != null ? purchase.getSku() : null);
                    flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                    flurryParams.put("token", purchase != null ? purchase.getToken() : null);
                    flurryParams.put("result", result.getMessage());
                    FlurryAgent.logEvent("launchSubscriptionPurchaseFlow OK", flurryParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the "track" value of the caller's params goes on to the confirmation; the
                // rest stay behind.
                String track = LPApplication.getParam(params, "track");
                ArrayList<NameValuePair> confirmParams = new ArrayList<NameValuePair>();
                if (track != null) {
                    confirmParams.add(new BasicNameValuePair("track", track));
                }
                // If there is no popup, the view is null, so makePaymentConfirmation has nothing
                // to enable again.
                LPApplication.getInstance().getApiClient().makePaymentConfirmation("elite", purchase.getSku(), purchase.getToken(), popup,
                        popup != null ? popup.getContentView() : view, purchase, 3, confirmParams);
            }
        }, "");
    }

    /**
     * Добавить событие в очередь статистики, хранящуюся в SharedPreferences
     */
    public void addPushStatistics(final ArrayList<NameValuePair> params) {
        // Appends one event to a JSON array kept as text under "push_statistics_queue" in private
        // SharedPreferences (mode 0). The work runs in the background under storeLock. The values
        // are read from params when the task runs, so the list should not change after this call.
        final SharedPreferences preferences = LPApplication.getInstance().getSharedPreferences("push_statistics_queue", 0);
        Log.i("TEST", "about to add push statistics " + this);
        new ProgressTask<Object, Void, Void>(null) {
            @Override
            protected Void doInBackground(Object... args) {
                synchronized (ApiClient.storeLock) {
                    // A missing entry reads as "", which starts a new empty array.
                    String queue = preferences.getString("push_statistics_queue", "");
                    JSONArray events = new JSONArray();
                    // Text that does not parse leaves the array empty, so writing it back drops
                    // the old entries.
                    if (queue.length() > 0) {
                        try {
                            events = new JSONArray(queue);
                            Log.v("TEST", "STAT IN:" + queue.toString() + " " + this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        JSONObject event = new JSONObject();
                        event.put("event", LPApplication.getParam(params, "event"));
                        event.put("entry", LPApplication.getParam(params, "origin"));
                        String login = LPApplication.getParam(params, "login");
                        String fake = LPApplication.getParam(params, "fake");
                        String value = LPApplication.getParam(params, "value");
                        String type = LPApplication.getParam(params, "type");
                        String track = LPApplication.getParam(params, "track");
                        // Empty values are left out. The result of getParam is checked with
                        // isEmpty(), so it must not be null for a missing name. The key origin is
                        // stored as entry, value as prod and track as subs_track.
                        if (!track.isEmpty()) {
                            event.put("subs_track", track);
                        }
                        if (!type.isEmpty()) {
                            event.put("type", type);
                        }
                        if (!value.isEmpty()) {
                            event.put("prod", value);
                        }
                        if (!login.isEmpty()) {
                            event.put("login", login);
                        }
                        if (!fake.isEmpty()) {
                            event.put("fake", fake);
                        }
                        // If building the event throws, the event is skipped, but the queue is
                        // still written back unchanged.
                        events.put(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // commit writes synchronously, so the update is on disk before the lock is
                    // released.
                    preferences.edit().putString("push_statistics_queue", events.toString()).commit();
                    Log.v("TEST", "STAT OUT:" + events.toString() + " " + this);
                    return null;
                }
            }
        }.executeThreadPool();
    }

    public void makePaymentConfirmation(final String service, final String sku, final String token, final PopupWindow popup,
                                        final View view, final Purchase purchase, final int tryCount,
                                        final ArrayList<NameValuePair> params) {
        // Confirms a store or service purchase with the server in the background. On the UI side
        // it then enables the payment view again, closes the popup and applies the result for the
        // service. A failure retries once a minute while tries remain, except for code 14, which
        // consumes the purchase and gives up.
        new ProgressTask<String, Void, ApiResponse>(null) {
            @Override
            protected void onPostExecute(ApiResponse result) {
                handleResult(result);
            }

            @Override
            protected ApiResponse doInBackground(String... args) {
                return confirmMapiPayment(service, sku, token, params);
            }

            protected void handleResult(final ApiResponse apiResponse) {
                super.onPostExecute(apiResponse);

                // The payment view is enabled again and its progress spinner hidden before the
                // outcome is known, so the form is usable again on every path.
                if (view != null) {
                    LPApplication.getInstance().setViewEnabled(view, true, false);
                    View progress = view.findViewById(R.id.payment_process_progress);
                    if (progress != null) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                }
                if (popup != null) {
                    popup.dismiss();
                }

                Log.v("TEST", "serviceName:" + service + " makePaymentConfirmation answer:" + apiResponse.url);
                try {
                    HashMap<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("serviceName", service);
                    flurryParams.put("SKU", sku);
                    flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                    flurryParams.put("token", token);
                    flurryParams.put("tryCount", String.valueOf(tryCount));
                    flurryParams.put("serverResponse", apiResponse.url);
                    flurryParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                    flurryParams.put("OS", Build.VERSION.RELEASE);
                    FlurryAgent.logEvent("makePaymentConfirmation SERVER", flurryParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each service applies its own success locally, and the home list is refreshed
                // after any of them.
                if (apiResponse.success) {
                    User user = getCurrentUser();
                    if ("up".equals(service)) {
                        try {
                            // Only "inapp" purchases are consumed, which lets the same product be
                            // bought again; subscriptions are left as they are.
                            if (purchase.getItemType().equals("inapp")) {
                                LPApplication.billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase consumed, BillingResult result) {
                                        Log.v("TEST", "up consumeAsync answer:" + result.getMessage());
                                        try {
                                            HashMap<String, String> flurryParams = new HashMap<String, String>();
                                            flurryParams.put("serviceName", service);
                                            flurryParams.put("SKU", consumed != null ? consumed.getSku() : null);
                                            flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                            flurryParams.put("token", consumed != null ? consumed.getToken() : null);
                                            flurryParams.put("tryCount", String.valueOf(tryCount));
                                            flurryParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                            flurryParams.put("OS", Build.VERSION.RELEASE);
                                            FlurryAgent.logEvent("makePaymentConfirmation onConsumeFinished", flurryParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                LPApplication.logEvent(LPApplication.getPaymentEventName(params, 1), null);
                            }
                            // The balance comes from the confirmation body and keeps its old value
                            // when the field is missing.
                            user.balance = new JSONObject(apiResponse.url).optInt("balance", (int) user.balance);
                            if (LPApplication.getInstance().getHomeActivity() != null && LPApplication.getInstance().getHomeActivity().currentFragment != null && LPApplication.getInstance().getHomeActivity().currentFragment instanceof WalletFragment) {
                                ((WalletFragment) LPApplication.getInstance().getHomeActivity().currentFragment).reload();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With the store payment confirmed, the "up" service request runs again
                        // with no anchor view and the same params list, which already holds the
                        // entries added by earlier requests.
                        makePaymentServiceRequest(null, service, params);
                    } else if ("elite".equals(service)) {
                        // The premium flag is set only in memory; the premium row and an open chat
                        // are refreshed to show it.
                        user.isStar = true;
                        if (LPApplication.getInstance().getHomeActivity() != null) {
                            UserHomeActivity.getInstance().updatePremiumRow();
                            if (LPApplication.getInstance().getHomeActivity().currentFragment != null && LPApplication.getInstance().getHomeActivity().currentFragment instanceof ChatFragment) {
                                ((ChatFragment) LPApplication.getInstance().getHomeActivity().currentFragment).reload();
                            }
                        }
                    } else if ("wallet".equals(service)) {
                        // Wallet top-ups show a toast, update the balance, consume the purchase
                        // and reload a karma profile if one is open.
                        LPApplication.getInstance().showToast(R.string.str_wallet_add_success, Toast.LENGTH_LONG);
                        try {
                            user.balance = new JSONObject(apiResponse.url).optInt("balance", (int) user.balance);
                            if (LPApplication.getInstance().getHomeActivity() != null && LPApplication.getInstance().getHomeActivity().currentFragment != null && LPApplication.getInstance().getHomeActivity().currentFragment instanceof WalletFragment) {
                                ((WalletFragment) LPApplication.getInstance().getHomeActivity().currentFragment).reload();
                            }
                            if (purchase.getItemType().equals("inapp")) {
                                LPApplication.billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase consumed, BillingResult result) {
                                        Log.v("TEST", "wallet consumeAsync answer:" + result.getMessage());
                                        try {
                                            HashMap<String, String> flurryParams = new HashMap<String, String>();
                                            flurryParams.put("serviceName", service);
                                            flurryParams.put("SKU", consumed != null ? consumed.getSku() : null);
                                            flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                            flurryParams.put("token", consumed != null ? consumed.getToken() : null);
                                            flurryParams.put("tryCount", String.valueOf(tryCount));
                                            flurryParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                            flurryParams.put("OS", Build.VERSION.RELEASE);
                                            FlurryAgent.logEvent("makePaymentConfirmation onConsumeFinished", flurryParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            if (LPApplication.getInstance().getHomeActivity() != null && LPApplication.getInstance().getHomeActivity().currentFragment != null && LPApplication.getInstance().getHomeActivity().currentFragment instanceof KarmaProfileFragment) {
                                ((KarmaProfileFragment) LPApplication.getInstance().getHomeActivity().currentFragment).loadProfile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if ("crgchat".equals(service)) {
                        // The chat id is the first "id" parameter; without one it stays 0 and no
                        // chat screen is touched.
                        long chatId = 0L;
                        for (NameValuePair param : params) {
                            if ("id".equals(param.getName())) {
                                chatId = Long.parseLong(param.getValue());
                                break;
                            }
                        }

                        // An open chat-tabs screen switches to mode 2 and opens the chat, and an
                        // open chat-create screen finishes with the id.
                        if (LPApplication.getInstance().getHomeActivity() != null && LPApplication.getInstance().getHomeActivity().currentFragment != null) {
                            if (LPApplication.getInstance().getHomeActivity().currentFragment instanceof GeoChatTabsFragment && chatId > 0L) {
                                GeoChatTabsFragment tabsFragment = (GeoChatTabsFragment) LPApplication.getInstance().getHomeActivity().currentFragment;
                                tabsFragment.chatIdToOpen = chatId;
                                tabsFragment.setMode(2);
                                tabsFragment.initState();
                            }
                        }
                        if (LPApplication.getInstance().getHomeActivity() != null && LPApplication.getInstance().getHomeActivity().currentFragment != null) {
                            if (LPApplication.getInstance().getHomeActivity().currentFragment instanceof GeoChatCreateFragment && chatId > 0L) {
                                GeoChatCreateFragment fragment = (GeoChatCreateFragment) LPApplication.getInstance().getHomeActivity().currentFragment;
                                fragment.finishWithChatId(chatId);
                            }
                        }
                    }

                    if (LPApplication.getInstance().getHomeActivity() != null) {
                        LPApplication.getInstance().getHomeActivity().adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = apiResponse.message.toString();
                    // For code 14 the purchase is consumed and removed from the inventory, and no
                    // retry follows.
                    if (apiResponse.code == 14) {
                        LPApplication.getInstance().showToast(R.string.err_market_token_error, Toast.LENGTH_LONG);
                        LPApplication.billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeListener() {
                            @Override
                            public void onConsumeFinished(Purchase consumed, BillingResult result) {
                                Log.v("TEST", "up consumeAsync answer:" + result.getMessage());
                                try {
                                    HashMap<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("serviceName", service);
                                    flurryParams.put("SKU", consumed != null ? consumed.getSku() : null);
                                    flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                    flurryParams.put("token", consumed != null ? consumed.getToken() : null);
                                    flurryParams.put("tryCount", String.valueOf(tryCount));
                                    flurryParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                    flurryParams.put("OS", Build.VERSION.RELEASE);
                                    FlurryAgent.logEvent("makePaymentConfirmation onConsumeFinished with trouble", flurryParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                LPApplication.getInstance().inventory.removeTopic(consumed.getSku());
                            }
                        });
                        return;
                    }

                    // An empty server message falls back to the token-error toast.
                    if (errorMessage.length() > 0) {
                        LPApplication.getInstance().showToast(Html.fromHtml(errorMessage).toString(), Toast.LENGTH_LONG);
                    } else {
                        LPApplication.getInstance().showToast(R.string.err_market_token_error, Toast.LENGTH_LONG);
                    }

                    // повторяем подтверждение покупки через минуту
                    if (tryCount - 1 > 0 && apiResponse.code != 14) {
                        // With tryCount 3 the attempts run with counts 3, 2 and 1: three requests,
                        // one and two minutes apart, and after the third failure no retry is
                        // scheduled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("TEST", "try to RECONFIRM purchase - tryCount:" + tryCount);
                                try {
                                    HashMap<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("serviceName", service);
                                    flurryParams.put("SKU", sku);
                                    flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                    flurryParams.put("token", token);
                                    flurryParams.put("tryCount", String.valueOf(tryCount));
                                    flurryParams.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                    flurryParams.put("OS", Build.VERSION.RELEASE);
                                    flurryParams.put("serverAnswer", apiResponse.url);
                                    FlurryAgent.logEvent("makePaymentConfirmation RECONFIRM", flurryParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The retry reuses the same popup and view, which were already
                                // handled by the first attempt.
                                makePaymentConfirmation(service, sku, token, popup, view, purchase, tryCount - 1, params);
                            }
                        }, 60000);
                    }
                }
            }
        }.executeThreadPool();
    }

    /**
     * The checker exists only after getRequestManager has run, and before that this reports
     * offline.
     */
    public boolean checkConnection(boolean showMessage) {
        if (connectionChecker != null && connectionChecker.isOnline()) {
            return true;
        }
        if (showMessage) {
            LPApplication.getInstance().showToast(LPApplication.getInstance().getString(R.string.err_connection_gone), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * When the tracker has a location, its range start and end are sent as x and y; without one
     * they are left out.
     */
    public ApiResponse requestGeoChatList(int type) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "chat_list"));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        if (LPApplication.getInstance().getLocationTracker().hasLocation()) {
            params.add(new BasicNameValuePair("x", String.valueOf(LPApplication.getInstance().getLocationTracker().getRangeStart())));
            params.add(new BasicNameValuePair("y", String.valueOf(LPApplication.getInstance().getLocationTracker().getRangeEnd())));
        }
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * The color index is sent counted from 1, so index 0 becomes color_id 1. A cover takes
     * priority over a background: cover 3 with background 4 sends only cover_id 3, and cover 0
     * with background 4 sends background_id 4. A negative cover id sends neither.
     */
    public ApiResponse createGeoChat(String title, int colorIndex, int sex, int ageFrom, int ageTo, int coverId,
                                     boolean isPrivate, int backgroundId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "chat_create"));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("color_id", String.valueOf(colorIndex + 1)));
        if (coverId > 0) {
            params.add(new BasicNameValuePair("cover_id", String.valueOf(coverId)));
        }
        if (coverId == 0 && backgroundId > 0) {
            params.add(new BasicNameValuePair("background_id", String.valueOf(backgroundId)));
        }
        if (isPrivate) {
            params.add(new BasicNameValuePair("private", "1"));
        }
        if (sex > 0) {
            params.add(new BasicNameValuePair("pol", String.valueOf(sex)));
        }
        // The age range is sent only when both bounds are positive; one bound alone is dropped.
        if (ageFrom > 0 && ageTo > 0) {
            params.add(new BasicNameValuePair("bage", String.valueOf(ageFrom)));
            params.add(new BasicNameValuePair("tage", String.valueOf(ageTo)));
        }
        if (LPApplication.getInstance().getLocationTracker().hasLocation()) {
            params.add(new BasicNameValuePair("x", String.valueOf(LPApplication.getInstance().getLocationTracker().getRangeStart())));
            params.add(new BasicNameValuePair("y", String.valueOf(LPApplication.getInstance().getLocationTracker().getRangeEnd())));
        }
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Same cover and background rule as createGeoChat; the chat id selects which chat is edited.
     */
    public ApiResponse editGeoChat(long chatId, String title, int coverId, int backgroundId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("act", "chat_edit"));
        params.add(new BasicNameValuePair("title", title));
        if (coverId > 0) {
            params.add(new BasicNameValuePair("cover_id", String.valueOf(coverId)));
        }
        if (coverId == 0 && backgroundId > 0) {
            params.add(new BasicNameValuePair("background_id", String.valueOf(backgroundId)));
        }
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Pages a chat's messages with offset and limit.
     */
    public ApiResponse requestGeoChatMessages(long chatId, int offset, int limit) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "msg_get"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Sends the chat id with act "chat_seen".
     */
    public ApiResponse markGeoChatSeen(long chatId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "chat_seen"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * chat_id_to is always sent, and attachments are numbered as in sendChatMessage.
     */
    public ApiResponse sendGeoChatMessage(long chatId, GeoChatMessage message, long chatIdTo) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "msg_new"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("msg", TextUtils.htmlEncode(message.msg)));
        params.add(new BasicNameValuePair("chat_id_to", String.valueOf(chatIdTo)));

        // A shared counter from 1 over images and stickers in list order; other attachment types
        // get no number.
        int i = 1;
        if (message.attachments != null && message.attachments.size() > 0) {
            for (Attachment attachment : message.attachments) {
                if (attachment instanceof ImageAttachment) {
                    params.add(new BasicNameValuePair("image" + i, String.valueOf(((ImageAttachment) attachment).getSize())));
                    i++;
                } else if (attachment instanceof StickerAttachment) {
                    params.add(new BasicNameValuePair("stick" + i, String.valueOf(((StickerAttachment) attachment).getStickerId())));
                    i++;
                }
            }
        }
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Reports a user of a chat with act "user_blame".
     */
    public ApiResponse blameGeoChatUser(long chatId, long userId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_blame"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * The permission goes on the wire as "1" to grant and "0" to revoke.
     */
    public ApiResponse setGeoChatModerator(long chatId, long userId, boolean permission) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "moder_set"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        params.add(new BasicNameValuePair("permission", String.valueOf(permission ? 1 : 0)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Sends the chat and user ids with act "user_dating".
     */
    public ApiResponse requestGeoChatDating(long chatId, long userId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_dating"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * The avatar id is sent as "ava_id".
     */
    public ApiResponse setGeoChatAvatar(long chatId, int avatarId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_ava"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("ava_id", String.valueOf(avatarId)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Two analytics events are recorded before the leave request is sent, whatever its outcome.
     */
    public ApiResponse leaveGeoChat(long chatId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "chat_leave"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        LPApplication.trackEvent("event", "application", "geochat leave", null);
        LPApplication.logEvent("\u0421hats_action_Leave_chat", null);
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Invites by user id from one chat into the chat given by chatIdTo.
     */
    public ApiResponse inviteGeoChatUser(long chatId, long userId, long chatIdTo) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_invite"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        params.add(new BasicNameValuePair("chat_id_to", String.valueOf(chatIdTo)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Invites by login into the chat given by chatIdTo, with no source chat.
     */
    public ApiResponse inviteGeoChatUserByLogin(long chatIdTo, String login) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_invite"));
        params.add(new BasicNameValuePair("chat_id_to", String.valueOf(chatIdTo)));
        params.add(new BasicNameValuePair("login", login));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * The checksum is sent only when it is not empty.
     */
    public ApiResponse subscribeGeoChat(long chatId, String checksum) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "chat_subscr"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        if (checksum != null && !checksum.isEmpty()) {
            params.add(new BasicNameValuePair("csum", checksum));
        }
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Counts the chats in the type-1 list in the background and passes the count to the listener.
     * A list without "chats" gives 0, and a failed request never calls the listener.
     */
    public void getInvolvedGeoChatsNumber(final GeoChatCountListener listener) {
        new ProgressTask<Object, Void, ApiResponse>(null) {
            @Override
            protected void onPostExecute(ApiResponse result) {
                handleResult(result);
            }

            @Override
            protected ApiResponse doInBackground(Object... args) {
                return LPApplication.getInstance().getApiClient().requestGeoChatList(1);
            }

            protected void handleResult(ApiResponse apiResponse) {
                super.onPostExecute(apiResponse);
                if (apiResponse.success) {
                    JSONArray chats = apiResponse.json.optJSONArray("chats");
                    int count;
                    if (chats != null) {
                        count = chats.length();
                    } else {
                        count = 0;
                    }
                    Log.e(logTag, "getInvolvedGeoChatsNumber: " + count);
                    listener.onCount(count);
                }
            }
        }.executeThreadPool();
    }

    /**
     * Sends eliteunsubscribe=1 with the service name under "srv".
     */
    public ApiResponse unsubscribeElite(String service) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("eliteunsubscribe", "1"));
        params.add(new BasicNameValuePair("srv", service));
        return sendRequest("a-plcard", params, false);
    }

    /**
     * Sends an event type and id to a-events.
     */
    public ApiResponse sendEvent(String type, long id) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        return sendRequest("a-events?", params, false);
    }

    /**
     * The events text is sent as one parameter.
     */
    public ApiResponse sendStatistics(String events) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("events", events));
        return sendRequest("a-statistics?", params, false);
    }

    /**
     * Requests one chat user's profile by chat and user id.
     */
    public ApiResponse requestGeoChatUserProfile(long chatId, long userId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_profile"));
        params.add(new BasicNameValuePair("chat_id", String.valueOf(chatId)));
        params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * The only request besides logout sent with isViewContact set to true. list and phone are
     * optional, and chatid is always sent.
     */
    public ApiResponse importPhoneBook(String list, String phone, long chatId) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (list != null && !list.isEmpty()) {
            params.add(new BasicNameValuePair("list", list));
        }
        if (phone != null && !phone.isEmpty()) {
            params.add(new BasicNameValuePair("phone", phone));
        }
        params.add(new BasicNameValuePair("chatid", String.valueOf(chatId)));
        return sendRequest("a-phbimport?", params, true);
    }

    /**
     * Sends act "user_improve" to the chat endpoint with no other values.
     */
    public ApiResponse requestUserImprove() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "user_improve"));
        return sendRequest("a-gchat?", params, false);
    }

    /**
     * Sends the setting on a new thread and returns code 0 at once, so the caller never learns
     * whether the server accepted it.
     */
    public ApiResponse setNotify(final String notifyName, final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("notify", notifyName));
                params.add(new BasicNameValuePair("val", value));
                // The payment source is stored before the request, so later payment calls send it
                // as psr even if this request fails.
                if ("paysource".equals(notifyName)) {
                    AppPreferences.setLastNotifyType(value);
                }
                sendRequest("a-setnotify", params, false);
            }
        }).start();
        // A fixed success response, built before the thread has finished.
        return new ApiResponse(0, null, null);
    }

    public ApiResponse requestAppAuth() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        String os = LPApplication.getInstance().getString(R.string.API_OS);
        String apiVersion = LPApplication.getInstance().getString(R.string.API_VERSION);
        // The time is in whole seconds since the epoch.
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        String scheme = LPApplication.getInstance().getString(R.string.API_SCHEME);
        // The signature is the MD5 of API version, OS, scheme, time, "0.0.7" and a string
        // resource, joined in that order. Any change to a piece or to the order changes the
        // digest.
        String signature = LPApplication.md5(apiVersion + os + scheme + time + "0.0.7"
                + LPApplication.getInstance().getString(R.string.API_TOKEN_SECRET));
        params.add(new BasicNameValuePair("ver", "0.0.7"));
        params.add(new BasicNameValuePair("os", os));
        params.add(new BasicNameValuePair("api", apiVersion));
        params.add(new BasicNameValuePair("time", time));
        params.add(new BasicNameValuePair("scheme", scheme));
        params.add(new BasicNameValuePair("sig", signature));
        // Sent with origin "ra" like a re-login, so the request manager can tell it apart from an
        // ordinary call.
        return sendRequestFull("a-appauth?", params, 0, false, "ra");
    }

    /**
     * Returns the locally stored user for the login with albums and blocks loaded, or fetches it
     * through requestUserInfo and stores it. It returns null when the request fails or the answer
     * cannot be read.
     */
    public OtherUser getOtherUser(String login) {
        OtherUser user = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
        if (user != null) {
            user.loadAlbumsAndBlocks();
        } else {
            user = null;
        }

        if (user == null) {
            ApiResponse apiResponse = LPApplication.getInstance().getApiClient().requestUserInfo(login);
            if (apiResponse.success) {
                // Only the first entry of the "user" array is used; an empty array throws and null
                // is returned.
                JSONArray users = apiResponse.json.optJSONArray("user");
                OtherUser loadedUser = new OtherUser();
                if (users != null) {
                    try {
                        if (!loadedUser.updateFromJson(users.getJSONObject(0)).success) {
                            return user;
                        }
                    } catch (Exception e) {
                        return user;
                    }
                    // A failed local save is ignored; the loaded user is still returned.
                    try {
                        loadedUser.saveAlbumsAndBlocks();
                    } catch (Exception e) {
                    }
                    user = loadedUser;
                }
            }
        }
        return user;
    }

    /**
     * Gets the count of involved geo chats from getInvolvedGeoChatsNumber, which calls it only on
     * success.
     */
    public interface GeoChatCountListener {
        void onCount(int count);
    }

    /**
     * Cancels every request in flight on the shared HTTP client; RequestManager then gives them
     * up.
     */
    public void cancelRequests() {
        // cancelAll is OkHttp's call to cancel every queued and running call of that dispatcher,
        // so it also stops requests started by any other code sharing LPApplication's client.
        LPApplication.getHttpClient().dispatcher().cancelAll();
    }

    /**
     * One cache per client, created with it; it changes the enclosing client's currentUser.
     */
    private final SessionCache cache = new SessionCache();

    public SessionCache getCache() {
        return cache;
    }

    /**
     * What the client keeps in memory between requests: the current user, dropped at start so
     * that it is read from the database again, and at logout.
     */
    public class SessionCache {
        /**
         * Starting a session does the same as clearing one.
         */
        public void init() {
            clear();
        }

        /**
         * Only the cached user is dropped. The request manager, the profile-loading flag and the
         * database rows stay, so the next getCurrentUser reads the newest stored row again.
         */
        public void clear() {
            currentUser = null;
        }
    }
}
