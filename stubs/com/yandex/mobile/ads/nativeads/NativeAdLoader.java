// Stand-in for Yandex Mobile Ads' NativeAdLoader: loadAd loads no ad and tells the listener so
// (onAdFailedToLoad, internal error) on the main thread.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

public class NativeAdLoader {

    public interface OnLoadListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);

        void onContentAdLoaded(NativeContentAd ad);

        void onAdFailedToLoad(AdRequestError error);
    }

    private OnLoadListener listener;

    /**
     * Both arguments are ignored in this stub; the SDK's loader requests ads for the
     * configuration's block id.
     */
    public NativeAdLoader(Context context, NativeAdLoaderConfiguration configuration) {}

    public void setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(new AdRequestError(AdRequestError.ERROR_CODE_INTERNAL_ERROR, "stand-in: no ads"));
                }
            }
        });
    }
}
