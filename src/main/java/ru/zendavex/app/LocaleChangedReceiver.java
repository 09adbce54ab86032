/*
 * Restarts the app when the device locale changes. It schedules the splash intent through
 * AlarmManager about 200 ms ahead and then ends the process with System.exit, so the app comes
 * back fresh under the new locale.
 */
package ru.zendavex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocaleChangedReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent i = LPApplication.getInstance().getSplashIntent();
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so only the newest splash intent is delivered.
            PendingIntent myPendingIntent = PendingIntent.getActivity(LPApplication.getInstance(), 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) LPApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, myPendingIntent);
            System.exit(0);
            Log.v("TEST", "LocaleChangedReceiver LPApplication.locale:" + LPApplication.locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
