/*
 * Wraps the Universal Image Loader singleton to show member photos. A member ID plus a size code
 * becomes a photo URL, while anything starting with "http" or "file" is used as it is. Every
 * display call shares one set of options: a placeholder drawable, memory and disk caching, and
 * RGB_565 bitmaps. display() attaches a fade-in listener that animates each URL only the first
 * time it is shown in the process. displayWithListener() uses the caller's listener instead,
 * loadImage() fetches without a view, and shutdown() empties both caches.
 */
package com.daltaren.dating.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.daltaren.dating.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoader {

	private static ImageLoader instance;
	private com.nostra13.universalimageloader.core.ImageLoader universalLoader;
	private ImageLoadingListener defaultListener;

	protected ImageLoader() {
		try {
			// If this throws, universalLoader stays null and both display methods return early on
			// their null check.
			universalLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
			defaultListener = new FadeInListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazily creates the single shared instance, with the class lock held only while it is still
	 * null.
	 */
	public static ImageLoader getInstance(Context appContext) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Example: memberId "42" and size "m" give a URL ending in "/42_m.jpg". A value starting with
	 * "http" or "file" is already a URL and is returned as it is (as in display).
	 */
	public static String buildHttpUrl(String memberId, String size) {
		if (memberId.startsWith("http") || memberId.startsWith("file")) return memberId;
		return "http://img.photo-host.example/" + memberId + "_" + size + ".jpg";
	}

	/**
	 * Same rule as buildHttpUrl but with https and an attachment path: "42" and "m" give a URL
	 * ending in "/attachment/42_m.jpg".
	 */
	public static String buildHttpsUrl(String memberId, String size) {
		if (memberId.startsWith("http") || memberId.startsWith("file")) return memberId;
		return "https://img.photo-host.example/attachment/" + memberId + "_" + size + ".jpg";
	}

	/**
	 * A new options object is built for every call. RGB_565 stores 2 bytes per pixel instead of 4
	 * and drops alpha, which halves bitmap memory.
	 */
	private static DisplayImageOptions buildDisplayOptions() {

		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.profilepic_h)
				.showImageForEmptyUri(R.drawable.profilepic_h)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}


	public void init() {
	}
	
	public void display(ImageView imageView, String idOrUrl, String size) {

		// Rejects missing input, including an empty ID and the literal text "null", before any URL
		// is built.
		if (universalLoader == null || imageView == null || idOrUrl == null || size == null ||
				idOrUrl.isEmpty() || idOrUrl.equals("null")) {
			Log.e("ImageLoader", "Something is null in display()");
			return;
		}

		String url = idOrUrl.startsWith("http") || idOrUrl.startsWith("file") ? idOrUrl : buildHttpUrl(idOrUrl, size);
		universalLoader.displayImage(url, imageView, buildDisplayOptions(), defaultListener);
	}

	/**
	 * Same validation and URL rule as display(), but the caller's listener replaces the fade-in
	 * one, so no fade happens unless that listener adds it.
	 */
	public void displayWithListener(ImageView imageView, String idOrUrl, String size, ImageLoadingListener listener) {

		if (universalLoader == null || imageView == null || idOrUrl == null || size == null ||
				idOrUrl.isEmpty() || idOrUrl.equals("null")) {
			Log.e("ImageLoader", "Something is null in display()");
			return;
		}

		String url = idOrUrl.startsWith("http") || idOrUrl.startsWith("file") ? idOrUrl : buildHttpUrl(idOrUrl, size);

		try {
			Log.d("ImageLoader", "Request load " + url);
			universalLoader.displayImage(url, imageView, buildDisplayOptions(), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The url is handed over as it is, with no ID-to-URL conversion, and the bitmap arrives only
	 * through the listener.
	 */
	public void loadImage(String url, ImageLoadingListener listener) {

		if (listener == null || url == null) {
			Log.e("ImageLoader", "Something is null in display()");
			return;
		}

		try {
			universalLoader.loadImage(url, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void shutdown() {
		if (universalLoader != null) {
			universalLoader.clearMemoryCache();
			universalLoader.clearDiskCache();
		}
	}

	/**
	 * Listener that fades an image in the first time its URL is displayed.
	 */
	private static class FadeInListener implements ImageLoadingListener {

		// URLs that have already been faded in
		static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				// Lookup scans the list, and entries are only ever added, so each distinct URL
				// fades in once per process.
				boolean firstDisplay = !displayedUrls.contains(imageUri);
				if (firstDisplay) {
					// Fades the already-set bitmap in over 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedUrls.add(imageUri);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	}

}
