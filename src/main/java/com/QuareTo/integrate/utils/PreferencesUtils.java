/*
 * Reads a string from the app's default SharedPreferences and gives an empty string when the key
 * is absent.
 */
package com.QuareTo.integrate.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 应用默认设置
 */
public class PreferencesUtils {

	public static String getPreferences(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}
}
