/*
 * Stand-in for the host runtime's PermissionUtil: the host's permission requests. This stand-in
 * grants every request at once and keeps no per-app permission state.
 */
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.Context;

public class PermissionUtil {

	public static abstract class Request {
		public abstract void onGranted(String permission);

		public abstract void onDenied(String permission);
	}

	public static void usePermission(Activity activity, boolean showTip, String permission, Request request) {
		request.onGranted(permission);
	}

	public static void clearPermission(Context context, String appid) {
	}
}
