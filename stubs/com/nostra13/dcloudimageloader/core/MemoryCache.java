/*
 * Stand-in for the host runtime's image memory cache: decoded images by URL.
 */
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;

import java.util.HashMap;

public class MemoryCache {
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	synchronized Bitmap get(String url) {
		return images.get(url);
	}

	synchronized void put(String url, Bitmap bitmap) {
		images.put(url, bitmap);
	}

	public synchronized Bitmap remove(String url) {
		return images.remove(url);
	}

	synchronized void clear() {
		images.clear();
	}
}
