/*
 * Stand-in for the host runtime's AppStatus: each app's run state (0 stopped, 2 active), kept in
 * memory.
 */
package io.dcloud.common.util;

import java.util.HashMap;

public class AppStatus {
	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}
}
