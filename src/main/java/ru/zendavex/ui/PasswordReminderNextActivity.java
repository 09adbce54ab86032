/*
 * Second step of the password reset: the user types the code sent for the login received from
 * PasswordReminderMainActivity. The code must be four characters and is then sent as the password
 * in logIn(login, code) on a background ProgressTask. Success opens PasswordReminderNewActivity
 * and saves the login as the last used one. Failure shows a message and leaves through
 * onBackPressed. The field gets focus shortly after creation, and the keyboard is toggled on each
 * resume.
 */
package ru.zendavex.ui;

import android.content.Intent;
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

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;

public class PasswordReminderNextActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Comes from the launching intent's login extra; it is null when the reminder response had no
     * login key.
     */
    private String login;
    private EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_next);
        // getExtras() must return a bundle here, so this screen has to be started with extras.
        login = getIntent().getExtras().getString("login");
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();

        ml.setMargins(0, LPApplication.getStatusBarHeight(this), 0, 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.str_login_title);

        codeField = (EditText) findViewById(R.id.reminder_next_code);
        // Done on the keyboard clicks the OK button, so both paths share its checks; returning
        // false keeps the editor's default handling.
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.reminder_next_btn_ok).performClick();
                }
                return false;
            }
        });

        findViewById(R.id.reminder_next_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Проверяем интернет
                if (!LPApplication.getInstance().getApiClient().checkConnection(true))
                    return;

                // The trimmed code must be exactly four characters: "123" and "12345" are
                // rejected, while " 1234 " passes as "1234".
                String code = codeField.getText().toString().trim();
                if (code.length() != 4) {
                    Toast.makeText(PasswordReminderNextActivity.this, R.string.str_reminder_enter_code, Toast.LENGTH_SHORT).show();
                    return;
                }

                LPApplication.hideKeyboard(PasswordReminderNextActivity.this, 0);
                // The code arrives as params[0] in verifyCode and is sent as the password for
                // logIn together with the stored login.
                new ProgressTask<String, Void, ApiResponse>(PasswordReminderNextActivity.this) {
                    @Override
                    protected ApiResponse doInBackground(String... params) {
                        return verifyCode(params);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse apiResponse) {
                        handleVerify(apiResponse);
                    }

                    protected ApiResponse verifyCode(String... params) {
                        // Отправляем запрос
                        ApiResponse response = LPApplication.getInstance().getApiClient().logIn(login, params[0]);
                        return response;
                    }

                    protected void handleVerify(ApiResponse apiResponse) {
                        // The override above replaces ProgressTask's own onPostExecute, so it is
                        // called here first.
                        super.onPostExecute(apiResponse);
                        if (apiResponse.success) {
                            // This screen stays in the back stack under
                            // PasswordReminderNewActivity, and the login is saved only after a
                            // successful check.
                            Intent intent = new Intent(PasswordReminderNextActivity.this, PasswordReminderNewActivity.class);
                            startActivity(intent);
                            AppPreferences.setLastUserLogin(login);
                            LPApplication.hideKeyboard(PasswordReminderNextActivity.this, 0);
                        } else {
                            // Code 1 shows the fixed wrong-code message; any other failure shows
                            // the server's text.
                            if (apiResponse.code == 1) {
                                LPApplication.getInstance().showToast(R.string.str_reminder_wrong_code, 0);
                            } else {
                                LPApplication.getInstance().showToast(apiResponse.message.toString(), 0);
                            }
                            // Either failure closes this screen through onBackPressed, returning
                            // to the activity below it.
                            onBackPressed();
                        }
                    }
                }.executeThreadPool(code);


            }
        });

        // Focus is requested 100 ms later from the field's queue, not directly in onCreate.
        codeField.postDelayed(new Runnable() {
            @Override
            public void run() {
                codeField.requestFocus();
            }
        }, 100);

        findViewById(R.id.mainLayout).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from PasswordReminderNewActivity.
        LPApplication.toggleKeyboard(this, 2, 0);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.mainLayout:
                LPApplication.hideKeyboard(this, 0);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after super, so the exit slides opposite to the entry.
        this.overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
        LPApplication.toggleKeyboard(this, 2, 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same exit path as the back button.
        onBackPressed();
        return true;
    }
}
