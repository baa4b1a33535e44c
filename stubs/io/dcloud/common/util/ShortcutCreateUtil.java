/*
 * Stand-in for the host runtime's ShortcutCreateUtil: what the handset's launcher allows for
 * shortcuts. Plain defaults: shortcuts can be created, are not disabled, and the launcher does not
 * remove them by itself.
 */
package io.dcloud.common.util;

import android.content.Context;

public class ShortcutCreateUtil {

	public static boolean canCreateShortcut(Context context) {
		return true;
	}

	public static boolean isDeleteLaucher(Context context) {
		return false;
	}

	public static boolean isDisableShort(Context context) {
		return false;
	}
}
