/*
 * Typed string and boolean get and put helpers over a named private SharedPreferences file. Reads
 * fall back to an empty string or the given default. Each write gets its own Editor and commits
 * with apply, which updates memory at once and writes to disk asynchronously.
 */
package com.QuareTo.integrate.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按文件名读写 SharedPreferences
 */
public class SharedPreferencesUtils {

	public static String getStringValue(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	public static boolean getBooleanValue(Context context, String file, String key, boolean defValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static void editSharedPreferences(Context context, String file, String key, String value) {
		edit(context, file).putString(key, value).apply();
	}

	public static void editSharedPreferences(Context context, String file, String key, boolean value) {
		edit(context, file).putBoolean(key, value).apply();
	}

	private static SharedPreferences.Editor edit(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
	}
}
