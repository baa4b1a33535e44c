/*
 * Stand-in for the host runtime's SP: named preference bundles ("pdr" and the like), kept in the
 * SharedPreferences of the same name (see PlatformUtil).
 */
package io.dcloud.common.adapter.util;

public class SP {

	public static String getBundleData(String bundle, String key) {
		return PlatformUtil.getBundleData(bundle, key);
	}

	public static void setBundleData(String bundle, String key, String value) {
		PlatformUtil.setBundleData(bundle, key, value);
	}

	public static void removeBundleData(String bundle, String key) {
		PlatformUtil.removeBundleData(bundle, key);
	}
}
