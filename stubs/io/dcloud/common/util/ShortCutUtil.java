/*
 * Stand-in for the host runtime's ShortCutUtil: desktop shortcuts that open a stream app. They go
 * through the launcher's install/uninstall shortcut broadcasts; the shortcut starts className
 * with from_short_cut_start=true and short_cut_appid=appid, which StreamAppMainActivity reads.
 * A launcher cannot be asked which shortcuts it holds, so hasShortcut answers false.
 */
package io.dcloud.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import org.json.JSONObject;

public class ShortCutUtil {
	private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	/** The shortcut activity of the plug-in SDK mode; not used by this stand-in. */
	public static String activityNameSDK = null;

	public static boolean hasShortcut(Context context, String name) {
		return false;
	}

	/**
	 * Asks the launcher for a shortcut named name with the icon. The manifest (may be null) and
	 * the flag are the host's extra options; this stand-in does not use them.
	 */
	public static void createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon,
			String className, JSONObject manifest, boolean fromDownload) {
		Intent request = new Intent(ACTION_INSTALL);
		request.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, appid, className));
		request.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		if (icon != null) {
			request.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		}
		request.putExtra("duplicate", false);
		context.sendBroadcast(request);
	}

	/** Asks the launcher to remove the shortcut; a null shortcutIntent is built from appid and className. */
	public static void removeShortcutFromDeskTop(Context context, String appid, String name, String className,
			Intent shortcutIntent) {
		Intent request = new Intent(ACTION_UNINSTALL);
		request.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				shortcutIntent != null ? shortcutIntent : launchIntent(context, appid, className));
		request.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		context.sendBroadcast(request);
	}

	public static void runShortCutToast(Context context) {
		Toast.makeText(context, "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
	}

	private static Intent launchIntent(Context context, String appid, String className) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(context.getPackageName(), className));
		intent.putExtra("from_short_cut_start", true);
		intent.putExtra("short_cut_appid", appid);
		return intent;
	}
}
