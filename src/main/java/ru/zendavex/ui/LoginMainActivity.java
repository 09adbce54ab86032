package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.login.widget.LoginButton;
import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import ru.zendavex.app.LPApplication;

/**
 * Login entry screen. Every route ends in a child started with request code 1. When one of those
 * returns anything but RESULT_CANCELED, this screen closes.
 */
public class LoginMainActivity extends BaseActivity implements View.OnClickListener {
    public ru.ok.android.sdk.a_2 okApi;
    com.facebook.f facebookCallbackManager;
    com.google.android.gms.common.api.f googleApiClient;

    /**
     * Must differ from 1, which onActivityResult treats as a finished login child.
     */
    int googleSignInRequestCode = 1087;

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.facebook.o.a(getApplicationContext());

        setContentView(R.layout.activity_login);

        // The translucent status and navigation flags exist only from API 19 on.
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Kept for the anonymous callbacks below, which reach this activity through that.activity.
        final LoginMainActivity that = this;
        this.activity = this;

        findViewById(R.id.login_btn_auth).setOnClickListener(this);
        findViewById(R.id.login_btn_create_new).setOnClickListener(this);
        findViewById(R.id.login_btn_login_vkontakte).setOnClickListener(this);
        findViewById(R.id.login_btn_login_ok).setOnClickListener(this);
        findViewById(R.id.login_btn_login_mailru).setOnClickListener(this);
        findViewById(R.id.login_btn_login_google).setOnClickListener(this);

        facebookCallbackManager = com.facebook.f.a_2.a();
        // The "social" extra selects the network by index: 0 VK, 1 Mail.ru, 2 Facebook, 3 OK, 4
        // Google. These match the arrays in LoginSocialAuthorizationActivity.
        com.facebook.login.i.a().a(facebookCallbackManager, new com.facebook.i<com.facebook.login.k>() {
            @Override
            public void a(com.facebook.login.k loginResult) {
                Intent intent = new Intent(that.activity, LoginSocialAuthorizationActivity.class);
                intent.putExtra("social", 2);
                intent.putExtra("token", String.valueOf(loginResult.a().b()));
                // An empty user_id is dropped, since authorizeWithServer skips empty values.
                intent.putExtra("user_id", "");
                // Remaining token lifetime in milliseconds. An expiry one hour ahead gives
                // "3600000". It goes negative if the token has already expired.
                intent.putExtra("expires_in", String.valueOf((loginResult.a().c().getTime() - System.currentTimeMillis())));
                startActivityForResult(intent, 1);
            }

            // Cancel and error leave the user on this screen with no message.
            @Override
            public void a() {
            }

            @Override
            public void a(com.facebook.l error) {
            }
        });

        findViewById(R.id.login_btn_login_facebook_wrapper).setOnClickListener(this);
        findViewById(R.id.login_btn_login_facebook).setOnClickListener(this);
        LoginButton buttonFacebook = (LoginButton) findViewById(R.id.login_btn_login_facebook);
        buttonFacebook.setReadPermissions("public_profile", "user_friends", "email");
        buttonFacebook.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        buttonFacebook.setCompoundDrawablePadding(0);
        buttonFacebook.setPadding(0, 0, 0, 0);
        buttonFacebook.setText("");

        okApi = ru.ok.android.sdk.a_2.a(LPApplication.getInstance(), getResources().getString(R.string.OK_APP_ID),
                getResources().getString(R.string.OK_PRIVATE_KEY), getResources().getString(R.string.OK_PUBLIC_KEY));
        okApi.a(new ru.ok.android.sdk.b_2() {
            @Override
            public void a(String token) {
                Intent intent = new Intent(getBaseContext(), LoginSocialAuthorizationActivity.class);
                intent.putExtra("social", 3);
                intent.putExtra("token", token);
                // Empty user_id and expires_in are left out of the post, so only the token reaches
                // the server.
                intent.putExtra("user_id", "");
                intent.putExtra("expires_in", "");
                startActivityForResult(intent, 1);
            }

            @Override
            public void b() {
            }

            @Override
            public void a() {
            }
        });

        // Runs on every creation, before any button can be tapped.
        LPApplication.getInstance().resetAuth();

        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                .b()
                .c()
                .a()
                .a(getString(R.string.server_client_id))
                .d();

