/*
 * Entry screen for signing in: it wires the password-login and registration buttons and five
 * social providers, and turns each provider's result into an Intent for
 * LoginSocialAuthorizationActivity. That Intent carries a numeric social id (0 VK, 1 Mail.ru, 2
 * Facebook, 3 Odnoklassniki, 4 Google, the indexes of that class's socialNames) and a token.
 * onClick starts each flow, and SDK results come back either through the callbacks registered in
 * onCreate or through onActivityResult, which hands every result to the VK, Facebook and Google
 * handlers. Every child screen is started with request code 1, and this screen finishes when one
 * of them returns anything other than RESULT_CANCELED.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

import ru.zendavex.app.LPApplication;

public class LoginMainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate, where its token listener is attached; onDestroy removes that listener.
     */
    public Odnoklassniki okApi;
    CallbackManager facebookCallbackManager;
    GoogleApiClient googleApiClient;

    /**
     * Marks Google sign-in results in onActivityResult and keeps them apart from request code 1,
     * which every child login screen uses.
     */
    int googleSignInRequestCode = 1087;

    /**
     * Set to this in onCreate and used as the Intent context inside the anonymous SDK callbacks.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized before setContentView inflates the layout that holds its
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login);

        // Translucent status and navigation bars are applied only from API level 19 on.
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // that and the activity field give the anonymous callbacks below a reference to this
        // screen.
        final LoginMainActivity that = this;
        this.activity = this;

        findViewById(R.id.login_btn_auth).setOnClickListener(this);
        findViewById(R.id.login_btn_create_new).setOnClickListener(this);
        findViewById(R.id.login_btn_login_vkontakte).setOnClickListener(this);
        findViewById(R.id.login_btn_login_ok).setOnClickListener(this);
        findViewById(R.id.login_btn_login_mailru).setOnClickListener(this);
        findViewById(R.id.login_btn_login_google).setOnClickListener(this);

        // Facebook results reach this manager from onActivityResult, and it calls the callback
        // registered here.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Intent intent = new Intent(that.activity, LoginSocialAuthorizationActivity.class);
                intent.putExtra("social", 2);
                intent.putExtra("token", String.valueOf(loginResult.getAccessToken().getToken()));
                intent.putExtra("user_id", "");
                // expires_in is the time left on the token in milliseconds, so an expiry one hour
                // ahead gives about "3600000". The empty user_id is dropped later, when the server
                // request is built.
                intent.putExtra("expires_in", String.valueOf((loginResult.getAccessToken().getExpires().getTime() - System.currentTimeMillis())));
                startActivityForResult(intent, 1);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

        // The wrapper is the tap target; see its case in onClick, which forwards the tap to the
        // real button.
        findViewById(R.id.login_btn_login_facebook_wrapper).setOnClickListener(this);
        findViewById(R.id.login_btn_login_facebook).setOnClickListener(this);
        LoginButton buttonFacebook = (LoginButton) findViewById(R.id.login_btn_login_facebook);
        // The LoginButton asks for profile, friends and email read permissions, and its icon,
        // padding and text are cleared so it shows blank.
        buttonFacebook.setReadPermissions("public_profile", "user_friends", "email");
        buttonFacebook.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        buttonFacebook.setCompoundDrawablePadding(0);
        buttonFacebook.setPadding(0, 0, 0, 0);
        buttonFacebook.setText("");

        // The Odnoklassniki instance is built from the app id and key strings in resources. A
        // token it delivers is forwarded with social id 3 and no user id or expiry.
        okApi = Odnoklassniki.createInstance(LPApplication.getInstance(), getResources().getString(R.string.OK_APP_ID),
                getResources().getString(R.string.OK_PRIVATE_KEY), getResources().getString(R.string.OK_PUBLIC_KEY));
        okApi.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                Intent intent = new Intent(getBaseContext(), LoginSocialAuthorizationActivity.class);
                intent.putExtra("social", 3);
                intent.putExtra("token", token);
                intent.putExtra("user_id", "");
                intent.putExtra("expires_in", "");
                startActivityForResult(intent, 1);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onCancel() {
            }
        });

        // logoutCleanup runs each time this screen is created, before any login begins.
        LPApplication.getInstance().logoutCleanup();

        // Google sign-in asks for email, profile, id and an ID token for the server's client id.
        // onActivityResult forwards that ID token as the token extra.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestId()
                .requestIdToken(getString(R.string.server_client_id))
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // social logins need a working connection first
        if (id != R.id.login_btn_auth &&
                id != R.id.login_btn_create_new) {
            // When the connection check fails, the social tap does nothing more.
            if (!LPApplication.getInstance().getApiClient().checkConnection(true)) {
                return;
            }
        }

        switch (id) {
            case R.id.login_btn_auth:
                // The password and registration screens both use request code 1, so a result from
                // them that is not canceled also closes this screen.
                this.startActivityForResult(new Intent(this, LoginAuthorizationActivity.class), 1);
                LPApplication.logEvent("start_login", null);
                break;

            case R.id.login_btn_create_new:
                this.startActivityForResult(new Intent(this, LoginCreateUserActivity.class), 1);
                LPApplication.logEvent("start_registration", null);
                break;

            case R.id.login_btn_login_google:
                // The result comes back to onActivityResult under googleSignInRequestCode.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), googleSignInRequestCode);
                break;

            case R.id.login_btn_login_vkontakte:
                // The VK result returns through onActivityResult, and the scopes are shared from
                // LoginSocialAuthorizationActivity.
                VKSdk.login(this, LoginSocialAuthorizationActivity.vkScopes);
                LPApplication.logEvent("start_social_vk", null);
                break;

            case R.id.login_btn_login_ok:
                // Odnoklassniki here goes through the web flow of LoginSocialAuthorizationActivity
                // (usewebauth), not through okApi.
                Intent i = new Intent(this, LoginSocialAuthorizationActivity.class);
                i.putExtra("usewebauth", true);
                i.putExtra("social", 3);
                startActivityForResult(i, 1);
                LPApplication.logEvent("start_social_ok", null);
                break;

            // The tap is forwarded to the LoginButton, which runs the Facebook login itself and
            // comes back through this listener under its own id, where the event is logged.
            case R.id.login_btn_login_facebook_wrapper:
                findViewById(R.id.login_btn_login_facebook).callOnClick();
                break;
            case R.id.login_btn_login_facebook:
                LPApplication.logEvent("start_social_facebook", null);
                break;

            case R.id.login_btn_login_mailru:
                // Mail.ru uses the same web flow with social id 1.
                Intent intent = new Intent(getBaseContext(), LoginSocialAuthorizationActivity.class);
                intent.putExtra("usewebauth", true);
                intent.putExtra("social", 1);
                startActivityForResult(intent, 1);
                LPApplication.logEvent("start_social_mailru", null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result is offered to the VK SDK first. On a VK token, the token, user id, expiry
        // and, when present, email are passed on with social id 0.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                Log.v("TEST", "VK userID:" + res.userId);
                Intent i = new Intent(activity, LoginSocialAuthorizationActivity.class);
                i.putExtra("social", 0);
                i.putExtra("token", String.valueOf(res.accessToken));
                i.putExtra("user_id", String.valueOf(res.userId));
                i.putExtra("expires_in", String.valueOf(res.expiresIn));

                if(res.email != null) {
                    i.putExtra("email", res.email);
                }
                startActivityForResult(i, 1);
            }

            @Override
            public void onError(VKError error) {

            }
        });

        // The same result then goes to Facebook's manager, which fires the callback registered in
        // onCreate on success.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == googleSignInRequestCode) {
            // Only results carrying googleSignInRequestCode are parsed as Google sign-in, and a
            // failed sign-in starts nothing.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.v("TEST", "result:" + result.getStatus() + " result:" + result.isSuccess());
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                String accessToken = acct.getIdToken();

                Intent intent = new Intent(activity, LoginSocialAuthorizationActivity.class);
                // Google passes the account email and the ID token.
                // LoginSocialAuthorizationActivity reads this email extra back when it builds a
                // registration screen.
                intent.putExtra("social", 4);
                intent.putExtra("email", acct.getEmail());
                intent.putExtra("token", String.valueOf(accessToken));
                Log.v("TEST", "google login id:" + acct.getId() + " token len:" + accessToken.length());

                startActivityForResult(intent, 1);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // LoginSocialAuthorizationActivity sets RESULT_CANCELED on start and RESULT_OK only when
        // the server answers code 0. Among its outcomes, only that one closes this screen.
        if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the token listener, which holds a reference to this activity, from the
        // Odnoklassniki instance.
        okApi.removeTokenRequestListener();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Сохранение состоянияActivity
        super.onSaveInstanceState(savedInstanceState);
    }
}
