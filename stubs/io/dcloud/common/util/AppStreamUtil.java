/*
 * Stand-in for the host runtime's AppStreamUtil. No app is on the host's list of genuine stream
 * apps here.
 */
package io.dcloud.common.util;

public class AppStreamUtil {

	public static boolean isAppStreamGenuine(String appid) {
		return false;
	}
}
