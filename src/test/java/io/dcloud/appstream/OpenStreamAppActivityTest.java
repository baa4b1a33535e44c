/*
 * Robolectric tests that open OpenStreamAppActivity against the stream-app service, which serves a
 * temporary data folder holding Demo at version 1.0. start writes the app, starts the service and
 * calls StreamApps.host to reset singletons and bind DownloadService; it keeps that service for
 * the offline test. stop shuts the service down. One test follows a stream URI through to a
 * finished download. The other takes the network offline and checks the retries, the failure
 * broadcast and the give-up path.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import io.dcloud.streamdownload.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import streamapps.StreamAppService;

@RunWith(RobolectricTestRunner.class)
public class OpenStreamAppActivityTest {
	/**
	 * Gives each test a fresh data folder that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamAppService service;
	private DownloadService downloadService;
	private Application app;

	@Before
	public void start() throws Exception {
		File data = tmp.newFolder("data");
		StreamApps.app(data, "Demo", "1.0", StreamApps.DEMO);
		service = StreamApps.startService(data);
		downloadService = StreamApps.host();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		service.stop();
	}

	@Test
	public void opensAnAppFromItsStreamUriDownloadingIt() throws Exception {
		// The __launch_path query parameter is expected to come back as the __launch_path__ extra
		// of the app start.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://streamapp.example/s/Demo?__launch_path=about.html"));
		OpenStreamAppActivity activity = Robolectric.buildActivity(OpenStreamAppActivity.class, view).setup().get();

		Intent splash = StreamApps.nextAppStart();
		assertEquals("Demo", splash.getStringExtra("appid"));
		assertEquals("about.html", splash.getStringExtra("__launch_path__"));
		// The Subentry path in StreamAppMainActivityTest expects 2 here instead.
		assertEquals(6, splash.getIntExtra("__start_from__", 0));
		File dir = new File(app.getFilesDir(), "apps/Demo");
		// flag_complete.flag, the idle picture and InstallState 3 in the saved record together
		// mark the end of the download; waitFor fails after 15 s.
		StreamApps.waitFor(() -> new File(dir, "flag_complete.flag").exists() && new File(dir, "www/img/logo.svg").exists()
				&& StreamApps.installedRecord("Demo").contains("\"InstallState\":3"));
		assertTrue(new File(dir, "www/about.html").exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFailedDownloadIsRetriedForFiveSecondsThenReportedAndTheUserGivesUp() throws Exception {
		// the device is offline
		ConnectivityManager network = (ConnectivityManager) downloadService.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set on the ConnectivityManager of DownloadService's own context.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		long opened = System.currentTimeMillis();
		OpenStreamAppActivity activity = Robolectric.buildActivity(OpenStreamAppActivity.class,
				new Intent().putExtra("appid", "Demo")).setup().get();

		StreamApps.waitFor(() -> broadcasts("ACTION_APP_DOWNLOAD_FAILED") == 1);
		// The failure broadcast must come at least 5000 ms after opening and after more than one
		// download-finish broadcast, which shows repeated attempts.
		assertTrue(System.currentTimeMillis() - opened >= 5000);
		assertTrue(broadcasts(app.getPackageName() + ".streamdownload.downloadfinish") > 1);
		// While the error dialog is pending, the activity stays open.
		assertTrue(!activity.isFinishing());

		// the host's error dialog: give up
		app.sendBroadcast(new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK").putExtra("appid", "Demo").putExtra("type", 0));
		StreamApps.waitFor(activity::isFinishing);
	}

	/**
	 * Counts each recorded broadcast with this action and the Demo appid, including all broadcasts
	 * sent earlier in the test.
	 */
	private int broadcasts(String action) {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction()) && "Demo".equals(intent.getStringExtra("appid"))) {
				n++;
			}
		}
		return n;
	}
}
