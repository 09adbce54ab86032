/*
 * Completes a social login with the app's server, steered by two extras: a social id, which
 * indexes socialNames, osysCodes, socialIcons and socialTitles, and the usewebauth flag. Without
 * the flag, authorizeWithServer posts the SDK's token to the server. With it, a WebView loads a
 * URL taken from the profile response and watches redirects for a fragment holding errno and sess.
 * Both paths save sess as the ext_session cookie and branch on the code: 0 opens home, 2 goes
 * through buildSocialUserIntent, and others reach the login screen; the server path also sends
 * code 12 to the web flow. The result stays RESULT_CANCELED except on code 0.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.SessionCookieManager;

@SuppressLint("SetJavaScriptEnabled")
public class LoginSocialAuthorizationActivity extends BaseActivity {

    private static final String LOG_TAG = LoginSocialAuthorizationActivity.class.getSimpleName();
    /**
     * LoginMainActivity reads these when starting the VK SDK login.
     */
    public static final String[] vkScopes = new String[]{"notify", "friends", "wall", "email"};
    /**
     * These arrays are indexed by the social id, so the id must be 0 to 4. osysCodes supplies the
     * osys value posted to the server.
     */
    public static final String[] socialNames = new String[]{"VK", "Mail.ru", "FB", "OK", "GOOGLE"};
    public static final String[] osysCodes = new String[]{"3", "5", "4", "6", "16"};
    public static final int[] socialIcons = new int[]{R.drawable.social_vk_icon, R.drawable.social_mr_icon, R.drawable.social_fb_icon, R.drawable.social_ok_icon, R.drawable.social_gl_icon};
    private static final String socialTitles[] = new String[]{"ВКонтакте", "Mail.ru", "Facebook", "Одноклассники", "Google"};

    /**
     * Requested in the web flow; the detail object of its reply holds the per-network URL that the
     * WebView opens.
     */
    private String profileRequestPath = "a-myprofile";
    private Context context = this;
    private WebView webView;

    /**
     * Set when the background task completes and read on the UI thread to load the URL.
     */
    private String pendingUrl;
    /**
     * Kept for buildSocialUserIntent, which passes it on as social_id.
     */
    private int socialId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LPApplication.logEvent("login_social", null);

        Bundle bundle = getIntent().getExtras();

        // Without a social id there is nothing to authorize, so the screen closes at once.
        if (bundle == null || !bundle.containsKey("social")) {
            finish();
            return;
        }

        final int social = bundle.getInt("social");
        socialId = social;

        final boolean useOldWebAuth = bundle.getBoolean("usewebauth", false);
        // The result stays canceled unless a code 0 reply sets RESULT_OK, so the calling screen
        // closes only on success.
        setResult(Activity.RESULT_CANCELED);

        String access_token, user_id, expires_in;

        final LoginSocialAuthorizationActivity that = this;
        Log.v("TEST", "useOldWebAuth:" + useOldWebAuth);
        if (!useOldWebAuth) {
            // Facebook (2), Odnoklassniki (3) and VK (0) pass token, user id and expiry, and
            // authorizeWithServer drops any that are null or empty. Google (4) passes only its ID
            // token; its email extra is read later by buildSocialUserIntent.
            switch (social) {
                case 2:
                    access_token = bundle.getString("token");
                    user_id = bundle.getString("user_id");
                    expires_in = bundle.getString("expires_in");
                    authorizeWithServer(social, access_token, user_id, expires_in, null);
                    break;

                case 3:
                    access_token = bundle.getString("token");
                    user_id = bundle.getString("user_id");
                    expires_in = bundle.getString("expires_in");

                    authorizeWithServer(social, access_token, user_id, expires_in, null);
                    break;

                case 4:
                    access_token = bundle.getString("token");
                    authorizeWithServer(social, access_token, null, null, null);
                    break;

                case 0:
                    access_token = bundle.getString("token");
                    user_id = bundle.getString("user_id");

                    expires_in = bundle.getString("expires_in");

                    authorizeWithServer(social, access_token, user_id, expires_in, null);
                    break;
            }
        } else {
            setContentView(R.layout.activity_login_social_auth);

            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            // All WebView cookies are removed before the web login starts.
            cookieManager.removeAllCookie();

            webView = (WebView)findViewById(R.id.login_social_auth_webview);
            // A placeholder page is shown while the URL is fetched in the background.
            webView.loadData("loading please wait", "text/html", "utf-8");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // On VK (0), a URL containing user_denied closes the screen, though loading
                    // still continues below.
                    if(url.contains("user_denied") && social == 0) {
                        that.finish();
                    }
                    Log.v("TEST", "Social URL:" + withoutQueryAndFragment(url));
                    // the URL fragment carries the server's errno and session values
                    int trim_index = url.indexOf("#");
                    // trim_index > 0 skips URLs without a fragment, and fragment keeps the leading
                    // #.
                    if(trim_index > 0) {
                        String fragment = url.substring(trim_index);
                        String errnoKey = "errno";
                        int errnoKeyPos = fragment.indexOf(errnoKey);

                        String sessKey = "sess";
                        int sessKeyPos = fragment.indexOf(sessKey);

                        // Only a fragment with both keys, on an accepted host, is taken as the
                        // server's answer. The parsing assumes "=" after each key and one
                        // separator before sess. Example: for #errno=2&sess=abc, errnoKeyPos is 1
                        // and sessKeyPos is 9, so errnoCode is the text from index 7 to 8, "2",
                        // and sess starts at index 14, "abc".
                        if(errnoKeyPos >= 0 && sessKeyPos > 0 && isServiceHost(url)) {
                            String errnoCode = fragment.substring(errnoKeyPos + 1 + errnoKey.length(), sessKeyPos - 1);
                            final String sess = fragment.substring(sessKeyPos + sessKey.length() + 1);

                            try {
                                URI uri = new URI(LPApplication.baseServerApiUrl);
                                HttpCookie uidCookie = new HttpCookie("ext_session", sess);
                                uidCookie.setVersion(0);
                                uidCookie.setDomain(".dating-service.example");
                                uidCookie.setPath("/");

                                // The session becomes the ext_session cookie for the API server
                                // URL and is persisted. Any failure here turns errnoCode into -1,
                                // which leads to the login screen.
                                SessionCookieManager.getInstance().getCookieStore().add(uri, uidCookie);
                                SessionCookieManager.getInstance().saveCookies(true);
                            } catch (Exception e) {
                                errnoCode = String.valueOf(-1);
                            }

                            Log.v("TEST", "Social URL: errnoCode " + errnoCode);
                            final String errnoCodeFinal = errnoCode;
                            // The outcome is handled off the UI thread, because case 2 calls
                            // buildSocialUserIntent, whose registration request returns its
                            // response directly.
                            new Thread(){
                                @Override
                                public void run(){
                                    Intent intent;

                                    int errnoCodeInt = Integer.parseInt(errnoCodeFinal);
                                    // Code 0 leads to the home screen with RESULT_OK. Code 2 leads
                                    // to a prefilled registration or login screen, or simply
                                    // closes when buildSocialUserIntent returns null. Any other
                                    // code leads to the login screen.
                                    switch (errnoCodeInt) {
                                        case 0:
                                            intent = LPApplication.getInstance().getHomeIntent();

                                            LPApplication.getInstance().onLoginSuccess();
                                            that.setResult(Activity.RESULT_OK);
                                            break;

                                        case 2:
                                            intent = buildSocialUserIntent();
                                            if(intent == null) {
                                                that.finish();
                                                return;
                                            }
                                            break;

                                        default:
                                            intent = LPApplication.getInstance().getLoginIntent();

                                            break;
                                    }

                                    that.startActivity(intent);
                                    that.finish();
                                }
                            }.start();
                        }
                    }

                    // Every URL, matched or not, is loaded in this same WebView, and returning
                    // true keeps the WebView from handling it on its own.
                    view.loadUrl(url);

                    Log.v(LOG_TAG, withoutQueryAndFragment(url));

                    return true;
                }
            });

            // Fetches the provider URL off the UI thread and then loads it in the WebView; a null
            // result closes the screen.
            ProgressTask connectToSocialTask = new ProgressTask(this, "connect to " + socialTitles[social]) {
                private String fetchSocialToken(Integer... sid) {
                    String accessToken = null;
                    try {
                        // The profile request is sent once and, if reading detail throws, sent a
                        // second time. A second failure reaches the outer catch.
                        ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequest(profileRequestPath, null, false);

                        JSONObject jsonAccessToken = null;
                        // A reply that is neither successful nor code 1 leaves jsonAccessToken
                        // null. The lookup below then throws, the error is logged and null is
                        // returned.
                        if (apiResponse.success || apiResponse.code == 1) {
                            try {
                                jsonAccessToken = apiResponse.json.getJSONObject("detail");
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "", e);

                                apiResponse = LPApplication.getInstance().getApiClient().sendRequest(profileRequestPath, null, false);
                                jsonAccessToken = apiResponse.json.getJSONObject("detail");
                            }
                        }

                        // The detail key depends on the network: od for 3, mr for 1, vk for 0. Any
                        // other id keeps accessToken null, so the screen closes. The value found
                        // is later loaded as a URL.
                        switch (social) {
                            case 3:
                                accessToken = jsonAccessToken.getString("od");
                                break;

                            case 1:
                                accessToken = jsonAccessToken.getString("mr");
                                break;

                            case 0:
                                accessToken = jsonAccessToken.getString("vk");
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "", e);
                    }
                    return accessToken;
                }

                @Override protected Object doInBackground(Object[] params) {
                    return fetchSocialToken((Integer[]) params);
                }

                // Called from onPostExecute. The base onPostExecute runs first, and a null token
                // then closes the screen.
                protected void handleToken(String token) {
                    super.onPostExecute(token);
                    if (token == null) {
                        that.finish();
                        return;
                    }

                    // pendingUrl carries the value into the Runnable, which loads it on the UI
                    // thread.
                    pendingUrl = token;
                    that.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(pendingUrl);
                        }
                    });
                }

                @Override protected void onPostExecute(Object o) {
                    handleToken((String) o);
                }

            };
            connectToSocialTask.executeThreadPool(new Integer[]{Integer.valueOf(social)});
        }
    }

    /**
     * Posts the SDK token to a-oauth_token/ in a ProgressTask and routes the user based on the
     * reply. userId, expiresIn and email are sent only when non-empty, and email only for VK (0).
     */
    private void authorizeWithServer(final int socialType, final String accessToken, final String userId, final String expiresIn, final String email) {
        final LoginSocialAuthorizationActivity that = this;

        ProgressTask loginToServerTask = new ProgressTask(this, "connect to " + socialTitles[socialType]) {
            @Override protected Object doInBackground(Object[] params) {
                return requestAuthorization((Integer[]) params);
            }

            @Override protected void onPostExecute(Object o) {
                handleAuthResponse((ApiResponse) o);
            }

            protected ApiResponse requestAuthorization(Integer... params) {
                // params[0] is the socialType passed at the end of this method and picks the osys
                // code; for example, Google (4) sends osysCodes[4].
                Integer sid = params[0];

                ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

                postData.add(new BasicNameValuePair("osys", osysCodes[sid]));
                postData.add(new BasicNameValuePair("access_token", accessToken));

                if (userId != null && !userId.isEmpty()) {
                    postData.add(new BasicNameValuePair("user_id", userId));
                }

                if (expiresIn != null && !expiresIn.isEmpty()) {
                    postData.add(new BasicNameValuePair("expires_in", expiresIn));
                }

                if (socialType == 0 && email != null && !email.isEmpty()) {
                    postData.add(new BasicNameValuePair("email", email));
                }

                ApiResponse apiResponse = LPApplication.getInstance().getApiClient().sendRequest("a-oauth_token/", postData, false);

                Log.v("TEST", "response errno:" + apiResponse.code);

                return apiResponse;
            }

            protected void handleAuthResponse(final ApiResponse response) {
                // The base onPostExecute runs first. The rest runs on a new thread, because case 2
                // calls buildSocialUserIntent, whose request returns its response directly.
                super.onPostExecute(response);

                new Thread() {
                    @Override
                    public void run() {
                        Intent intent;
                        int errno = response.code;

                        try {
                            // response.url is parsed as the reply's JSON text. sess is read from
                            // detail when present, otherwise from the top level. A missing sess or
                            // bad JSON sets errno to -1, so the user lands on the login screen.
                            String cookie = new JSONObject(response.url).has("detail")? new JSONObject(response.url).getJSONObject("detail").getString("sess") : new JSONObject(response.url).getString("sess");
                            URI uri = new URI(LPApplication.baseServerApiUrl);
                            HttpCookie uidCookie = new HttpCookie("ext_session", cookie);
                            uidCookie.setVersion(0);
                            uidCookie.setDomain(".dating-service.example");
                            uidCookie.setPath("/");

                            SessionCookieManager.getInstance().getCookieStore().add(uri, uidCookie);
                            SessionCookieManager.getInstance().saveCookies(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errno = -1;
                        }

                        // Only code 0 sets RESULT_OK; every other branch leaves the result
                        // canceled.
                        switch (errno) {
                            case 0:
                                intent = LPApplication.getInstance().getHomeIntent();

                                LPApplication.getInstance().onLoginSuccess();
                                that.setResult(Activity.RESULT_OK);
                                break;

                            case 2:
                                intent = buildSocialUserIntent();
                                if(intent == null) {
                                    that.finish();
                                    return;
                                }
                                break;

                            case 12:
                                // retry the same network through the web flow
                                LPApplication.getInstance().logoutCleanup();
                                // The web flow is started with plain startActivity, not for a
                                // result, and this screen closes.
                                Intent forceEmailCheckIntent = new Intent(that.context, LoginSocialAuthorizationActivity.class);
                                forceEmailCheckIntent.putExtra("usewebauth", true);
                                forceEmailCheckIntent.putExtra("social", socialType);
                                that.startActivity(forceEmailCheckIntent);
                                that.finish();

                                // The reply and the values that were sent are logged to Flurry.
                                // The return then skips the shared startActivity below.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("serverResponse", response.url);
                                params.put("social_id", String.valueOf(socialType));
                                params.put("user_id", userId);
                                params.put("expires_in", expiresIn);
                                params.put("email", email);
                                params.put("response.code", String.valueOf(response.code));
                                FlurryAgent.logEvent("requestSocialAuthServer", params);

                                return;

                            default:
                                // Other codes, including -1 from a failed cookie step, run
                                // logoutCleanup and go to the login screen.
                                LPApplication.getInstance().logoutCleanup();
                                intent = LPApplication.getInstance().getLoginIntent();
                                break;
                        }

                        that.startActivity(intent);
                        that.finish();
                    }
                }.start();
            }
        };
        loginToServerTask.executeThreadPool(new Integer[]{Integer.valueOf(socialType)});
    }

    /**
     * Accepts the host of LPApplication.baseServerApiUrl, the service domain itself, or any
     * subdomain of it. Because the suffix starts with a dot, a host that only ends in the same
     * letters without that dot is refused. A URL with no host returns false.
     */
    private static boolean isServiceHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        // the configured API server's own host is accepted too
        return host.equalsIgnoreCase(Uri.parse(LPApplication.baseServerApiUrl).getHost())
                || host.equals("dating-service.example") || host.endsWith(".dating-service.example");
    }

    /**
     * Cuts the URL at whichever of ? or # comes first, for logging. For example, "a/b?c#d" gives
     * "a/b", "a#b?c" gives "a", and null gives null.
     */
    private static String withoutQueryAndFragment(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0 && query < end) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * Runs on a worker thread. It asks the server for registration info and builds an Intent
     * prefilled from it, or returns null after showing the server's message as a toast.
     */
    private Intent buildSocialUserIntent() {
        Bundle bundle = getIntent().getExtras();
        String login = null, nick = null, sex = null, sexpref = null, bday = null, photourl = "";

        final ApiResponse response = LPApplication.getInstance().getApiClient().requestRegistrationInfo();
        // Codes 0 and 4 carry profile data, nested under detail when that key is present.
        if (response.code == 0 || response.code == 4) {
            JSONObject json;
            try {
                json = new JSONObject(response.url);

                json = json.has("detail") ? json.getJSONObject("detail") : json;

                if (bundle != null) {
                    // The email extra from the starting Intent is the fallback login, and a login
                    // field in the reply replaces it.
                    login = bundle.getString("email");
                }

                if (json.has("login")) {
                    login = json.getString("login");
                }

                if (json.has("name")) {
                    nick = json.getString("name");
                }

                if (json.has("pol")) {
                    sex = json.getString("pol");
                }

                if (json.has("looksex")) {
                    sexpref = json.getString("looksex");
                }

                if (json.has("bday") && json.has("bmonth") && json.has("byear")) {
                    // The birthday is day.month.year as the server sends them and needs all three
                    // keys; bday 5, bmonth 7, byear 1990 gives "5.7.1990".
                    bday = String.format("%s.%s.%s", json.getString("bday"), json.getString("bmonth"), json.getString("byear"));
                }

                if (json.has("photourl")) {
                    photourl = json.getString("photourl");
                }

            } catch (JSONException e) {
                Log.v(LOG_TAG, e.toString());
                return null;
            }
        } else {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("serverResponse", response.url);
                params.put("response.code", String.valueOf(response.code));
                FlurryAgent.logEvent("requestSocialAuthServer 2", params);
            } catch(Exception e) {
                // any error ignore
            }
            // The toast is posted to the UI thread, since this method runs on a worker thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);
                }
            });

            Log.v("TEST", "soc auth error:" + response.message);
            return null;
        }

        Intent intent;
        // Code 4 with a known login opens LoginAuthorizationActivity flagged social; every other
        // case opens LoginCreateUserActivity.
        if (response.code == 4 && login != null) {
            intent = new Intent(context, LoginAuthorizationActivity.class);
            intent.putExtra("social", true);
        } else {
            intent = new Intent(context, LoginCreateUserActivity.class);
        }

        intent.putExtra("social_auth", true);

        if (login != null) { intent.putExtra("login", login); }
        if (nick != null) { intent.putExtra("nick", nick); }
        if (bday != null) { intent.putExtra("birthday", bday); }
        if (sex != null) { intent.putExtra("sex", sex); }
        if (sexpref != null) { intent.putExtra("sexpref", sexpref); }

        // photourl defaults to an empty string, so this extra is always present.
        intent.putExtra("photourl", photourl);
        intent.putExtra("social_id", socialId);

        return intent;
    }
}
