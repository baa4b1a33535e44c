/*
 * Opens WebViewShowActivity through RefreshCounting with a url extra and checks that it loads that
 * url, closes on back, and answers the refresh and exit broadcasts.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.dcloud.H55F5A7E4.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String URL = "http://platform.example/course/1.html";

	/**
	 * setup takes the screen through create, start and resume, so its page load and broadcast
	 * receivers are in place before a test acts.
	 */
	private ActivityController<RefreshCounting> webScreen() {
		Intent intent = new Intent().putExtra("url", URL);
		return Robolectric.buildActivity(RefreshCounting.class, intent).setup();
	}

	@Test
	public void webScreenLoadsItsUrlAndBackCloses() {
		WebViewShowActivity activity = webScreen().get();
		WebView web = activity.findViewById(R.id.web_show_wv);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void freshRefreshesAndExitAppFinishesEveryScreen() {
		RefreshCounting activity = webScreen().get();
		// the screens register for these without an export flag, which Android 14 refuses an app targeting 34
		assertTrue(activity.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
		activity.sendBroadcast(new Intent(Constants.REFRESH_ACTION));
		// Broadcasts reach the receiver through the main looper, so it is idled before each check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, activity.refreshed);
		// A refresh must leave the screen open; the exit broadcast is what finishes it.
		assertFalse(activity.isFinishing());
		activity.sendBroadcast(new Intent(Constants.EXIT_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** A plug-in screen as the host opens it, counting its refreshes. */
	public static class RefreshCounting extends WebViewShowActivity {
		int refreshed;

		/**
		 * Counting replaces the screen's own refresh, so each refresh broadcast shows as one
		 * increment.
		 */
		@Override
		protected void refresh() {
			refreshed++;
		}
	}
}
