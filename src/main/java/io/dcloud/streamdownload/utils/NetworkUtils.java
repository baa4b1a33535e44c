package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the downloads.
 */
public class NetworkUtils {
	/** Download modes of getDownloadMode. */
	private static final int MODE_STREAM = 0;
	private static final int MODE_WHOLE_PACKAGE = 1;
	/** Largest package fetched whole on a network other than Wi-Fi. */
	private static final long SMALL_PACKAGE_SIZE = 1024 * 1024;

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * How to get an app of this size (bytes, 0 when unknown): 1 fetches the whole wgt package, 0
	 * streams it page by page. The whole package is fetched on Wi-Fi, and elsewhere only when it is
	 * known to be at most 1 MB.
	 */
	public static int getDownloadMode(Context context, long size) {
		NetworkInfo info = getActiveNetwork(context);
		boolean wifi = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		// A size of 0 never counts as small, so an app of unknown size is streamed off Wi-Fi.
		// 1048576 bytes is fetched whole and 1048577 is streamed.
		if (wifi || (size > 0 && size <= SMALL_PACKAGE_SIZE)) {
			return MODE_WHOLE_PACKAGE;
		}
		return MODE_STREAM;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
