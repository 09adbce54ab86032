/*
 * Activity that shows the activity_works_on_server layout. recreateHome takes a View so it can
 * serve as a click handler. It resets the application status to 0, starts SplashActivity and
 * finishes this screen so it does not stay in the back stack.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;

public class WorksOnServerStub extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_works_on_server);
		Log.v("TEST", "Start WorksOnServerStub");
	}

	public void recreateHome(View v){
		LPApplication.getInstance().setStatus(0);
		Intent splashIntent = new Intent(this, SplashActivity.class);
		startActivity(splashIntent);
		finish();
	}
}
