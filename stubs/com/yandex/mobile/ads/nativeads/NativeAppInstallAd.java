// Stand-in for Yandex Mobile Ads' NativeAppInstallAd.
package com.yandex.mobile.ads.nativeads;

public interface NativeAppInstallAd extends NativeGenericAd {}
