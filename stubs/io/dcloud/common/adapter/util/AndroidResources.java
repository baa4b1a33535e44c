/*
 * Stand-in for the host runtime's AndroidResources: the package name and the application's
 * manifest meta-data.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidResources {
	public static String packageName;

	public static void initAndroidResources(Context context) {
		packageName = context.getPackageName();
		DeviceInfo.sApplicationContext = context.getApplicationContext();
	}

	/** The application's <meta-data> value of that name as a string, or null. */
	public static String getMetaValue(String name) {
		Context context = DeviceInfo.sApplicationContext;
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
