// Stand-in for Yandex Mobile Ads' InterstitialAd: loadAd loads no ad and tells the listener so
// (onInterstitialFailedToLoad, internal error) on the main thread; never loaded, so show() does nothing.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private String blockId;
    private InterstitialEventListener listener;

    public InterstitialAd(Context context) {}

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialFailedToLoad(new AdRequestError(AdRequestError.ERROR_CODE_INTERNAL_ERROR, "stand-in: no ads"));
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.v("InterstitialAd", "stand-in: no ad to show");
    }
}
