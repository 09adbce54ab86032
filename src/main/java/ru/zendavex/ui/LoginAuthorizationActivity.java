/*
 * Runs the login screen. It restores the last saved login and password, or in social mode takes
 * the login from the intent extras and hides the login row. attemptLogin trims and validates the
 * input and, when isQip is set, adjusts the login. It then calls authorize on a ProgressTask
 * background thread. A success, or a result with code 4, calls onLoginSuccess, starts
 * LPApplication's start intent and returns RESULT_OK. The reminder button either requests a
 * reminder directly (social mode) or opens PasswordReminderMainActivity.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.KeyboardWatcher;
import ru.zendavex.utill.ProgressTask;

//Форма аутентификации пользователя

public class LoginAuthorizationActivity extends BaseActivity implements View.OnClickListener, KeyboardWatcher.KeyboardListener {

    /**
     * Holds this Activity so the anonymous ProgressTask subclasses and the keyboard callback can
     * reach it. It is assigned at the top of onCreate, before any listener or task uses it.
     */
    private Activity activity;

    private EditText loginInput = null;
    private EditText passwordInput = null;
    /**
     * This is true only when the intent carries a "social" extra set to true. It changes the
     * visible rows, which empty-field message is shown, the reminder flow and the cleanup done on
     * back press.
     */
    private boolean  socialLogin;

    /**
     * Read from the "isQIP" extra. When true, attemptLogin appends a fixed domain suffix to bare
     * logins and rejects any other e-mail address.
     */
    private boolean isQip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        LPApplication.trackScreen("login");

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_login_auth_user);
        Toolbar toolbar= (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Pushes the toolbar's top margin down by the status bar height reported by LPApplication.
        params.setMargins(0, LPApplication.getStatusBarHeight(this),0,0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.str_login_title);

        //Начальное значение
        setResult(RESULT_CANCELED);


        // The extras are only dereferenced after hasExtra has confirmed a value exists, so a null
        // bundle is never touched on that path.
        Bundle extras = getIntent().getExtras();

        if(getIntent().hasExtra("social")) {
            socialLogin = extras.getBoolean("social");
        }

        boolean flurry = socialLogin;

        KeyboardWatcher.setKeyboardListener(this, this);

        loginInput = (EditText) findViewById(R.id.user_login);
        String saveLastLogin = AppPreferences.getLastUserLogin();
        loginInput.setText(saveLastLogin);
        // Puts the cursor after the restored login; a null from getLastUserLogin would fail on
        // length().
        loginInput.setSelection(saveLastLogin.length());

        passwordInput = ((EditText) findViewById(R.id.user_password));
        // Prefills the password that attemptLogin stored on the previous attempt.
        String saveLastPassword = AppPreferences.getLastUserLogin2();
        passwordInput.setText(saveLastPassword);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Login starts on the IME Done action without the connection check the button
                // does. Returning false leaves the IME's default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) attemptLogin();
                return false;
            }
        });

        if(socialLogin) {
            TextView login = (TextView)findViewById(R.id.user_login_social_row);
            // The social account name from the "login" extra is formatted into the banner text.
            login.setText(String.format(getResources().getString(R.string.str_social_mount_to_game_meet), extras.getString("login")));
            login.setVisibility(View.VISIBLE);

            //Добавляем на тайтл лого соцсетей
            TextView title = (TextView)findViewById(R.id.actionbar_title);
            title.setText(title.getText() + "\u00A0+\u00A0");
            int socialNetworkId = extras.getInt("social_id");
            ImageView socialIcon = (ImageView) findViewById(R.id.social_icon);
            // The "social_id" extra indexes LoginSocialAuthorizationActivity.socialIcons, so it
            // must be within that array's bounds.
            socialIcon.setImageResource(LoginSocialAuthorizationActivity.socialIcons[socialNetworkId]);
            findViewById(R.id.social_icon).setVisibility(View.VISIBLE);

            // The hidden login field still holds the social login, so attemptLogin sends it
            // together with the typed password.
            loginInput.setText(extras.getString("login"));
            findViewById(R.id.user_login_row).setVisibility(View.GONE);
            findViewById(R.id.user_login_social_OR_row).setVisibility(View.VISIBLE);
        }


        findViewById(R.id.login_auth_btn_ok).setOnClickListener(this);
        findViewById(R.id.login_auth_btn_pwd_remind).setOnClickListener(this);
        findViewById(R.id.mainLayout).setOnClickListener(this);


        if (getIntent().hasExtra("isQIP")) {
            isQip = getIntent().getExtras().getBoolean("isQIP");
        }

        LPApplication.toggleKeyboard(this, 2, 0);

    }


    @Override
    public void onClick(View v) {
        Intent intent;

        switch(v.getId()) {

            case R.id.btn_back: {
                onBackPressed();
                break;
            }

            case R.id.login_auth_btn_ok: {
                // When checkConnection reports no connection the tap is ignored and nothing is
                // logged.
                if (!LPApplication.getInstance().getApiClient().checkConnection(true)) return;
                attemptLogin();
                break;
            }

            case R.id.login_auth_btn_pwd_remind:
                if (socialLogin) {
                    if (!LPApplication.getInstance().getApiClient().checkConnection(true)) return;
                    // The login is read on the UI thread before the task starts and passed to it
                    // as params[0].
                    final String login = loginInput.getText().toString();
                    final Activity activity = this.activity;
                    new ProgressTask<String, Void, ApiResponse>(activity) {

                        @Override
                        protected ApiResponse doInBackground(String... params) {
                            return requestReminder(params);
                        }

                        @Override
                        protected void onPostExecute(ApiResponse result) {
                            handleReminderResult(result);
                        }

                        protected ApiResponse requestReminder(String... params) {
                            ApiResponse response = null;
                            // Runs on the background thread with the untrimmed login taken from
                            // the field.
                            response = LPApplication.getInstance().getApiClient().requestPasswordReminder(params[0]);

                            return response;
                        }

                        protected void handleReminderResult(ApiResponse result) {
                            // Calls ProgressTask's own onPostExecute, which the override above
                            // replaces with this method.
                            super.onPostExecute(result);

                            if (result.success) {
                                String reminderLogin = null;
                                try {
                                    // The JSON body arrives in result.url. If it has no "login"
                                    // key, reminderLogin stays null, logoutCleanup is skipped, and
                                    // the next screen still opens with a null extra.
                                    JSONObject jsonObject = new JSONObject(result.url);
                                    if (jsonObject.has("login")) {
                                        reminderLogin = jsonObject.getString("login");
                                        LPApplication.getInstance().logoutCleanup();
                                    }
                                } catch (JSONException e) {
                                    Log.v("LoginAuthorizationActivity", e.toString());
                                    // A malformed body shows a generic reminder error and keeps
                                    // this screen open.
                                    LPApplication.getInstance().showToast(R.string.err_pass_remind_error, Toast.LENGTH_SHORT);
                                    LPApplication.hideKeyboard(activity, 0);
                                    return;
                                }

                                Intent intent = new Intent(activity, PasswordReminderNextActivity.class);
                                intent.putExtra("login", reminderLogin);
                                startActivity(intent);

                                LPApplication.hideKeyboard(activity, 0);
                                // Closes this screen so that going back from the reminder flow
                                // does not return here.
                                activity.finish();

                            } else {
                                LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                            }
                        }
                    }.executeThreadPool(login);
                } else {
                    intent = new Intent(activity, PasswordReminderMainActivity.class);
                    startActivity(intent);
                    LPApplication.hideKeyboard(this, 0);
                }
                // Reached from both branches, but not when a connection check returned early.
                LPApplication.logEvent("start_password_recovery", null);
                break;

            case R.id.mainLayout: {
                // Tapping the background only hides the keyboard.
                LPApplication.hideKeyboard(this, 0);
            }

        }
    }


    private void attemptLogin() {
        boolean flurry = socialLogin;

        // The trimmed values are written back and saved before validation. Any attempt, even an
        // empty or failing one, therefore overwrites the stored login and password.
        String login = loginInput.getText().toString().trim();
        String password = ((EditText) findViewById(R.id.user_password)).getText().toString().trim();


    // Store values at the time of the login attempt.
        loginInput.setText(login);
        AppPreferences.setLastUserLogin(login);         // save last login
        AppPreferences.setLastUserLogin2(password);     // save last password
        // An empty login or password stops here. Social mode only mentions the password, because
        // its login is prefilled.
        if (login == null || login.length() == 0 || password == null || password.length() == 0) {
            Toast.makeText(LPApplication.getInstance(), socialLogin ? R.string.err_password_null : R.string.err_username_password_null, Toast.LENGTH_LONG).show();
            return;
        }

        if (isQip && !login.contains("@qip.ru")){
            if (Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
                Toast.makeText(LPApplication.getInstance(), R.string.err_wrong_email, Toast.LENGTH_LONG).show();
                return;
            }
            else {
                login = login.concat("@qip.ru");
            }
        }

        LPApplication.hideKeyboard(this, 0);

        new ProgressTask<String, Void, ApiResponse>(activity) {

            @Override
            protected ApiResponse doInBackground(String... params) {
                return requestLogin(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                handleLoginResult(result);
            }

            protected ApiResponse requestLogin(String... params) {
                // Clears the local database on the background thread before every attempt, whether
                // or not authorize succeeds.
                LPApplication.clearDatabase();
                ApiResponse response = null;
                String login = params[0];
                String password = params[1];
                if (null == login || null == password) {
                    String err = getString(socialLogin ? R.string.err_password_null : R.string.err_username_password_null);
                    return new ApiResponse(-1, err, null);
                }
                try {
                    // Any exception from authorize is turned into a code -1 response carrying the
                    // mode's empty-field message, so handleLoginResult always receives a result.
                    response = LPApplication.getInstance().getApiClient().authorize(params[0], params[1], false, isQip, socialLogin, false);

                } catch (Exception ex) {
                    Log.e("LoginAuthorizationActivity", "", ex);
                    String err = getString(socialLogin ? R.string.err_password_null : R.string.err_username_password_null);
                    response = new ApiResponse(-1, err, null);
                }
                return response;
            }

            protected void handleLoginResult(ApiResponse result) {
                super.onPostExecute(result);

                // A response with code 4 takes the same path as success.
                if (result.success || result.code == 4) {
                    LPApplication.getInstance().onLoginSuccess();
                    Intent intentLoadResources = LPApplication.getInstance().getStartIntent();
                    activity.startActivity(intentLoadResources);

                    // RESULT_OK tells the calling screen that login completed, and finish closes
                    // this one.
                    setResult(Activity.RESULT_OK);

                    finish();
                } else {
                    LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                }

            }
        }.executeThreadPool(login, password);
    }



    @Override
    public void onKeyboardVisibilityChanged(boolean visible, int kbHeight) {

        // The height is stored only when it differs from the saved one and exceeds a fifth of the
        // screen height. On a 1920 px screen the threshold is 384, so 700 is saved and 200 is
        // ignored.
        if (LPApplication.getInstance().getKeyboardHeight() != kbHeight)
            if (kbHeight > activity.getResources().getDisplayMetrics().heightPixels / 5)
                LPApplication.getInstance().setKeyboardHeight(kbHeight);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
        // Backing out of social mode calls logoutCleanup after the exit animation is set.
        if(socialLogin)
            LPApplication.getInstance().logoutCleanup();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes toolbar Up through onBackPressed so it gets the same animation and social
        // cleanup.
        onBackPressed();
        return true;
    }
}
