/*
 * Final step of the password reset: the user enters and confirms a new password, which
 * changePassword sends from a background ProgressTask. A successful change clears the local
 * database and resets the application status to 0. It also updates the ext_session cookie from any
 * sid in the response and restarts the app at SplashActivity in a new task. A single logoutTask,
 * built in onCreate, serves both the exit button and the back button; it logs out and opens the
 * start screen whatever the response. Back never closes this screen directly.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;

import java.net.HttpCookie;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.SessionCookieManager;

public class PasswordReminderNewActivity extends BaseActivity {

    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * Built once in onCreate and reused by the exit button and onBackPressed, so both check one
     * shared task status.
     */
    private ProgressTask<Void, Void, ApiResponse> logoutTask;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because the listeners and task handlers built below use it.
        activity = this;
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_new);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();

        ml.setMargins(0, LPApplication.getStatusBarHeight(this), 0, 0);

        getSupportActionBar().setTitle(R.string.str_reminder_new_pwd1_hint);

        newPasswordField = (EditText) findViewById(R.id.reminder_new_pwd1);
        confirmPasswordField = (EditText) findViewById(R.id.reminder_new_pwd2);
        // Done on the confirmation field clicks the OK button, so both paths share its checks;
        // returning false keeps the editor's default handling.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.reminder_new_btn_ok).performClick();
                }
                return false;
            }
        });

        findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LPApplication.hideKeyboard(activity, 0);
            }
        });

        findViewById(R.id.reminder_new_btn_ok).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so surrounding spaces are neither counted nor sent.
                String newPassword = newPasswordField.getText().toString().trim();
                if (newPassword.length() == 0){
                    Toast.makeText(PasswordReminderNewActivity.this, R.string.err_registration_pass_not_specified, Toast.LENGTH_SHORT).show();
                    return;
                }

                String confirmPassword = confirmPasswordField.getText().toString().trim();
                if (confirmPassword.length() == 0){
                    Toast.makeText(PasswordReminderNewActivity.this, R.string.err_registration_pass_verify_not_specified, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only when both fields are non-empty; "abc" and "abd" fail here, while
                // "abc" and " abc " pass because both were trimmed.
                if (!newPassword.equals(confirmPassword)){
                    Toast.makeText(PasswordReminderNewActivity.this, R.string.err_new_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Unlike the other reset screens, input is checked before the connection, so input
                // errors are reported even when offline.
                LPApplication.hideKeyboard(PasswordReminderNewActivity.this, 0);

                // Проверяем интернет
                if (!LPApplication.getInstance().getApiClient().checkConnection(true))
                    return;

                // The two passwords arrive as params[0] and params[1] in resetPassword, which
                // calls changePassword off the main thread.
                new ProgressTask<String, Void, ApiResponse>(PasswordReminderNewActivity.this) {
                    @Override
                    protected ApiResponse doInBackground(String... params) {
                        return resetPassword(params);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse apiResponse) {
                        handleReset(apiResponse);
                    }

                    protected ApiResponse resetPassword(String... params) {
                        // Отправляем запрос
                        ApiResponse response = LPApplication.getInstance().getApiClient().changePassword(params[0], params[1]);
                        return response;
                    }

                    protected void handleReset(ApiResponse apiResponse) {
                        // The override above replaces ProgressTask's own onPostExecute, so it is
                        // called here first.
                        super.onPostExecute(apiResponse);
                        if (apiResponse.success) {
                            // Local data is cleared and the status set to 0 before the restart;
                            // SplashActivity skips its initialization only at status 2 or above.
                            LPApplication.clearDatabase();
                            AppPreferences.setLastUserLogin2(newPassword);
                            LPApplication.getInstance().setStatus(0);

                            final Intent intent = new Intent(PasswordReminderNewActivity.this, SplashActivity.class);
                            // NEW_TASK with CLEAR_TASK replaces the whole back stack with
                            // SplashActivity, so back cannot return to the reset screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            // optString with a null default gives null when the response has no
                            // sid, and the cookie step is then skipped.
                            String sid = apiResponse.json.optString("sid", null);
                            if (sid != null) {
                                // An existing ext_session cookie takes the new sid as its value;
                                // otherwise a new cookie object is built with it.
                                HttpCookie cookie = SessionCookieManager.getInstance().findCookie("ext_session");
                                if (cookie != null) {
                                    cookie.setValue(sid);
                                } else {
                                    cookie = new HttpCookie("ext_session", sid);
                                }
                                // The max age goes on whichever cookie was chosen, then
                                // saveCookies(true) writes out the manager's cookies.
                                cookie.setMaxAge(86394);
                                SessionCookieManager.getInstance().saveCookies(true);
                            }

                            startActivity(intent);
                            // RESULT_OK is set before finish, so a caller that started this screen
                            // for a result receives success.
                            setResult(Activity.RESULT_OK);
                            LPApplication.hideKeyboard(PasswordReminderNewActivity.this, 0);
                            activity.finish();
                        } else {
                            LPApplication.getInstance().showToast(apiResponse.message.toString(), 0);
                        }
                    }
                }.executeThreadPool(newPassword, confirmPassword);
            }
        });

        // Takes no arguments; logout runs off the main thread, and handleLogout never looks at the
        // response, so even a failed logout leads to the start screen.
        logoutTask = new ProgressTask<Void, Void, ApiResponse>(this){
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return logout(params);
            }

            @Override
            protected void onPostExecute(ApiResponse apiResponse) {
                handleLogout(apiResponse);
            }

            protected ApiResponse logout(Void... params) {


                // Отправляем запрос
                ApiResponse response = LPApplication.getInstance().getApiClient().logout();

                return response;
            }

            protected void handleLogout(ApiResponse apiResponse) {
                super.onPostExecute(apiResponse);


                // getStartIntent gives the target screen, and finish then removes this one.
                Intent i = LPApplication.getInstance().getStartIntent();
                startActivity(i);

                LPApplication.hideKeyboard(PasswordReminderNewActivity.this, 0);
                finish();
            }
        };

        logoutTask.setShowProgress(false);

        findViewById(R.id.reminder_new_btn_exit).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The status check stops a second run from starting while one is running, such as
                // on a double tap.
                if (logoutTask.getStatus() != AsyncTask.Status.RUNNING)
                    logoutTask.executeThreadPool();
            }
        });

        LPApplication.toggleKeyboard(this, 2, 0);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only starts the logout; the activity closes
        // when handleLogout calls finish.
        if (logoutTask.getStatus() != AsyncTask.Status.RUNNING)
            logoutTask.executeThreadPool();

        LPApplication.toggleKeyboard(this, 2, 0);
    }
}
