// Stand-in for myTarget's NativeAd: load() loads no ad and tells the listener so (onNoAd) on the main thread.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.core.facades.b_2;

public class NativeAd implements b_2 {

    public interface NativeAdListener {
        void onLoad(b_2 ad);

        void onNoAd(String reason, b_2 ad);

        void onClick(b_2 ad);

        void onShow(b_2 ad);
    }

    private final int slotId;
    private NativeAdListener listener;

    public NativeAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAd("stand-in: no ads", NativeAd.this);
                }
            }
        });
    }

    /**
     * Does nothing, so onShow and onClick never fire; myTarget tracks the view's impressions and
     * clicks here.
     */
    public void registerView(View view) {}
}
