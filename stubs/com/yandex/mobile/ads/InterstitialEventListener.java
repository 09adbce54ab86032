// Stand-in for Yandex Mobile Ads' InterstitialEventListener, with its empty SimpleInterstitialEventListener.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();

    class SimpleInterstitialEventListener implements InterstitialEventListener {
        @Override
        public void onInterstitialLoaded() {}

        @Override
        public void onInterstitialFailedToLoad(AdRequestError error) {}

        @Override
        public void onAdClosed() {}

        @Override
        public void onAdLeftApplication() {}

        @Override
        public void onAdOpened() {}
    }
}
