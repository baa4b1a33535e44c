/*
 * Stand-in for the host runtime's ImageLoaderUtil: sets up the shared ImageLoader with a disc
 * cache in the app's cache dir.
 */
package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import java.io.File;

public class ImageLoaderUtil {

	public static void initImageLoader(Context context) {
		ImageLoader.getInstance().init(new File(context.getCacheDir(), "images"));
	}

	/** The host's second loader set-up (for lists); here the same shared loader. */
	public static void initImageLoaderL(Context context) {
		initImageLoader(context);
	}
}
