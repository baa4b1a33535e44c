/*
 * Stand-in for the host runtime's PlatformUtil: preference bundles, bundled files and reflective
 * calls. A bundle is the application's SharedPreferences of that name (the context comes from
 * DeviceInfo.initPath or AndroidResources.initAndroidResources).
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class PlatformUtil {

	public static SharedPreferences getOrCreateBundle(String bundle) {
		return DeviceInfo.sApplicationContext.getSharedPreferences(bundle, Context.MODE_PRIVATE);
	}

	public static String getBundleData(String bundle, String key) {
		return getOrCreateBundle(bundle).getString(key, null);
	}

	public static void setBundleData(String bundle, String key, String value) {
		getOrCreateBundle(bundle).edit().putString(key, value).commit();
	}

	public static void removeBundleData(String bundle, String key) {
		getOrCreateBundle(bundle).edit().remove(key).commit();
	}

	/** A file on disk if the path names one, otherwise an asset; null when neither opens. */
	public static InputStream getInputStream(String path) {
		if (path == null) {
			return null;
		}
		try {
			File file = new File(path);
			if (file.isFile()) {
				return new FileInputStream(file);
			}
			return DeviceInfo.sApplicationContext.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Calls className.method(args) on target (null for a static method) by reflection. Any
	 * failure gives null.
	 */
	public static Object invokeMethod(String className, String method, Object target, Class[] types, Object[] args) {
		try {
			Class<?> cls = Class.forName(className);
			Method m;
			try {
				m = cls.getMethod(method, types);
			} catch (NoSuchMethodException e) {
				m = cls.getDeclaredMethod(method, types);
				m.setAccessible(true);
			}
			return m.invoke(target, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
