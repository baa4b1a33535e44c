/*
 * Robolectric tests of DownloadService through its IDownloadService binder. They run against a
 * local StreamAppService that is started before each test over a temporary data folder holding the
 * apps Demo, Wgt and Silent, and stopped after it. Downloads run on other threads, so each step
 * waits with StreamApps.waitFor on the broadcasts Robolectric recorded, and finished counts the
 * successful downloadfinish broadcasts for one flag and type. The first test covers refused tasks,
 * single files, wgt packages, scheduled app tasks, reporting, and the silent, handle_service and
 * install_apk start modes. The second test checks that each app keeps its own files and status.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.dcloud.appstream.StreamApps;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import streamapps.StreamAppService;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * Root URL the local server gives Demo; getAppRootUrl returns it while Demo's task exists, and
	 * the single-file tasks fetch from under it.
	 */
	private static final String ROOT = "http://streamapp.example/apps/file/Demo/1.0/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamAppService service;
	private Application app;

	@Before
	public void start() throws Exception {
		File data = tmp.newFolder("data");
		StreamApps.app(data, "Demo", "1.0", StreamApps.DEMO);
		StreamApps.app(data, "Wgt", "1.0", StreamApps.DEMO);
		StreamApps.app(data, "Silent", "1.0", StreamApps.DEMO);
		service = StreamApps.startService(data);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		service.stop();
	}

	@Test
	public void answersItsCallsAndStartModes() throws Exception {
		DownloadService downloads = StreamApps.host();
		// onBind is called directly in place of a client binding the service.
		IDownloadService api = IDownloadService.Stub.asInterface(downloads.onBind(new Intent(app, DownloadService.class)));
		File files = app.getFilesDir();

		// tasks with a negative priority are refused: a failure, and nothing is downloaded
		api.addSimpleFileTask(ROOT + "about.html", -1, files + "/single/about.html", "refused");
		api.addWgtFileTask("Refused", "http://streamapp.example/apps/wgt?appid=Wgt", -1, "refused");

		api.addSimpleFileTask(ROOT + "app.js", 1, files + "/single/app.js", "file");
		// A single-file task reports under its caller flag "file" with type 0.
		StreamApps.waitFor(() -> finished("file", 0) == 1);
		assertTrue(new File(files, "single/app.js").exists());

		// A wgt task reports type 1 and unpacks into apps/Wgt together with its flag_complete.flag
		// marker.
		api.addWgtFileTask("Wgt", "http://streamapp.example/apps/wgt?appid=Wgt", 0, "StreamAppUpdata");
		StreamApps.waitFor(() -> finished("StreamAppUpdata", 1) == 1);
		assertTrue(new File(files, "apps/Wgt/www/about.html").exists());
		assertTrue(new File(files, "apps/Wgt/flag_complete.flag").exists());

		// Scheduling Demo first finishes its idle zip (type 7); its appstream download (type 3) is
		// awaited separately below.
		api.scheduleAppTask("Demo", "default", null);
		StreamApps.waitFor(() -> finished("stream_idle_zip", 7) == 1);
		assertEquals(ROOT, api.getAppRootUrl("Demo"));
		assertFalse(api.setCurrentPage(ROOT + "about.html"));
		StreamApps.waitFor(() -> finished("appstream", 3) == 1);
		// Downloading the pages brings the stream_page_zip count to two.
		api.downloadPages("Demo");
		StreamApps.waitFor(() -> finished("stream_page_zip", 6) == 2);
		api.removeAppTask("Demo");
		assertNull(api.getAppRootUrl("Demo"));
		// Taken after removeAppTask has dropped the root URL, so that resumeDownload can be shown
		// to add exactly one more appstream type-5 finish.
		int completed = finished("appstream", 5);
		api.resumeDownload("Demo");
		StreamApps.waitFor(() -> finished("appstream", 5) == completed + 1);

		// Point and activate reports reach the server as GET requests with these paths, the type
		// and result numbers carried in the query.
		api.commitPointData0("Demo", 2, 1, "&pn=p");
		api.commitPointData("Demo", "c", "t", 4, "&pn=p", "");
		api.commitActivateData(ROOT + "index.html", "Demo");
		StreamApps.waitFor(() -> service.requests().containsAll(java.util.Arrays.asList(
				"/collect/streamapp?appid=Demo&type=2&result=1&pn=p", "/collect/streamapp?appid=Demo&type=4&category=c&token=t&pn=p",
				"/collect/activate?appid=Demo&url=" + Uri.encode(ROOT + "index.html"))));

		// start modes: a silent preload, a check whether it is idle, an installer for a package
		downloads.onStartCommand(new Intent(app, DownloadService.class).putExtra("mode", "silent").putExtra("appid", "Silent"), 0, 1);
		// This flag ends with a space, as the silent preload sends it.
		StreamApps.waitFor(() -> finished("StreamAppUpdataPreload ", 1) == 1);
		assertTrue(new File(files, "apps/Silent/www/index.html").exists());
		// A silent start also stores SilentLAUNCHTYPE as "silent" in the pdr preferences.
		assertEquals("silent", app.getSharedPreferences("pdr", Context.MODE_PRIVATE).getString("SilentLAUNCHTYPE", null));
		// The handle_service mode ends with the service being stopped.
		downloads.onStartCommand(new Intent(app, DownloadService.class).putExtra("mode", "handle_service"), 0, 2);
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The install_apk preference is set first; the install start opens the package installer
		// and removes the preference.
		app.getSharedPreferences("pdr", Context.MODE_PRIVATE).edit().putString("install_apk", "base.apk").commit();
		Uri apk = Uri.fromFile(new File(files, "base.apk"));
		downloads.onStartCommand(new Intent("install_apk", apk), 0, 3);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk, install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(app.getSharedPreferences("pdr", Context.MODE_PRIVATE).contains("install_apk"));
		// Both refused tasks got a broadcast with status 2 under their flag, and nothing was
		// written for either of them.
		assertEquals(java.util.Arrays.asList(2, 2), sent().stream().filter(i -> "refused".equals(
				i.getStringExtra("flag"))).map(i -> i.getIntExtra("status", 0)).collect(java.util.stream.Collectors.toList()));
		assertFalse(new File(files, "single/about.html").exists());
		assertFalse(new File(files, "apps/Refused").exists());
	}

	@Test
	public void eachAppGetsItsOwnFilesAndStatus() throws Exception {
		IDownloadService api = IDownloadService.Stub.asInterface(StreamApps.host().onBind(new Intent(app, DownloadService.class)));
		File files = app.getFilesDir();
		api.scheduleAppTask("Demo", "default", null);
		StreamApps.waitFor(() -> finished("stream_idle_zip", 7) == 1);

		// Demo opens again from disk while the appstream.json of Wgt is still on its way
		BaseInfo.sLoadingLaunchePage = true;
		api.scheduleAppTask("Wgt", "default", null);
		api.scheduleAppTask("Demo", "default", null);
		BaseInfo.sLoadingLaunchePage = false;
		// Wgt still completes after Demo has reopened from disk in the middle of its download.
		StreamApps.waitFor(() -> new File(files, "apps/Wgt/flag_complete.flag").exists());
		assertTrue(new File(files, "apps/Wgt/www/about.html").exists());

		// a folder stands where the idle picture of Silent goes, so its idle.zip cannot be unpacked
		new File(files, "apps/Silent/www/img/logo.svg").mkdirs();
		api.scheduleAppTask("Silent", "default", null);
		StreamApps.waitFor(() -> sent().stream().anyMatch(i -> "Silent".equals(i.getStringExtra("appid"))
				&& i.getIntExtra("type", 0) == 7));
		// The success count stays at two, so the type-7 broadcast seen for Silent is not a
		// success.
		assertEquals(2, finished("stream_idle_zip", 7));

		// the status of an app comes from its own appstream.json: a page without an href is left out, an
		// index without one makes the json unreadable, and an app without a json has failed
		write(new File(files, "apps/Paged/appstream.json"), "{\"rooturl\":\"" + ROOT + "\",\"index\":{\"href\":\"index.html\"},"
				+ "\"pages\":{\"about\":{\"resources\":[\"a.js\"]}}}");
		write(new File(files, "apps/NoIndex/appstream.json"), "{\"rooturl\":\"" + ROOT + "\",\"index\":{}}");
		assertEquals(0, AppStreamUtils.checkAppStatus("Paged"));
		assertEquals(2, AppStreamUtils.checkAppStatus("NoJson"));
		assertEquals(2, AppStreamUtils.checkAppStatus("NoIndex"));
	}

	private static void write(File file, String text) throws Exception {
		// Creates the parent folders so the status test can write into apps that were never
		// downloaded.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The broadcasts sent so far, read while download threads may still add to them. */
	private List<Intent> sent() {
		// Copied through an array into a new list so download threads that are still broadcasting
		// cannot disturb iteration; null entries are dropped.
		List<Intent> sent = new ArrayList<>(Arrays.asList(shadowOf(app).getBroadcastIntents().toArray(new Intent[0])));
		sent.removeIf(Objects::isNull);
		return sent;
	}

	/** How many successful download broadcasts with this flag and type were sent. */
	private int finished(String flag, int type) {
		int n = 0;
		for (Intent intent : sent()) {
			// Matches only the package-prefixed downloadfinish action with status 1; a missing
			// type reads as -1, so it never matches.
			if ((app.getPackageName() + ".streamdownload.downloadfinish").equals(intent.getAction())
					&& flag.equals(intent.getStringExtra("flag")) && intent.getIntExtra("type", -1) == type
					&& intent.getIntExtra("status", 0) == 1) {
				n++;
			}
		}
		return n;
	}
}
