/*
 * Callback interface that displayImage notifies when an image load starts, fails or completes,
 * including on each retry.
 */
package ru.zendavex.backend.image;

import android.view.View;

public interface ImageLoadingListener
{
	void onLoadingStarted(String imageUrl, View view);
	void onLoadingFailed(String imageUrl, View view);
	void onLoadingComplete(String imageUrl, View view, com.bumptech.glide.load.resource.drawable.GlideDrawable resource);
}
