/*
 * Static wrappers over android.util.Log at the verbose, debug, info and error levels;
 * Constants.ifShowLog is read on every call, and when it is false the message is dropped.
 */
package com.QuareTo.integrate;

import android.util.Log;

/**
 * 日志输出，Constants.ifShowLog 为开关
 */
public class MyLog {

	public static void v(String tag, String msg) {
		if (Constants.ifShowLog) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (Constants.ifShowLog) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (Constants.ifShowLog) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (Constants.ifShowLog) {
			Log.e(tag, msg);
		}
	}
}
