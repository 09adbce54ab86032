/*
 * Lazily creates a single Firebase Remote Config instance with in-app defaults, starts a fetch,
 * and offers static checks that decide whether adverts and trial or premium popups may be shown.
 * All checks read the shared remoteConfig field, so getInstance must have run before any of them.
 * Several checks pair a remote flag with a counter kept in AppPreferences and pass only on every
 * n-th count, where n is the matching remote value.
 */
package ru.zendavex.utill;

import android.os.Handler;
import android.util.Log;

import com.gamemeet.datingapp.best.date.R;

public class RemoteConfigManager {
	private static RemoteConfigManager instance;
	private static com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	private static long cacheTime = 3600;
	
	public static RemoteConfigManager getInstance() {
		if (instance == null) {
			instance = new RemoteConfigManager();
        	
        	remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        	com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
			.setDeveloperModeEnabled(false)
			.build();
			remoteConfig.setConfigSettings(configSettings);
			// The XML defaults answer every check until a fetched set is activated.
			remoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);
			instance.fetchRemoteConfig();
		}
		
		return instance;
	}
	
	private void fetchRemoteConfig() {
		// Passes 0 as the cache expiration, so each fetch asks the server instead of reusing
		// cached values.
		cacheTime = 0;
    	remoteConfig.fetch(cacheTime)
		.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
			@Override
			public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
				// Fetched values take effect only after activateFetched; each failure schedules
				// another full fetch 60 s later, so retries continue until one succeeds.
				if (task.isSuccessful()) {
					remoteConfig.activateFetched();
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
	
	/**
	 * Non-premium users see adverts when the general flag is on or the in-messenger type is
	 * non-zero; premium users depend only on their own flag.
	 */
	public static boolean shouldShowAdvert(boolean applyForPremium) {
		return 	 ((!applyForPremium && (remoteConfig.getBoolean("advert_show_to_user") || remoteConfig.getLong("advert_inmessenger_type") != 0)) ||
			 	 (applyForPremium && remoteConfig.getBoolean("advert_show_to_premium_user")));
	}
	
	/**
	 * Example: with advert_click_count at 3, counts 3, 6 and 9 pass the modulo test and all other
	 * counts fail it.
	 */
	public static boolean shouldShowAdvertOnClick(boolean adService) {
		return 	(((!adService && remoteConfig.getBoolean("advert_show_to_user")) || 
				(adService && remoteConfig.getBoolean("advert_show_to_premium_user"))) &&
				AppPreferences.getPageCount("advert_click_count") % remoteConfig.getLong("advert_click_count") == 0);
	}
	
	public static boolean shouldShowTrialPopup(boolean applyForPremium) {
		return (!applyForPremium && remoteConfig.getBoolean("trial_popup_show") &&
				AppPreferences.getPageCount("trial_popup_click_count") % remoteConfig.getLong("trial_popup_click_count") == 0);
	}
	
	public static boolean shouldShowPremiumPopup(boolean applyForPremium) {
		return (!applyForPremium && remoteConfig.getBoolean("premium_popup_show") &&
				AppPreferences.getPageCount("premium_popup_click_count") % remoteConfig.getLong("premium_popup_click_count") == 0);
	}
	
	public static boolean isMessengerAdEnabled(boolean applyForPremium) {
		return 	(!applyForPremium && remoteConfig.getLong("advert_inmessenger_type") != 0);
	}
	
	public static long getAdvertTimeout() {
		// Multiplied by 1000, so a remote value of 5 returns 5000.
		return 	1000*remoteConfig.getLong("advert_timeout");
	}
	
	/**
	 * Each call increments the three counters read by the click and popup checks above.
	 */
	public static void resetClickCounters() {
		AppPreferences.incrementPageCount("advert_click_count");
		AppPreferences.incrementPageCount("premium_popup_click_count");
		AppPreferences.incrementPageCount("trial_popup_click_count");
	}
}
