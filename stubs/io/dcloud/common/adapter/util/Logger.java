/*
 * Stand-in for the host runtime's Logger: writes to android.util.Log.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";

	/** The host opens its log file here; android.util.Log needs no setup. */
	public static void initLogger(Context context) {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
