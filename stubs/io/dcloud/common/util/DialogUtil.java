/*
 * Stand-in for the host runtime's DialogUtil: dialogs in the activity's own theme.
 */
package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {

	public static AlertDialog.Builder initDialogTheme(Activity activity) {
		return new AlertDialog.Builder(activity);
	}
}
