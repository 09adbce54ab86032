package ru.zendavex.utill;

import android.os.Handler;
import android.util.Log;

import com.gamemeet.datingapp.best.date.R;

/**
 * Lazily created singleton. The static checks read remoteConfig directly, so getInstance must run
 * before any of them.
 */
public class RemoteConfigManager {
	private static RemoteConfigManager instance;
	private static com.google.firebase.d.a_2 remoteConfig;
	private static long cacheTime = 3600;
	
	public static RemoteConfigManager getInstance() {
		if (instance == null) {
			instance = new RemoteConfigManager();
        	
        	remoteConfig = com.google.firebase.d.a_2.a();
        	com.google.firebase.d.e configSettings = new com.google.firebase.d.e.a_2()
			.a(false)
			.a();
			remoteConfig.a(configSettings);
			remoteConfig.a(R.xml.firebase_remote_config_defaults);
			instance.fetchRemoteConfig();
		}
		
		return instance;
	}
	
	private void fetchRemoteConfig() {
		// Set to 0 before every fetch, so the initial 3600 is never passed.
		cacheTime = 0;
    	remoteConfig.a(cacheTime)
		.a(new com.google.android.gms.e.c_2<Void>() {
			@Override
			public void a(com.google.android.gms.e.g<Void> task) {
				if (task.b()) {
					remoteConfig.b();
					Log.v("TEST", "successfully fetched!");
				} else
					// try to load 1 min later
					new Handler().postDelayed(new Runnable() {
			    		@Override
			    		public void run() {
			    			fetchRemoteConfig();
			    		}
			    	}, 60000);
			}});
	}
	
	public static boolean shouldShowAdvert(boolean applyForPremium) {
		// Non-premium users see adverts when advert_show_to_user is set or the messenger type is
		// non-zero. Premium users see them only through advert_show_to_premium_user.
		return 	 ((!applyForPremium && (remoteConfig.b("advert_show_to_user") || remoteConfig.a("advert_inmessenger_type") != 0)) ||
			 	 (applyForPremium && remoteConfig.b("advert_show_to_premium_user")));
	}
	
	/**
	 * The click gate passes only when the stored count is a multiple of the configured one.
	 * Example: with 3, counts 0, 3 and 6 pass.
	 */
	public static boolean shouldShowAdvertOnClick(boolean adService) {
		return 	(((!adService && remoteConfig.b("advert_show_to_user")) || 
				(adService && remoteConfig.b("advert_show_to_premium_user"))) &&
				AppPreferences.getPageCount("advert_click_count") % remoteConfig.a("advert_click_count") == 0);
	}
	
	public static boolean shouldShowTrialPopup(boolean applyForPremium) {
		return (!applyForPremium && remoteConfig.b("trial_popup_show") &&
				AppPreferences.getPageCount("trial_popup_click_count") % remoteConfig.a("trial_popup_click_count") == 0);
	}
	
	public static boolean shouldShowPremiumPopup(boolean applyForPremium) {
		return (!applyForPremium && remoteConfig.b("premium_popup_show") &&
				AppPreferences.getPageCount("premium_popup_click_count") % remoteConfig.a("premium_popup_click_count") == 0);
	}
	
	public static boolean isMessengerAdEnabled(boolean applyForPremium) {
		return 	(!applyForPremium && remoteConfig.a("advert_inmessenger_type") != 0);
	}
	
	public static long getAdvertTimeout() {
		// Scales the configured advert_timeout by 1000, e.g. 5 becomes 5000.
		return 	1000*remoteConfig.a("advert_timeout");
	}
	
	/**
	 * Advances all three counters by one, which moves each modulo gate forward together.
	 */
	public static void resetClickCounters() {
		AppPreferences.incrementPageCount("advert_click_count");
		AppPreferences.incrementPageCount("premium_popup_click_count");
		AppPreferences.incrementPageCount("trial_popup_click_count");
	}
}
