/*
 * Robolectric tests of StreamAppMainActivity and of the download, update and delete helpers it
 * drives, run against the stream-app service serving a temporary data folder. start writes every
 * app version the tests fetch and a base package, starts the service and calls StreamApps.host for
 * a fresh process with DownloadService bound. Tests seed the files directory through installed and
 * write with apps, list files and preferences, then launch the activity. They poll with
 * StreamApps.waitFor on files, the saved installed list, broadcasts and the service's request log.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.common.util.NetTool;
import io.dcloud.streamdownload.AppDownloadTask;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import streamapps.StreamAppService;

@RunWith(RobolectricTestRunner.class)
public class StreamAppMainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamAppService service;
	private Application app;
	/**
	 * The application's files directory, the root that every app path below resolves against.
	 */
	private File files;

	@Before
	public void start() throws Exception {
		File data = tmp.newFolder("data");
		StreamApps.app(data, "Demo", "1.0", StreamApps.DEMO);
		StreamApps.app(data, "__W2A__news", "1.0", StreamApps.DEMO);
		StreamApps.app(data, "Wgt", "1.0", StreamApps.DEMO);
		// The %s in each manifest becomes the appid when the file is written.
		StreamApps.app(data, "__W2A__full", "2.0", "manifest.json", "{\"id\":\"%s\",\"version\":{\"name\":\"2.0\"}}", "index.html", "v2");
		// Two versions of __W2A__patch: 1.1 changes index.html, drops old.js and adds new.js, so
		// an update from 1.0 shows all three effects.
		StreamApps.app(data, "__W2A__patch", "1.0", "manifest.json", "{\"id\":\"%s\",\"version\":{\"name\":\"1.0\"}}",
				"index.html", "v1", "old.js", "old");
		StreamApps.app(data, "__W2A__patch", "1.1", "manifest.json", "{\"id\":\"%s\",\"version\":{\"name\":\"1.1\"}}",
				"index.html", "v1.1", "new.js", "new");
		new File(data, "base").mkdirs();
		// appListChecksForUpdatesAndAppliesThem expects this content in the file handed to the
		// install_apk service.
		Files.write(new File(data, "base/9.0.apk").toPath(), "base package".getBytes(StandardCharsets.UTF_8));
		service = StreamApps.startService(data);
		StreamApps.host();
		app = RuntimeEnvironment.getApplication();
		files = app.getFilesDir();
	}

	@After
	public void stop() {
		service.stop();
	}

	@Test
	public void opensAnAppThroughTheSubentryDownloadingItThenStartsItFromTheCache() throws Exception {
		// Sets the Subentry_appid meta-data on the package, so launching through the Subentry
		// class name is expected to open Demo.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("Subentry_appid", "Demo");
		Intent subentry = new Intent().setClassName(app, app.getPackageName() + ".Subentry");
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class, subentry).setup().get();

		Intent splash = StreamApps.nextAppStart();
		assertEquals("Demo", splash.getStringExtra("appid"));
		assertTrue(splash.getBooleanExtra("has_stream_splash", false));
		assertEquals(2, splash.getIntExtra("__start_from__", 0));
		File dir = new File(files, "apps/Demo");
		StreamApps.waitFor(() -> new File(dir, "flag_complete.flag").exists() && new File(dir, "www/img/logo.svg").exists()
				&& StreamApps.installedRecord("Demo").contains("\"InstallState\":3"));
		for (String file : new String[]{"manifest.json", "index.html", "app.js", "about.html"}) {
			assertTrue(file, new File(dir, "www/" + file).exists());
		}
		// A first open is expected to fetch the app JSON and then the index, pages and idle zips.
		assertTrue(service.requests().containsAll(java.util.Arrays.asList("/apps/json?appid=Demo&launcher=default&from=",
				"/apps/zip/Demo/1.0/index.zip", "/apps/zip/Demo/1.0/pages.zip", "/apps/zip/Demo/1.0/idle.zip")));
		assertTrue(activity.isFinishing());

		// The request count before the second open, so later checks see only requests made after
		// it.
		int fetched = service.requests().size();
		StreamAppMainActivity again = Robolectric.buildActivity(StreamAppMainActivity.class, new Intent().putExtra("appid", "Demo"))
				.setup().get();
		Intent started = StreamApps.nextAppStart();
		assertEquals("Demo", started.getStringExtra("appid"));
		assertFalse(started.getBooleanExtra("has_stream_splash", true));
		assertTrue(again.isFinishing());
		// After the second open, the startup report is the only request awaited, and no app JSON
		// or zip may be fetched again.
		StreamApps.waitFor(() -> service.requests().subList(fetched, service.requests().size())
				.contains("/collect/startup?s=0&appid=Demo&launcher=default&from="));
		assertFalse(service.requests().subList(fetched, service.requests().size()).stream().anyMatch(r -> r.startsWith("/apps/json") || r.startsWith("/apps/zip")));
	}

	@Test
	public void opensAWap2AppFromItsIndexZip() throws Exception {
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class,
				new Intent().putExtra("appid", "__W2A__news")).setup().get();

		assertEquals("__W2A__news", StreamApps.nextAppStart().getStringExtra("appid"));
		File dir = new File(files, "apps/__W2A__news");
		StreamApps.waitFor(() -> activity.isFinishing() && StreamApps.installedRecord("__W2A__news").contains("\"InstallState\":3"));
		assertTrue(new File(dir, "www/index.html").exists());
		assertFalse(new File(dir, "wap2app_index.zip").exists());
		assertTrue(service.requests().stream().anyMatch(r -> r.startsWith("/w2a/index/v2?appid=__W2A__news&")));
	}

	@Test
	public void downloadsAnAppAskedForBeforeTheServiceConnectedAsAWholePackage() throws Exception {
		// the app list as the stream-app list saved it: a small app, so NetworkUtils picks the whole package
		Files.write(new File(files, "boutiqueAppList.info").toPath(), ("{\"list\":[{\"appid\":\"Wgt\",\"name\":\"Wgt\","
				+ "\"version\":\"1.0\",\"InstallState\":0,\"size\":300}]}").getBytes(StandardCharsets.UTF_8));
		// create, start and resume without setup; the test then expects no DownloadService
		// connected yet.
		StreamAppMainActivity list = Robolectric.buildActivity(StreamAppMainActivity.class, new Intent()).create().start().resume().get();
		// Polls at most 200 times at 25 ms, about 5 s, until the saved list has been loaded into
		// the manager.
		for (int i = 0; i < 200 && list.mStreamAppManager.getAppInfoByAppid("Wgt") == null; i++) {
			Thread.sleep(25);
		}
		assertEquals(null, list.mServiceOperator.getDownloadService());

		list.startApplicationUnStoreup("Wgt");

		assertTrue(StreamApps.nextAppStart().getBooleanExtra("has_stream_splash", false));
		File dir = new File(files, "apps/Wgt");
		StreamApps.waitFor(() -> StreamApps.installedRecord("Wgt").contains("\"InstallState\":3"));
		assertTrue(new File(dir, "www/img/logo.svg").exists());
		assertTrue(new File(dir, "flag_complete.flag").exists());
		// The small size in the list leads to the whole package from /apps/wgt, with no app JSON
		// asked for Wgt.
		assertTrue(service.requests().contains("/apps/wgt?appid=Wgt&launcher=default&from="));
		assertFalse(service.requests().stream().anyMatch(r -> r.startsWith("/apps/json?appid=Wgt")));
	}

	@Test
	public void appListChecksForUpdatesAndAppliesThem() throws Exception {
		// Version 1.0 of both __W2A__ apps is on the device, while the service holds 2.0 and 1.1.
		installed("__W2A__full", "1.0", "index.html", "v1");
		installed("__W2A__patch", "1.0", "index.html", "v1", "old.js", "old");
		write("apps/__W2A__full/sitemap.json", "{\"version\":\"1.0\"}");
		write("boutiqueAppList.info", "{\"list\":[]}");

		StreamAppMainActivity list = Robolectric.buildActivity(StreamAppMainActivity.class, new Intent()).setup().get();

		File full = new File(files, "apps/__W2A__full/www");
		File patch = new File(files, "apps/__W2A__patch/www");
		// Waits for the whole-package update of __W2A__full, the patch of __W2A__patch and a
		// started install_apk service.
		StreamApps.waitFor(() -> read(new File(full, "index.html")).equals("v2") && new File(patch, "new.js").exists()
				&& startedService("install_apk") != null);
		assertEquals("v1.1", read(new File(patch, "index.html")));
		assertFalse(new File(patch, "old.js").exists());
		// the old sitemap was moved to the sitemap folder and its version sent with the check
		assertTrue(service.requests().stream().anyMatch(r -> r.startsWith("/check/update/list/v2?") && r.contains("%22sv%22%3A%221.0%22")));
		assertTrue(read(new File(files, "sitemap/__W2A__full/_sitemap.json")).contains("\"version\":\"2.0\""));
		assertTrue(read(new File(files, "sitemap/__W2A__patch/_sitemap.json")).contains("\"version\":\"1.1\""));
		// The install_apk intent's data path points at the downloaded base package.
		assertEquals("base package", read(new File(startedService("install_apk").getData().getPath())));
		// the apps found on disk were recorded and their order asked of the service
		assertEquals("5", list.mStreamAppManager.getAppInstalledByAppid("__W2A__patch").sortIndex);
	}

	@Test
	public void appliesAPendingUpdatePackageWhenTheAppOpens() throws Exception {
		Intent demo = new Intent().putExtra("appid", "Demo");
		Robolectric.buildActivity(StreamAppMainActivity.class, demo).setup();
		StreamApps.waitFor(() -> new File(files, "apps/Demo/www/img/logo.svg").exists()
				&& StreamApps.installedRecord("Demo").contains("\"InstallState\":3"));
		// opened once installed, the app runs from its copy under the cache
		Robolectric.buildActivity(StreamAppMainActivity.class, demo).setup();
		File www = new File(files, "cache/apps/Demo/www");
		// The copy is complete once www exists under cache and apps/Demo/www is gone.
		StreamApps.waitFor(() -> new File(www, "index.html").exists() && !new File(files, "apps/Demo/www").exists());
		// the host has the package of version 1.1 waiting
		StreamApps.app(new File(tmp.getRoot(), "data"), "Demo", "1.1", "manifest.json", "{\"id\":\"%s\"}", "index.html", "v1.1", "new.js", "new");
		Files.write(new File(files, "apps/Demo/update.wgtu").toPath(), NetTool.httpGet("http://streamapp.example/apps/update/Demo/1.0/1.1.wgtu"));
		// These two preference keys mark a pending, packaged smart update for Demo that the next
		// open is expected to apply.
		app.getSharedPreferences("pdr", Context.MODE_PRIVATE).edit().putString("Demo_smart_update_need_update", "1")
				.putBoolean("Demo_smart_update_packge_success", true).commit();
		// Drops earlier starts so nextAppStart returns the one from the third open.
		shadowOf(app).clearNextStartedActivities();

		Robolectric.buildActivity(StreamAppMainActivity.class, demo).setup();

		// Checked straight after setup with no waiting, so the update must be applied during the
		// open itself.
		assertEquals("v1.1", read(new File(www, "index.html")));
		assertTrue(new File(www, "new.js").exists());
		assertFalse(new File(www, "app.js").exists());
		assertFalse(new File(files, "apps/Demo/update.wgtu").exists());
		// the host shows the updated page
		Intent started = StreamApps.nextAppStart();
		// Builds the started activity so the test can check the page it loads.
		Activity shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
				.setup().get();
		WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file://" + new File(www, "index.html").getPath(), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void keepsTheAppWhenAWholeUpdatePackageCannotBeUnpacked() throws Exception {
		installed("Demo", "1.0", "index.html", "v1");
		// a package cut off inside its first file, as an interrupted download leaves it
		ByteArrayOutputStream wgt = new ByteArrayOutputStream();
		// A 4096-byte random entry compresses poorly, so cutting the archive to 100 bytes ends it
		// inside that entry's data, before any central directory; seed 1 keeps the bytes the same
		// on every run.
		ZipOutputStream zip = new ZipOutputStream(wgt);
		zip.putNextEntry(new ZipEntry("index.html"));
		byte[] page = new byte[4096];
		new Random(1).nextBytes(page);
		zip.write(page);
		zip.close();
		byte[] cut = Arrays.copyOf(wgt.toByteArray(), 100);
		File index = new File(files, "apps/Demo/www/index.html");

		Files.write(new File(files, "apps/Demo/update.wgt").toPath(), cut);
		// Both update entry points must return false and leave index.html at v1.
		assertFalse(AppStreamUpdateManager.implementUpdate("Demo"));
		assertEquals("v1", read(index));
		Files.write(new File(files, "apps/Demo/broken.wgt").toPath(), cut);
		assertFalse(AppDownloadTask.applyUpdate("Demo", files + "/apps/Demo/broken.wgt", AppDownloadTask.TYPE_ALL));
		assertEquals("v1", read(index));
	}

	@Test
	public void deletingAnAppRemovesItsFilesAndRecords() throws Exception {
		// A complete app with an InstallState 3 record and a pending smart-update preference, all
		// of which deletion must clear.
		installed("Gone", "1.0", "index.html", "v1");
		write("apps/Gone/flag_complete.flag", "");
		write("boutiqueAppList.info", "{\"Installeds\":{\"Gone\":{\"name\":\"Gone\",\"InstallState\":3,\"size\":10}}}");
		app.getSharedPreferences("pdr", Context.MODE_PRIVATE).edit().putString("Gone_smart_update_need_update", "1").commit();
		StreamAppMainActivity list = Robolectric.buildActivity(StreamAppMainActivity.class, new Intent()).setup().get();
		StreamApps.waitFor(() -> list.mStreamAppManager.getAppInstalledByAppid("Gone") != null);

		AppStreamUtils.deleteAppStream(list, list.that, list.mStreamAppManager, "Gone", "Gone", false);

		// Both apps/Gone and apps/Gonedelete must be gone, and the list file must be non-empty, so
		// it is rewritten rather than left empty.
		StreamApps.waitFor(() -> !new File(files, "apps/Gone").exists() && !new File(files, "apps/Gonedelete").exists()
				&& StreamApps.installedRecord("Gone").isEmpty() && new File(files, "boutiqueAppList.info").length() > 0);
		assertEquals(null, list.mStreamAppManager.getAppInstalledByAppid("Gone"));
		assertFalse(app.getSharedPreferences("pdr", Context.MODE_PRIVATE).contains("Gone_smart_update_need_update"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "remove-app_action".equals(i.getAction()) && "Gone".equals(i.getStringExtra("appid"))));
	}

	@Test
	public void aSchemeLaunchWithoutExtrasOpensTheApp() throws Exception {
		StreamAppMainActivity list = Robolectric.buildActivity(StreamAppMainActivity.class, new Intent()).setup().get();

		// Called directly with a bare VIEW intent that carries no extras.
		list.startApplicationScheme("Demo", new Intent(Intent.ACTION_VIEW, Uri.parse("http://streamapp.example/s/Demo")));

		assertEquals("Demo", StreamApps.nextAppStart().getStringExtra("appid"));
		StreamApps.waitFor(() -> new File(files, "apps/Demo/flag_complete.flag").exists());
	}

	@Test
	public void installingAnAppKeepsAListFileItCannotMergeInto() throws Exception {
		// a list file cut short by an earlier write that failed
		String saved = "{\"Installeds\":{\"Old\":{\"name\":\"Old\",\"InstallState\":3,\"size\":10}}";
		// The outer closing brace is missing, so the saved text cannot be parsed as JSON.
		write("boutiqueAppList.info", saved);

		Robolectric.buildActivity(StreamAppMainActivity.class, new Intent().putExtra("appid", "Demo")).setup();

		// The detail request shows that the install path has run; the extra second leaves time for
		// any late write before the check.
		StreamApps.waitFor(() -> service.requests().contains("/apps/detail?appid=Demo"));
		Thread.sleep(1000);
		assertEquals(saved, read(new File(files, "boutiqueAppList.info")));
	}

	/** An app already on the device: its www with a manifest of that version, and files. */
	private void installed(String appid, String version, String... www) throws Exception {
		write("apps/" + appid + "/www/manifest.json", "{\"id\":\"" + appid + "\",\"name\":\"" + appid + "\",\"version\":{\"name\":\"" + version + "\"}}");
		// www holds path, content pairs; an odd length throws ArrayIndexOutOfBoundsException on
		// the last path.
		for (int i = 0; i < www.length; i += 2) {
			write("apps/" + appid + "/www/" + www[i], www[i + 1]);
		}
	}

	private void write(String path, String text) throws Exception {
		File file = new File(files, path);
		// Creates missing parent folders so that callers can write nested paths in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Any failure, a missing file included, reads as "", so content checks inside waitFor keep
	 * polling instead of throwing.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the first started service with that action, or null when none was started.
	 */
	private Intent startedService(String action) {
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
