/*
 * Drives a medium-rectangle banner and an interstitial from the Google Mobile Ads SDK for
 * UserHomeActivity, reporting their state through the activity's bannerShown and googleAdShown
 * flags. The constructor only wires listeners; loading begins with loadBanner or loadInterstitial,
 * after which the listeners request new ads themselves. When the interstitial closes while a chat
 * fragment is open and the activity holds a chatMessage, that message is marked ad-supported,
 * saved and released, pending messages are sent and the chat list is redrawn.
 */
package ru.zendavex.utill;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Same flow as the Yandex manager: bannerShown tracks the banner, googleAdShown the interstitial.
 */
public class GoogleAdManager {
	public InterstitialAd interstitialAd;
	public AdView bannerView;
	
	@SuppressWarnings("unused")
	private GoogleAdManager() {}
	
	public GoogleAdManager(final UserHomeActivity activity) {
		// ad unit ids are stored Base64-encoded in resources
		String value = new String (Base64.decode(activity.getString(R.string.GOOGLE_AD_UNIT_ID_2).getBytes(), 0));
		MobileAds.initialize(LPApplication.getInstance(), value);
		bannerView = new AdView(LPApplication.getInstance());
		bannerView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		bannerView.setAdUnitId(value);
		bannerView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Closing or opening the banner immediately requests a fresh one.
				loadBanner();
				Log.v("TEST", "Ad closed.");
			}

			@Override
			public void onAdFailedToLoad(final int errorCode) {
				// Every failure clears bannerShown. Code 2 retries after 30 s and code 3 after 60
				// s; any other code leaves the banner unloaded until loadBanner is called again.
				// new Handler() binds to the calling thread's Looper.
				if (activity != null)
					activity.bannerShown = false;
				// retry later on error codes 2 and 3
				if (errorCode == 2 || errorCode == 3)
					new Handler().postDelayed(new Runnable() {
			    		@Override
			    		public void run() {
			    			loadBanner();
			    		}
			    	}, errorCode == 2 ? 30000 : 60000);
				Log.v("TEST", String.format(
						"Ad failed to load with error code %d.", errorCode));
			}

			@Override
			public void onAdLeftApplication() {
				Log.v("TEST", "Ad left application.");
			}

			@Override
			public void onAdOpened() {
				loadBanner();
				Log.v("TEST", "Ad opened.");
			}

			@Override
			public void onAdLoaded() {
				Log.v("TEST", "Ad loaded.");
				if (activity != null)
					activity.bannerShown = true;
			}
		});
		
		// The interstitial is built with the activity, while the banner uses the application
		// context.
		interstitialAd = new InterstitialAd(activity);
		value = new String (Base64.decode(activity.getString(R.string.GOOGLE_AD_UNIT_ID).getBytes(), 0));
		interstitialAd.setAdUnitId(value);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				ChatFragment currentChatFragment = (ChatFragment)
	        			activity.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");
	        	Log.v("TEST", "onAdClosed:" + currentChatFragment + " currentChatFragment.adSupportedMessage:" + activity.chatMessage);
	        	// All three checks must pass; otherwise activity.chatMessage is left as it is.
	        	if (currentChatFragment != null && currentChatFragment.getMessagesAdapter() != null && activity.chatMessage != null) {
	        		activity.chatMessage.showRestrictions = false;
	        		activity.chatMessage.adSupported = true;
		        	activity.chatMessage.save();
		        	// chatMessage is cleared before sending, so a later close cannot mark the same
		        	// message again.
		        	activity.chatMessage = null;
		        	activity.sendPendingMessages(0);
		        	currentChatFragment.getMessagesAdapter().notifyDataSetChanged();
	        	}
				
	        	Log.v("TEST", "onInterstitialClosed");
				// A new interstitial is requested after every close, whether or not a message was
				// unlocked.
				loadInterstitial(activity);
			}

			@Override
			public void onAdLeftApplication() {
				Log.v("TEST", "onAdLeftApplication");
			}

			@Override
			public void onAdOpened() {
				Log.v("TEST", "onAdOpened");
			}

			@Override
			public void onAdLoaded() {
				Log.v("TEST", "onAdLoaded");
				ChatFragment currentChatFragment = (ChatFragment)
	        			activity.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");
	        	// googleAdShown is set before the fragment check, so readiness is recorded even with no
	        	// chat open.
	        	activity.googleAdShown = true;
				if (currentChatFragment == null || currentChatFragment.getMessagesAdapter() == null)
		        	return;
				currentChatFragment.getMessagesAdapter().notifyDataSetChanged();
			}
		});
	}
	
	public void loadInterstitial(UserHomeActivity activity) {
		// Cleared first, so googleAdShown stays false until onAdLoaded runs for this request.
		activity.googleAdShown = false;
		if (interstitialAd != null) {
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// The last known location is attached only when the tracker has one.
			if (LPApplication.getInstance().getLocationTracker().getLastLocation() != null)
				adRequestBuilder.setLocation(LPApplication.getInstance().getLocationTracker().getLastLocation());
			if (LPApplication.getInstance().getApiClient().getCurrentUser() != null) {
				// Any sexId other than 1 is sent as gender 2. The birthday is parsed as dd.MM.yyyy
				// through DateFormats.parseDate, which gives null for a missing or unparsable
				// date.
				adRequestBuilder.setGender(LPApplication.getInstance().getApiClient().getCurrentUser().sexId != 1 ? 2 : 1);
				adRequestBuilder.setBirthday(DateFormats.parseDate(LPApplication.getInstance().getApiClient().getCurrentUser().birth, DateFormats.dotDateFormat));
			}
			final AdRequest adRequest = adRequestBuilder.build();

			Log.v("TEST", "Interstitial requestNewInterstitial()");
			interstitialAd.loadAd(adRequest);
		}
	}

	public void loadBanner() {
		// Banner requests carry no location or user targeting, unlike the interstitial.
		AdRequest request = new AdRequest.Builder().build();
		bannerView.loadAd(request);
	}
}
