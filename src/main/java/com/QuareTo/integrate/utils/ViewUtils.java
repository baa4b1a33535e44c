/*
 * Shows a modal alert whose OK button dismisses it, then applies a window animation style to the
 * dialog that was shown. The overload without a title uses the app-name string resource as the
 * title.
 */
package com.QuareTo.integrate.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import io.dcloud.R;

/**
 * UI 组件间的交互
 */
public class ViewUtils {

	/**
	 * show error dialog with default title
	 * 
	 * @param context
	 * @param errorMsg
	 */
	public static void showErrorDialog(Context context, CharSequence errorMsg) {
		showErrorDialog(context, context.getString(R.string.app_name), errorMsg);
	}

	/**
	 * show error dialog
	 * 
	 * @param context
	 * @param title
	 * @param errorMsg
	 */
	public static void showErrorDialog(Context context, CharSequence title, CharSequence errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(errorMsg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// builder.show() creates and displays the dialog and returns it, so its window exists when
		// the animation is set.
		addAnimation(builder.show());
	}

	public static void addAnimation(final Dialog dialog) {
		dialog.getWindow().setWindowAnimations(io.dcloud.H55F5A7E4.R.style.animation);
	}
}
