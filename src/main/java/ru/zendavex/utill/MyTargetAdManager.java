/*
 * Loads native ads from the myTarget SDK and turns them into chat-list ad views for the search
 * list in UserHomeActivity. Each load puts a new NativeAd in the nativeAd field, and load success
 * or failure is reported through activity.flagY. createAdView builds a view from the current ad,
 * records the list index it was placed at in adViews, and then starts loading another ad. A click
 * starts a reload and gives the SearchFragment the clicked ad's index through setLoadIndex, so
 * that slot can be refreshed once the replacement loads.
 */
package ru.zendavex.utill;

import android.os.Handler;
import android.util.Log;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.factories.NativeViewsFactory;
import com.my.target.nativeads.views.ChatListAdView;

import java.util.HashMap;

import ru.zendavex.ui.SearchFragment;
import ru.zendavex.ui.UserHomeActivity;

public class MyTargetAdManager {
	/**
	 * Maps each ad registered to a view to the index passed to createAdView, so a click can be
	 * traced back to its list position; registering the same ad again overwrites its index.
	 */
	public HashMap<NativeAd, Integer> adViews;
	private NativeAd nativeAd;
	private UserHomeActivity activity;
	private int slotId;
	private boolean reloadPending;
	private boolean loadUrgent;
	public static int MAX_ADS = 20;
	
	public void loadNativeAd() {
		Log.v("TEST", "My target requestNewNativeBanner");
		// The listener is bound to this ad; the adFacade arguments are cast back to NativeAd
		// before the handlers below run.
		nativeAd = new NativeAd(slotId, activity);
		nativeAd.setListener(new NativeAd.NativeAdListener() {
			@Override
			public void onClick(com.my.target.core.facades.b_2 adFacade) {
				handleClick((NativeAd)adFacade);
			}

			@Override
			public void onLoad(com.my.target.core.facades.b_2 adFacade) {
				handleLoad((NativeAd)adFacade);
			}

			@Override
			public void onNoAd(String arg0, com.my.target.core.facades.b_2 adFacade) {
				handleLoadFailed(arg0, (NativeAd)adFacade);
			}

			@Override
			public void onShow(com.my.target.core.facades.b_2 adFacade) {
				handleShow((NativeAd)adFacade);
			}
			
			public void handleLoad(NativeAd ad) {
	            Log.v("TEST", "My target Ad loaded.");
	            if (activity != null)
	            	activity.flagY = true;
	            // If loading was initiated by click already, then reload UI
	            if (reloadPending || loadUrgent) {
	            	// Both flags are cleared before the refresh is posted, then the SearchFragment
	            	// found by UserHomeActivity.classNameFirst is told to notifyDataChanged after
	            	// a delay, unless it is no longer attached.
	            	reloadPending = false;
	            	loadUrgent = false;
	            	
	            	new Handler().postDelayed(new Runnable() {
        	    		@Override
        	    		public void run() {
	            			SearchFragment fragment = (SearchFragment)activity.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.classNameFirst);
                    		if (fragment == null)
                    			return;
                    		fragment.notifyDataChanged();
        	    		}
        	    	}, loadUrgent ? 1 : 1500);
	            }
	        }

	        public void handleLoadFailed(String error, NativeAd ad) {
	            Log.v("TEST", "My target Ad load failed:" + error);
	            if (activity != null)
	            	activity.flagY = false;
	        }

	        // A click starts loading a replacement ad and sets reloadPending, so handleLoad for
	        // that replacement refreshes the search list; the fragment is given the clicked ad's
	        // stored index first.
	        public void handleClick(final NativeAd ad) {
	            loadNativeAd();
	            
	            reloadPending = true;
	            
	            new Handler().postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
                		SearchFragment fragment = (SearchFragment)activity.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.classNameFirst);
                		if (fragment == null)
                			return;
                		Log.v("TEST", "add:" + ad + " adViews.get(add):" + adViews.get(ad) + " len:" + adViews.size());
                		fragment.setLoadIndex(adViews.get(ad));
	    			}
	    		}, 1);
	            Log.v("TEST", "My target Ad onClick.");
	        }

	        public void handleShow(NativeAd ad) {
	            Log.v("TEST", "My target Ad onShow.");
	        }
		});
		nativeAd.load();
	}
	
	/**
	 * Returns null when there is no activity or when building the view throws. A new ad load is
	 * started after a view is built or after an exception, but not on the early return.
	 */
	public ChatListAdView createAdView(int index) {
		ChatListAdView chatListAdView = null;
		try {
			synchronized (nativeAd) {
				if (nativeAd == null || activity == null)
					return null;
				Log.v("TEST", "ad:" + nativeAd);
				chatListAdView = NativeViewsFactory.getChatListView(nativeAd, activity);
				chatListAdView.loadImages();
				// register native ad with chat list view for tracking
				nativeAd.registerView(chatListAdView);
				
				adViews.put(nativeAd, new Integer(index));
				Log.v("TEST", "2add:" + nativeAd + " len:" + adViews.size());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		loadNativeAd();
		
		return chatListAdView;
	}
}
