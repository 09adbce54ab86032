// Stand-in for Yandex Mobile Ads' NativeAdEventListener.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdEventListener {
    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();
}
