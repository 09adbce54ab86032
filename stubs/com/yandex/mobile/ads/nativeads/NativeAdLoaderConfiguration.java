// Stand-in for Yandex Mobile Ads' NativeAdLoaderConfiguration: block id, image loading and image sizes.
package com.yandex.mobile.ads.nativeads;

public final class NativeAdLoaderConfiguration {
    private final String blockId;
    private final boolean loadImagesAutomatically;
    private final String[] imageSizes;

    private NativeAdLoaderConfiguration(String blockId, boolean loadImagesAutomatically, String[] imageSizes) {
        this.blockId = blockId;
        this.loadImagesAutomatically = loadImagesAutomatically;
        this.imageSizes = imageSizes;
    }

    public static final class Builder {
        private final String blockId;
        private final boolean loadImagesAutomatically;
        private String[] imageSizes = new String[0];

        public Builder(String blockId, boolean loadImagesAutomatically) {
            this.blockId = blockId;
            this.loadImagesAutomatically = loadImagesAutomatically;
        }

        public Builder setImageSizes(String... imageSizes) {
            this.imageSizes = imageSizes;
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration(blockId, loadImagesAutomatically, imageSizes);
        }
    }
}
