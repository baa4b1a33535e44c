/*
 * Stand-in for the host runtime's MobilePhoneModel: facts about the handset.
 */
package io.dcloud.common.adapter.util;

import android.os.Build;

public class MobilePhoneModel {
	public static final String GOOGLE = "google";

	/** Whether the WebView's own HTML5 geolocation can be used; assumed so here. */
	public static boolean checkDeviceHtml5Geo() {
		return true;
	}

	public static String getDeviceRomVersionName() {
		return Build.DISPLAY;
	}
}
