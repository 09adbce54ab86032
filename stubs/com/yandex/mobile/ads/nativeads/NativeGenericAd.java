// Stand-in for Yandex Mobile Ads' NativeGenericAd: what every native ad has (no native ad is ever loaded).
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
    void setAdEventListener(NativeAdEventListener listener);
}
