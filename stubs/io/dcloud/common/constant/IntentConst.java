/*
 * Stand-in for the host runtime's IntentConst: the launch arguments carried by a web app's intent.
 */
package io.dcloud.common.constant;

import android.content.Intent;

public class IntentConst {

	/** Drops the launch arguments ("__extras__") from the app's intent. */
	public static void removeArgs(Intent intent, String appid) {
		intent.removeExtra("__extras__");
	}
}
