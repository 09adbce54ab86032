// Stand-in for Yandex Mobile Ads' NativeBannerView: an empty view holding the ad it is given.
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.nativeads.NativeGenericAd;

public class NativeBannerView extends FrameLayout {
    private NativeGenericAd ad;

    public NativeBannerView(Context context) {
        super(context);
    }

    public void setAd(NativeGenericAd ad) {
        this.ad = ad;
    }
}
