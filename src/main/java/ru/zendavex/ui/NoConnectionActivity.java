/*
 * Its one action, recreateHome, checks the connection with checkConnection(false). Once the check
 * passes, it opens the home screen for a status of 2 or more (calling onLoginSuccess), or the
 * splash screen otherwise, and closes; while the check fails the screen stays.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;

public class NoConnectionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connection);
	}

    public void recreateHome(View view) {
        boolean socialAuth = false;

        if (LPApplication.getInstance().getApiClient().checkConnection(socialAuth)) {
            Intent intent;

            if (LPApplication.getInstance().getStatus() >= 2) {
                intent = LPApplication.getInstance().getHomeIntent();
                LPApplication.getInstance().onLoginSuccess();
            } else {
                intent = new Intent(this, SplashActivity.class);
            }

            startActivity(intent);
            finish();
        }
    }

}
