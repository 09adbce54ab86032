package ru.zendavex.utill;

import android.os.Handler;
import android.util.Log;

import com.gamemeet.datingapp.best.date.R;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Holds the Yandex native-banner loader and interstitial. A new bannerView is built for every
 * native ad that loads.
 */
public class YandexAdManager {
	private NativeAdLoader nativeLoader;
	public InterstitialAd interstitialAd;
	public NativeBannerView bannerView;
	
	@SuppressWarnings("unused")
	private YandexAdManager() {}
	
	/**
	 * Only builds the loader and the interstitial. Requests start when loadBanner or
	 * loadInterstitial is called.
	 */
	public YandexAdManager(final UserHomeActivity activity) {
		// Creating a request configuration for loading native ads.
		NativeAdLoaderConfiguration nativeAdConfiguration =
		    new NativeAdLoaderConfiguration.Builder(
		    		activity.getString(R.string.YANDEX_AD_UNIT_ID_2), true)
		        .setImageSizes("small")
		        .build();

				// Creating a native ad loader.
				nativeLoader = new NativeAdLoader(LPApplication.getInstance(), nativeAdConfiguration);
				// App-install and content ads are handled the same way. Each sets adShown, reloads
				// when opened or closed, and is wrapped in a new banner view.
				nativeLoader.setOnLoadListener(new NativeAdLoader.OnLoadListener() {
				    @Override
					public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
				        Log.v("TEST", "Yandex onAppInstallAdLoaded");
				        if (activity != null) {
				        	activity.adShown = true;
				        	nativeAppInstallAd.setAdEventListener(new NativeAdEventListener() {
								@Override
								public void onAdClosed() {
									loadBanner();
								}
								@Override
								public void onAdLeftApplication() {
								}
								@Override
								public void onAdOpened() {
									loadBanner();
								}
				        	});
				        	
					        // Replaces the previous banner view. Anyone still holding the old
					        // reference keeps showing the old ad.
					        bannerView =
						    		new NativeBannerView(LPApplication.getInstance());
					        bannerView.setAd(nativeAppInstallAd);
				        }
				    }

				    @Override
					public void onContentAdLoaded(NativeContentAd nativeContentAd) {
				        Log.v("TEST", "Yandex onContentAdLoaded");
				        if (activity != null) {
				        	activity.adShown = true;
				        	nativeContentAd.setAdEventListener(new NativeAdEventListener() {
								@Override
								public void onAdClosed() {
									loadBanner();
								}
								@Override
								public void onAdLeftApplication() {
								}
								@Override
								public void onAdOpened() {
									loadBanner();
								}
				        	});
				        	
					        bannerView =
						    		new NativeBannerView(LPApplication.getInstance());
					        bannerView.setAd(nativeContentAd);
				        }
				    }

				    @Override
					public void onAdFailedToLoad(final AdRequestError error) {
				    	// Every failure clears adShown. Code 3 retries after 30 s and code 4 after
				    	// 60 s. Any other code waits for an explicit loadBanner call. new
				    	// Handler() binds to the calling thread's Looper.
				    	if (activity != null)
				        	activity.adShown = false;
				    	// retry later on error codes 3 and 4
				    	if (error.getCode() == 3 || error.getCode() == 4)
				    		new Handler().postDelayed(new Runnable() {
				    		@Override
				    		public void run() {
				    			loadBanner();
				    		}
				    	}, error.getCode() == 3 ? 30000 : 60000);
				        Log.v("TEST", String.format(
				            "Yandex Ad failed to load with error code %d. %s",
				            error.getCode(), error.getDescription()));
				    }
				});

		// Creating an interstitial ad.
		interstitialAd = new InterstitialAd(activity);
		
		// Setting an ID of the advertising unit.
		interstitialAd.setBlockId(activity.getString(R.string.YANDEX_AD_UNIT_ID));
		
		// Setting the listener to process events.
		interstitialAd.setInterstitialEventListener(
		    new InterstitialEventListener.SimpleInterstitialEventListener() {
		        // yandexAdShown is set before the fragment check, so readiness is recorded even when no
		        // chat is open.
		        @Override
				public void onInterstitialLoaded() {
		        	Log.v("TEST", "onAdLoaded");
		        	ChatFragment currentChatFragment = (ChatFragment)
		        			activity.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");
		        	activity.yandexAdShown = true;
					if (currentChatFragment == null || currentChatFragment.getMessagesAdapter() == null)
			        	return;
					currentChatFragment.getMessagesAdapter().notifyDataSetChanged();
		        }

		        @Override
				public void onAdClosed() {
		        	// The pending chat message is marked ad-supported only when the chat fragment,
		        	// its adapter and chatMessage all exist. Otherwise it stays pending. Either
		        	// way the next interstitial is requested.
		        	ChatFragment currentChatFragment = (ChatFragment)
		        			activity.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");
		        	Log.v("TEST", "onAdClosed:" + currentChatFragment + " currentChatFragment.adSupportedMessage:" + activity.chatMessage);
		        	if (currentChatFragment != null && currentChatFragment.getMessagesAdapter() != null && activity.chatMessage != null) {
		        		activity.chatMessage.showRestrictions = false;
		        		activity.chatMessage.adSupported = true;
			        	activity.chatMessage.save();
			        	// Cleared after saving, so a later close cannot mark the same message
			        	// again.
			        	activity.chatMessage = null;
			        	activity.sendPendingMessages(1);
			        	currentChatFragment.getMessagesAdapter().notifyDataSetChanged();
		        	}
					Log.v("TEST", "onInterstitialClosed");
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
		    }
		);
	}
	
	/**
	 * yandexAdShown is cleared before the request, so it only turns true again in onInterstitialLoaded.
	 * The last known location is attached when one exists.
	 */
	public void loadInterstitial(UserHomeActivity activity) {
		activity.yandexAdShown = false;
		if (interstitialAd != null) {
			final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			if (LPApplication.getInstance().getLocationTracker().getLastLocation() != null)
				adRequestBuilder.withLocation(LPApplication.getInstance().getLocationTracker().getLastLocation());
			final AdRequest adRequest = adRequestBuilder
        	.build();

			Log.v("TEST", "Interstitial requestNewInterstitial()");
			interstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * Each banner load uses a new request with no targeting.
	 */
	public void loadBanner() {
		final AdRequest adRequest = new AdRequest.Builder()
		        .build();
        nativeLoader.loadAd(adRequest);
	}
}
