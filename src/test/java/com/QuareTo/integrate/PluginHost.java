package com.QuareTo.integrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import platform.TrainingPlatform;

/**
 * The start command: the host (Robolectric here) opens the plug-in's remote classroom home as
 * its host app does, with the extras subjects, icard and uid from the command line
 * (-Dsubjects= -Dicard= -Duid=), a front camera on the device, and the training platform's
 * stand-in started with its students file (-Dstudents=, stubs/platform/students.json by default),
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

	@Test
	public void start() throws Exception {
		// The platform's host names lead to its stand-in on this machine.
		TrainingPlatform platform = new TrainingPlatform(new File(System.getProperty("students", "stubs/platform/students.json")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(platform.port()));
		// The home expects a front camera on the device, so one is added before it opens.
		FaceImages.addFrontCamera();

		Intent intent = new Intent()
				.putExtra("subjects", System.getProperty("subjects", "1"))
				.putExtra("icard", System.getProperty("icard", "410100199001011234"))
				.putExtra("uid", System.getProperty("uid", "1"));
		Activity home = Robolectric.buildActivity(RemoteGaoDaActivity.class, intent).setup().get();
		// A fixed wait rather than a condition; whatever the screen shows by then is printed.
		settle(5000);
		System.out.println("== " + home.getClass().getSimpleName());
		print(home.getWindow().getDecorView(), "");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dismissed dialogs, so only those still showing are
			// printed.
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
			}
		}
		for (android.widget.Toast toast : shadowOf(home.getApplication()).getShownToasts()) {
			// The toast text is read from the shadow's private field "text".
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		platform.stop();
	}

	/** Runs the main looper until the plug-in's network threads have answered. */
	static void settle(long millis) throws InterruptedException {
		// Uses wall-clock time, so the network threads get the full period whatever the looper
		// does.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static void print(View view, String indent) {
		// Views that are not visible are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The indent is passed on unchanged, so the output stays flat.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
