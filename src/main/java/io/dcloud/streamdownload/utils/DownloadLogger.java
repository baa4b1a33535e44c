/*
 * Sends stream download messages to Logger under one tag: log and debug at debug level, info at
 * info level.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.Logger;

/**
 * Log of the stream download parts.
 */
public class DownloadLogger {
	private static final String TAG = "streamdownload";

	public static void log(String msg) {
		Logger.d(TAG, msg);
	}

	public static void debug(String msg) {
		Logger.d(TAG, msg);
	}

	public static void info(String msg) {
		Logger.i(TAG, msg);
	}
}
