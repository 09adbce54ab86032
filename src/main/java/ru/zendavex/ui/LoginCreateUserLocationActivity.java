/*
 * Runs the final registration step. It takes the collected registration data from intent extras
 * and lets the user pick a country, region and city from suggestions. The button sends
 * registerNewUser on a background thread. For non-social sign-up it then authorizes with the same
 * credentials; otherwise it loads blocks and the profile. Success records analytics events, saves
 * the credentials, starts the app's start intent and returns RESULT_FIRST_USER. Failure maps
 * result codes to toasts and logs a Flurry event. The country, region and city fields are shared:
 * the suggestion click writes them, and the focus listener and the button read them.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;

import java.util.HashMap;
import java.util.Map;

import ru.zendavex.adapter.LocationSuggestAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location2;
import ru.zendavex.data.location.Region;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.SessionCookieManager;
import ru.zendavex.view.DelayAutoCompleteTextView;

public class LoginCreateUserLocationActivity extends BaseActivity {
    /**
     * Lets the anonymous listeners and the ProgressTask reach this Activity.
     */
    private Activity activity;
    private DelayAutoCompleteTextView locationInput;
    /**
     * This and the next fields are copied from intent extras in onCreate; any missing extra stays
     * null.
     */
    private String login;
    private String password;
    private String nick;
    private String birthday;
    private String sex;
    private String sexPreference;
    private String purpose;

    private static final String TAG = "LoginCreateUserLocationActivity";

    /**
     * These hold the chosen location. The id-0 placeholders set in onCreate count as "not chosen"
     * for the button check.
     */
    private Country country = null;
    private Region region = null;
    private City city = null;

    private boolean socialAuth = false;
    /**
     * Used as the registration-method label in analytics when socialAuth is true.
     */
    private String socialName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_login_enter_location);

        activity = this;

        // Stays RESULT_CANCELED unless registration succeeds.
        setResult(RESULT_CANCELED);

        Toolbar toolbar= (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        params.setMargins(0, LPApplication.getStatusBarHeight(this),0,0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.str_create_select_location);

        // Разбираем переданные параметры -- это данные регистрации
        Bundle extras = getIntent().getExtras();

        // Without extras there is no registration data, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        login = extras.getString("login");
        password = extras.getString("pwd");
        nick = extras.getString("nick");
        birthday = extras.getString("birthday");
        sex = extras.getString("sex");
        sexPreference = extras.getString("sexpref");


        // Bundle.getBoolean yields false when the extra is absent, so a missing flag means
        // non-social registration.
        socialAuth = extras.getBoolean("social_auth");

        purpose = extras.getString("m_purp");

        socialName = extras.getString("social_name");

        // Placeholders with id 0 keep toString and the validity check working before any pick is
        // made.
        city = new City(0, "");
        region = new Region(0, "");
        country = new Country(0, "");


        locationInput = (DelayAutoCompleteTextView) findViewById(R.id.location);
        // Suggestions come from LocationSuggestAdapter, and the progress bar is handed to the view
        // as its loading indicator.
        locationInput.setAdapter(new LocationSuggestAdapter(activity, 5));
        locationInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_bar));
        locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each suggestion is a Location2; picking one replaces all three parts of the
                // selection at once.
                Location2 loc = (Location2)parent.getItemAtPosition(position);

                city = loc.getCity();
                region = loc.getRegion();
                country = loc.getCountry();

                locationInput.performCompletion();
                LPApplication.getInstance();
                LPApplication.hideKeyboard(activity, 0);
                // Moving focus away fires the focus listener below with b false, which rewrites
                // the text from the chosen location.
                findViewById(R.id.mainLayout).requestFocus();

            }
        });

        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus shows the current selection, and gaining focus clears the field for
                // a new query. Text typed without picking a suggestion therefore never changes the
                // selection.
                if (!b){
                    Location2 loc = new Location2(country, region, city);
                    locationInput.setText(loc.toString());
                }else{
                    locationInput.setText("");
                }
            }
        });


        locationInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence st, int start, int count, int after){ }

            @Override
            public void onTextChanged(CharSequence st, int start, int before, int count){ }

            @Override
            public void afterTextChanged(Editable st){ }
        });


        // === App Button ===
        View btn_login = findViewById(R.id.login_enter_location_btn_ok);
        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Disabled to block repeat taps while validating and registering; each exit path
                // enables it again.
                v.setEnabled(false);
                // если местоположение не указано - предупреждаем и выходим
                if (country==null || region==null || city==null || city.id == 0 || region.id == 0 || country.id == 0) {
                    // Any part that is null or has id 0 stops registration with a warning.
                    LPApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
                    v.setEnabled(true);
                    return;
                }

                Location2 loc = new Location2(country, region, city);
                locationInput.setText(loc.toString());

                // запускаем регистрацию

                new ProgressTask<Void, Void, ApiResponse>(activity) {

                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        return requestRegistration(params);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        handleRegistrationResult(result);
                    }

                    protected ApiResponse requestRegistration(Void... params) {

                        ApiResponse response = new ApiResponse(-1, getResources().getString(R.string.err_unknown), "");

                        //Очищаем сессию перед регистрацией.
                        SessionCookieManager.getInstance().previousSession = null;
                        // Resets all three SessionCookieManager session fields on the background
                        // thread before the register call.
                        SessionCookieManager.getInstance().currentSession = null;
                        SessionCookieManager.getInstance().sessionSetTime = 0;

                        // Social registration sends a null login and password. The coordinates are
                        // passed as 0.0.
                        ApiResponse r = LPApplication.getInstance().getApiClient().registerNewUser(
                                socialAuth ? null : login, !socialAuth ? password : null, nick, birthday, sex,
                                sexPreference, country, region, city,
                                socialAuth, purpose, 0.0, 0.0, null, null);

                        // Only a successful non-social registration is followed by authorize,
                        // whose response replaces r. Social registrations and failed registrations
                        // take the else branch and load blocks and the profile.
                        if (r.success && !socialAuth)
                            r = LPApplication.getInstance().getApiClient().authorize(login, password, true, false, false, false);
                        else {
                            BlockRepository.loadBlocks();

                            LPApplication.getInstance().getApiClient().loadMyProfile();
                        }

                        return r;

                    }


                    protected void handleRegistrationResult(ApiResponse result) {
                        super.onPostExecute(result);

                        if (result.success) {
                            try {
                                // A positive current-user id triggers onLoginSuccess and the
                                // analytics events. Any exception here, such as a non-numeric sex,
                                // is swallowed, so the screen still moves on.
                                Long reg = LPApplication.getInstance().getApiClient().getCurrentUser().getId();
                                if (reg>0){
                                    LPApplication.getInstance().onLoginSuccess();

                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                    eventValue.put("af_registration_method", socialAuth ? socialName : "LP");
                                    eventValue.put("af_param_1", LPApplication.locale.toString());
                                    // A sex value of "1" is reported as male; any other number is
                                    // reported as female.
                                    eventValue.put("af_param_2", Integer.valueOf(sex) == 1 ? "male" : "female" );
                                    eventValue.put("af_param_3", Build.BRAND);
                                    eventValue.put("af_param_4", Build.DEVICE);
                                    eventValue.put("af_param_5", Build.VERSION.RELEASE);
                                    eventValue.put("af_param_6", Build.FINGERPRINT);
                                    // Регистрация по социальной сети или созданная учётная запись
                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Registration_" +
                                            (socialAuth ? socialName : "LP"), eventValue); // Название первого события
                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_all", null); // 2й Эвент регистрации
                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_" + (Integer.valueOf(sex) == 1 ? "male" : "female"), null); // 3й Эвент регистрации
                                    LPApplication.logEvent("registration_send", null);
                                }
                            }
                            catch (Exception e) { }
                            // Marks the app as just registered before the start intent is
                            // launched.
                            LPApplication.justRegistered = true;


                            // Saves the credentials used for registration; in social mode these
                            // may be null extras.
                            AppPreferences.setLastUserLogin(login);      // save last login
                            AppPreferences.setLastUserLogin2(password);  // save last password

                            Intent intent = LPApplication.getInstance().getStartIntent();
                            startActivity(intent);

                            // Reports RESULT_FIRST_USER rather than RESULT_OK to the calling
                            // screen.
                            setResult(RESULT_FIRST_USER);
                            finish();
                        } else {


                            v.setEnabled(true);

                            // The server's field detail arrives in result.url. For example, code 5
                            // with "password" in it shows the wrong-password toast, and any
                            // unmatched case shows result.message.
                            if (result.code == 3 && result.url.indexOf("byear") != -1)
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), Toast.LENGTH_SHORT);
                            else if (result.code == 3 && result.url.indexOf("iphonecrc") != -1)
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_SHORT);
                            else if (result.code == 5 && result.url.indexOf("name") != -1)
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), Toast.LENGTH_SHORT);
                            else if (result.code == 5 && result.url.indexOf("password") != -1)
                                LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), Toast.LENGTH_SHORT);
                            else {
                                LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_SHORT);
                            }

                            try{
                                // Records whether login, nick and birthday were filled rather than
                                // their values. Sex, orientation, location and the server answer
                                // are recorded as strings.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("isSocialAuth", String.valueOf(socialAuth));
                                params.put("mLogin", String.valueOf(login != null && login.length() > 0));
                                params.put("mNick", String.valueOf(nick != null && nick.length() > 0));
                                params.put("mBirthday", String.valueOf(birthday != null && birthday.length() > 0));
                                params.put("mSex", String.valueOf(sex));
                                params.put("mOrient", String.valueOf(sexPreference));
                                params.put("mCountry", String.valueOf(country));
                                params.put("mRegion", String.valueOf(region));
                                params.put("mCity", String.valueOf(city));
                                if (login!=null && password!=null){
                                    // The "iphone" key is true when the password is non-empty, and
                                    // it is added only when both login and password are present.
                                    params.put("iphone", String.valueOf(password.length() > 0));
                                }
                                params.put("serverAnswer", String.valueOf(result.url));

                                FlurryAgent.logEvent("IPHONEREG LOCATION", params);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            LPApplication.logEvent("registration_try", null);
                        }
                        // Re-enables the button after either outcome.
                        v.setEnabled(true);
                    }
                }.executeThreadPool();
            }
        });


        // Focuses the field and asks for the keyboard 100 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locationInput.requestFocus();
                LPApplication.toggleKeyboard(activity, 1, 0);
            }
        }, 100);

        TextView t = (TextView)findViewById(R.id.terms_and_conditions);
        // The terms text is rendered from HTML, and tapping it opens RulesActivity.
        t.setText(Html.fromHtml(getString(R.string.terms_and_conditions)), TextView.BufferType.SPANNABLE);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, RulesActivity.class));
            }
        });

    }
    @Override
    public boolean onSupportNavigateUp() {
        // Routes toolbar Up through the normal back behaviour.
        onBackPressed();
        return true;
    }

}
