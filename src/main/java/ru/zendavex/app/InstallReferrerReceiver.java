/*
 * Handles the install-referrer broadcast. It URL-decodes the referrer and appends it as a query
 * string to the base API URL, so Uri can pick out parameters: af_sub3 becomes the affiliate id,
 * which is also persisted, and af_sub2 the affiliate track, both kept in static ApiClient fields.
 * If af_sub5 is present, AfterPushLauncher is started with it as a deep link. Any exception is
 * logged to Flurry with the intent extras and the error text.
 */
package ru.zendavex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.net.URLDecoder;
import java.util.HashMap;

import ru.zendavex.backend.ApiClient;
import ru.zendavex.utill.AppPreferences;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.isEmpty()) {
                return;
            }

            // For example, a referrer "af_sub3%3D42%26af_sub5%3Dchat" decodes to
            // "af_sub3=42&af_sub5=chat", giving affiliate id "42" and deep link "chat"; absent
            // parameters come back null.
            String urlString = LPApplication.baseServerApiUrl + "?" + URLDecoder.decode(referrer);
            Log.v("TEST", "referrer:" + urlString);
            Uri uri = Uri.parse(urlString);
            ApiClient.paymentSource = urlString;
            ApiClient.affiliateId = uri.getQueryParameter("af_sub3");
            ApiClient.affiliateTrack = uri.getQueryParameter("af_sub2");
            Log.v("TEST", "referrer: AFFILIATE_ID:" + ApiClient.affiliateId);
            Log.v("TEST", "referrer: AFFILIATE_TRACK:" + ApiClient.affiliateTrack);
            AppPreferences.setAffiliateId(ApiClient.affiliateId);
            String deepLink = uri.getQueryParameter("af_sub5");
            Log.v("TEST", "install deeplink:" + deepLink);
            if (deepLink != null) {
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                Intent i = new Intent(LPApplication.getInstance(), AfterPushLauncher.class)
                        .putExtra("isStartedFromNotification", true)
                        .putExtra("deeplink", deepLink)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                LPApplication.getInstance().startActivity(i);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            final HashMap<String, String> report = new HashMap<>();
            report.put("intent", intent.getExtras() == null ? "null" : intent.getExtras().toString());
            report.put("error", e.getMessage());
            report.put("error_2", e.toString());
            FlurryAgent.logEvent("INSTALL_REFERRER_3", report);
        }
    }
}
