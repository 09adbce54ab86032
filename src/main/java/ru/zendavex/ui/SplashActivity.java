/*
 * Routes the app at launch. onCreate turns a view link whose path contains a page segment into a
 * deeplink extra and sends the user to IntroActivity when isIntroPassed() is true. It asks for
 * location permissions on API 23 and opens the home screen at once when the application status is
 * 2 or more. Otherwise it shows a looping progress bar and either opens the home screen or runs
 * initializeApp in the background, whose status picks the next screen. startMainScreen forwards
 * notification and deeplink extras to the home intent and stops the timer.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Delete;
import com.gamemeet.datingapp.best.date.R;

import java.util.Arrays;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.SessionCookieManager;

public class SplashActivity extends BaseActivity {

    private ProgressBar progressBar;
    /**
     * Position of the looping bar, from 0 to 10, advanced by the timer.
     */
    int progress;
    /**
     * Stays null on the status >= 2 path, which is why startMainScreen checks it.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("TEST", "SplashActivity OnCreate started");

        // check for deeplink
        Uri data;
        String action;
        Intent intent = getIntent();
        Bundle launchBundle = intent.getExtras();

        action = intent.getAction();
        data = intent.getData();
        // The link is parsed only when the intent carries a data URI and its action matches.
        if ((Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_VIEW.equals(action)
                || Intent.CATEGORY_BROWSABLE.equals(action))
                && data != null) {
            Log.v("TEST", "UserHomeActivity is runned:action:" + action + " data:" + data);
            String login = null;
            boolean parseNext = false;
            // The segment right after the first page segment becomes the login: path
            // /page/abc/photos gives abc, while a path ending at page leaves login null.
            for (String pathPart : data.getPathSegments()) {
                if ("page".equals(pathPart))
                    parseNext = true;
                else if (parseNext) {
                    login = pathPart;
                    break;
                }

            }

            // A non-empty login becomes <deep_link_scheme>://user/view?login=abc, stored with
            // isStartedFromNotification on the launch intent itself, so startMainScreen later
            // forwards it like a notification deeplink.
            if (!(login==null || login.isEmpty())) {
                String deepLinkScheme = getString(R.string.deep_link_scheme) + "://";
                if (login != null) {
                    deepLinkScheme += "user/view?login=" + login;
                }
                intent.putExtra("deeplink", deepLinkScheme);
                intent.putExtra("isStartedFromNotification", true);
                Log.v("TEST", "deepLink:"+deepLinkScheme);
            }


        }



        // When isIntroPassed() returns true, IntroActivity replaces the whole task and the rest of
        // onCreate does not run.
        if (AppPreferences.isIntroPassed()) {
            Intent intentToIntro = new Intent(this, IntroActivity.class);
            intentToIntro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentToIntro);
            finish();
            return;
        }

        // Location permissions are requested only on API level 23 exactly.
        if (Build.VERSION.SDK_INT == 23) {
            requestLocationPermissions();
        }

        LPApplication.getInstance().getLocationTracker().checkLocationSettings(this, false);




        long startInitTime = System.currentTimeMillis();


        // At status 2 or more, the home screen opens before any layout is set or timer is created.
        final boolean withoutSplash = LPApplication.getInstance().getStatus() >= 2;

        if (withoutSplash) {
            startMainScreen();
            return;
        }

        setContentView(R.layout.activity_splash);

        // Translucent status and navigation bars are set only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {

            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        }


        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        // A maximum of 10 matches the point where the timer wraps progress below.
        progressBar.setMax(10);

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.action_bar_color), PorterDuff.Mode.SRC_IN);


        boolean init = intent != null && launchBundle != null && launchBundle.getBoolean("init");
        // Ticks once a second for up to an hour. From 9, a tick sets the bar to 10 and resets
        // progress to 0, so the next tick shows 1 and the bar keeps looping.
        timer = new CountDownTimer(60 * 60 * 1000, 1 * 1000) {
            public void onTick(long millisUntilFinished) {
                progressBar.setProgress(++progress);

                if (progress == 10) {
                    progress = 0;
                }
            }

            public void onFinish() {

            }
        };


        timer.start();


        // With the init extra, the home screen opens without running initializeApp.
        if (init) {
            startMainScreen();
        } else {
            initializeApp();
        }

        Log.i("TEST", "*** SplashActivity OnCreate completed in " + (System.currentTimeMillis() - startInitTime) + " ms");

    }

    private void initializeApp() {
        new ProgressTask<Void, Void, Integer>(null) {

            @Override
            protected Integer doInBackground(Void... params) {
                return runInit(params);
            }

            @Override
            protected void onPostExecute(Integer integer) {

                handleInitStatus(integer);
            }

            // Runs off the main thread. Cookies are restored before the session check below, so
            // that check sees the stored ext_session or dev_session.
            protected Integer runInit(Void... params) {
                LPApplication.getInstance().getApiClient().getCache().init();
                LPApplication.getInstance().getApiClient().getCurrentUser();
                SessionCookieManager.getInstance().restoreCookies();
                LPApplication.getInstance().loadGifts();
                LPApplication.getInstance().loadStickers();
                LPApplication.getInstance().loadCovers();
                BlockRepository.loadBlocks();

                // The server init call is made only when a session cookie exists; without one, the
                // result comes from LPApplication.init() alone.
                if (SessionCookieManager.getInstance().findCookie("ext_session")!=null || SessionCookieManager.getInstance().findCookie("dev_session") != null){
                    ApiResponse response = LPApplication.getInstance().getApiClient().requestMapiInit();

                    if (response.code==1000) // сервер не работает
                        return -1;

                    if (response.code==1){ // разлогин
                        // Code 1 deletes every stored User row; init() still runs afterwards and
                        // decides the status.
                        new Delete().from(User.class).execute();
                    }


                }
                final int ret = LPApplication.getInstance().init();
                return ret;
            }

            protected void handleInitStatus(Integer status) {
                super.onPostExecute(status);
                Log.v("TEST", "init app status:" + status);
                // The Integer is unboxed for the switch; runInit returns either -1 or the int from
                // init(), never null.
                switch (status) {
                    case -1:
                        // Branches that do not go through startMainScreen cancel the timer
                        // themselves; the default branch relies on startMainScreen to do it.
                        timer.cancel();

                        Intent stub = new Intent(SplashActivity.this, WorksOnServerStub.class);
                        stub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(stub);
                        finish();
                        break;

                    case 0: //  не удалось подключиться к интернету
                        timer.cancel();
                        LPApplication.getInstance().showToast(R.string.err_internet_failed, Toast.LENGTH_LONG);
                        finish();
                        break;
                    case 1:
                        timer.cancel();
                        Intent i = LPApplication.getInstance().getStartIntent();
                        startActivity(i);
                        finish();
                        break;
                    default:
                        startMainScreen();
                        break;
                }
            }
        }.executeThreadPool();
    }

    private void startMainScreen() {
        Log.v("TEST", "init2:" + this);

        Intent i = LPApplication.getInstance().getHomeIntent();


        // The extras are read again here, so they include the deeplink and
        // isStartedFromNotification extras that onCreate put on this same intent.
        Intent intent = getIntent();
        Bundle launchBundle = intent.getExtras();


        // Copied only when isStartedFromNotification is true; messagetimestamp and type are then
        // always copied, as 0 if absent, while sender, message and deeplink are copied only when
        // present.
        if (launchBundle != null && launchBundle.getBoolean("isStartedFromNotification")) {
            Log.v("TEST", "launchBundle:" + launchBundle.getString("deeplink"));
            i.putExtra("isStartedFromNotification", true).
                    putExtra("messagetimestamp", launchBundle.getLong("messagetimestamp")).
                    putExtra("type", launchBundle.getInt("type"));
            if (launchBundle.getString("sender")!=null){
                i.putExtra("sender", launchBundle.getString("sender"));
            }

            if (launchBundle.getString("message")!=null){
                i.putExtra("message", launchBundle.getString("message"));

            }

            if (launchBundle.getString("deeplink")!=null){
                i.putExtra("deeplink", launchBundle.getString("deeplink"));
                Log.v("TEST", "deepLink:2"+launchBundle.getString("deeplink"));
            }
        }
        startActivity(i);

        // Null on the status >= 2 path, where no timer was made; it is set to null after
        // cancelling so a later call skips it.
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }

        finish();
    }

    public void requestLocationPermissions() {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001);
        requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
    }

    /**
     * Returns true if the permission is already granted. Otherwise it starts the system request
     * and returns false; the answer comes to onRequestPermissionsResult with the given request
     * code.
     */
    public boolean requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // Both location request codes are handled alike: updates start when the first result is
        // granted, and an empty result array starts nothing.
        switch (requestCode) {
            case 8001:
            case 8002: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LPApplication.getInstance().getLocationTracker().startUpdates();

                }
                break;
            }
        }
    }


}
