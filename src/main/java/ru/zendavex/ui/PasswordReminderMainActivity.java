/*
 * Lets the user start a password reset by entering a login, e-mail or phone. onCreate prefills the
 * field with the last used login and wires both the keyboard Done action and the button to one
 * click handler. That handler checks the connection, rejects an empty entry, then calls
 * requestPasswordReminder on a background ProgressTask. On success, the login read from the
 * response is passed to PasswordReminderNextActivity; on failure, the server message is shown.
 * Back and the toolbar up arrow leave through one path with a reverse slide animation.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;

public class PasswordReminderMainActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = PasswordReminderMainActivity.class.getSimpleName();
    private final Activity activity = this;
    private EditText loginField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_password_reminder_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // The top margin is set to the status bar height, so the toolbar sits below the status
        // bar; the cast requires the toolbar's parent to give it margin layout params.
        ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();

        ml.setMargins(0, LPApplication.getStatusBarHeight(this), 0, 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.str_reminder_main_title);

        loginField = (EditText) findViewById(R.id.reminder_login);
        String lastUsedLogin = AppPreferences.getLastUserLogin();
        loginField.setText(lastUsedLogin);
        // Puts the cursor after the prefilled text; a 9-character login leaves it at position 9.
        loginField.setSelection(lastUsedLogin.length());

        loginField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard clicks the button, so both paths share one set of checks;
                // returning false keeps the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.reminderBtn).performClick();
                }
                return false;
            }
        });
        findViewById(R.id.reminderBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Проверяем интернет
                if (!LPApplication.getInstance().getApiClient().checkConnection(true))
                    return;

                // Trimmed, so a login of only spaces counts as empty and is rejected below.
                String loginStr = loginField.getText().toString().trim();

                if (loginStr.length() == 0) {
                    LPApplication.getInstance().showToast(R.string.str_enter_login_email_or_phone, Toast.LENGTH_SHORT);
                    return;
                }

                LPApplication.hideKeyboard(PasswordReminderMainActivity.this, 0);
                // The trimmed login passes through executeThreadPool and arrives as params[0] in
                // requestReminder, which runs off the main thread.
                new ProgressTask<String, Void, ApiResponse>(activity) {
                    @Override
                    protected ApiResponse doInBackground(String... params) {
                        return requestReminder(params);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse apiResponse) {
                        handleReminder(apiResponse);
                    }

                    protected ApiResponse requestReminder(String... params) {
                        // Отправляем запрос
                        ApiResponse response = LPApplication.getInstance().getApiClient().requestPasswordReminder(params[0]);
                        return response;
                    }

                    protected void handleReminder(ApiResponse apiResponse) {
                        // The override above replaces ProgressTask's own onPostExecute, so it is
                        // called here first.
                        super.onPostExecute(apiResponse);
                        if (apiResponse.success) {
                            String login = null;
                            try {
                                // The success payload is read from the response's url field as
                                // JSON; if it has no login key, login stays null and a null extra
                                // is passed on.
                                JSONObject j = new JSONObject(apiResponse.url);
                                if (j.has("login"))
                                    login = j.getString("login");
                            } catch (JSONException ex) {
                                Log.v(TAG, ex.toString());
                                LPApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_SHORT);
                                LPApplication.hideKeyboard(PasswordReminderMainActivity.this, 0);
                                return;
                            }

                            Intent intent = new Intent(activity, PasswordReminderNextActivity.class);
                            intent.putExtra("login", login);
                            startActivity(intent);
                            LPApplication.hideKeyboard(PasswordReminderMainActivity.this, 0);
                        } else {
                            LPApplication.getInstance().showToast(apiResponse.message.toString(), 1);
                        }
                    }
                }.executeThreadPool(loginStr);


            }
        });

        // Taps on the background layout go to onClick below, which hides the keyboard.
        findViewById(R.id.mainLayout).setOnClickListener(this);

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
        // super finishes the activity; the transition is overridden after it so the screen slides
        // out opposite to the entry set in onCreate.
        super.onBackPressed();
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
