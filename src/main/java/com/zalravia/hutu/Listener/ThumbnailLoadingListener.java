/*
 * Fades an image in when it finishes loading, but only on the first time its URI is shown. The set
 * of URIs already displayed is static and synchronized, so every listener instance shares it and
 * image loader threads can update it concurrently.
 */
package com.zalravia.hutu.Listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 缩略图加载监听：每张图第一次显示时淡入
 */
public class ThumbnailLoadingListener implements ImageLoadingListener {
	/**
	 * Holds URIs whose fade already ran; its add returns false for a URI already present, which
	 * blocks a second fade.
	 */
	private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null && view instanceof ImageView && displayedImages.add(imageUri)) {
			// The fade lasts 500 ms.
			FadeInBitmapDisplayer.animate((ImageView) view, 500);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
}
