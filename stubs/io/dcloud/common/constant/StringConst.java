/*
 * Stand-in for the host runtime's StringConst: where the stream-app service is and where the
 * runtime keeps its files. The service host below is a placeholder name; runs and tests point it
 * at a local stand-in through the standard http proxy settings. There is no second host, so a
 * URL cannot change host.
 */
package io.dcloud.common.constant;

public class StringConst {
	private static final String BASE_SERVICE_URL = "http://streamapp.example/";

	/** The runtime's root folder, with a trailing "/"; set by DeviceInfo.initPath. */
	public static String STREAMAPP_KEY_ROOTPATH;

	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return BASE_SERVICE_URL;
	}

	public static boolean canChangeHost(String url) {
		return false;
	}

	public static String changeHost(String url) {
		return url;
	}
}