        googleApiClient = new com.google.android.gms.common.api.f.a_2(this)
                .a(com.google.android.gms.auth.api.a_2.e, gso)
                .b();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // social logins need a working connection first
        if (id != R.id.login_btn_auth &&
                id != R.id.login_btn_create_new) {
            // true marks a social login, unlike the false passed from NoConnectionActivity. A
            // false result ends the tap without starting anything.
            if (!LPApplication.getInstance().getApi().checkConnection(true)) {
                return;
            }
        }

        switch (id) {
            case R.id.login_btn_auth:
                this.startActivityForResult(new Intent(this, LoginAuthorizationActivity.class), 1);
                LPApplication.logEventWithParams("start_login", null);
                break;

            case R.id.login_btn_create_new:
                this.startActivityForResult(new Intent(this, LoginCreateUserActivity.class), 1);
                LPApplication.logEventWithParams("start_registration", null);
                break;

            case R.id.login_btn_login_google:
                // The outcome returns under googleSignInRequestCode and is handled on its own in
                // onActivityResult.
                startActivityForResult(com.google.android.gms.auth.api.a_2.h.a(googleApiClient), googleSignInRequestCode);
                break;

            case R.id.login_btn_login_vkontakte:
                // The VK result arrives in onActivityResult, where the VK handler picks it up.
                com.vk.sdk.f.a(this, LoginSocialAuthorizationActivity.vkScopes);
                LPApplication.logEventWithParams("start_social_vk", null);
                break;

            case R.id.login_btn_login_ok:
                // This button uses the web flow with no token. The okApi callback registered in
                // onCreate is a separate token route.
                Intent i = new Intent(this, LoginSocialAuthorizationActivity.class);
                i.putExtra("usewebauth", true);
                i.putExtra("social", 3);
                startActivityForResult(i, 1);
                LPApplication.logEventWithParams("start_social_ok", null);
                break;

            // No break. After forwarding the tap to the LoginButton, which runs the Facebook login
            // itself, control falls into the next case.
            case R.id.login_btn_login_facebook_wrapper:
                findViewById(R.id.login_btn_login_facebook).callOnClick();
            case R.id.login_btn_login_facebook:
                LPApplication.logEventWithParams("start_social_facebook", null);
                break;

            case R.id.login_btn_login_mailru:
                Intent intent = new Intent(getBaseContext(), LoginSocialAuthorizationActivity.class);
                intent.putExtra("usewebauth", true);
                intent.putExtra("social", 1);
                startActivityForResult(intent, 1);
                LPApplication.logEventWithParams("start_social_mailru", null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the VK handler and facebookCallbackManager first, whatever its
        // request code.
        com.vk.sdk.f.a(requestCode, resultCode, data, new com.vk.sdk.d<com.vk.sdk.b_2>() {
            @Override
            public void a(com.vk.sdk.b_2 res) {
                Log.v("TEST", "VK userID:" + res.c);
                Intent i = new Intent(activity, LoginSocialAuthorizationActivity.class);
                i.putExtra("social", 0);
                i.putExtra("token", String.valueOf(res.a));
                i.putExtra("user_id", String.valueOf(res.c));
                i.putExtra("expires_in", String.valueOf(res.b));

                if(res.g_3 != null) {
                    i.putExtra("email", res.g_3);
                }
                startActivityForResult(i, 1);
            }

            @Override
            public void a(com.vk.sdk.a.b_2 error) {

            }
        });

        facebookCallbackManager.a(requestCode, resultCode, data);

        if (requestCode == googleSignInRequestCode) {
            com.google.android.gms.auth.api.signin.d result = com.google.android.gms.auth.api.a_2.h.a(data);
            Log.v("TEST", "result:" + result.b() + " result:" + result.c());
            // A failed sign-in is dropped silently. Only a successful one goes on to the server.
            if (result.c()) {
                GoogleSignInAccount acct = result.a();
                String accessToken = acct.b();

                Intent intent = new Intent(activity, LoginSocialAuthorizationActivity.class);
                intent.putExtra("social", 4);
                intent.putExtra("email", acct.c());
                intent.putExtra("token", String.valueOf(accessToken));
                Log.v("TEST", "google login id:" + acct.a() + " token len:" + accessToken.length());

                startActivityForResult(intent, 1);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // LoginSocialAuthorizationActivity sets RESULT_CANCELED up front and RESULT_OK only after
        // a server errno of 0.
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
        // okApi is always assigned in onCreate.
        okApi.b();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Сохранение состоянияActivity
        super.onSaveInstanceState(savedInstanceState);
    }
}
