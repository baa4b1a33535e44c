/*
 * Robolectric tests that drive StreamAppFeatureImpl the way a host page does. Before each test, a
 * stub AbsMgr is set into the feature's manager field by reflection, a fake traffic-free module is
 * added to its module list, and onStart is called. Each test then calls one of the feature's page
 * methods with a JSON argument array built by args. It checks what came out: events the stub
 * manager recorded, the intent or service Robolectric saw started, calls logged in moduleCalls,
 * files on disk, or the StreamAppManager registry. The registry's static instance is cleared after
 * every test.
 */
package io.dcloud.appstream.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.DownloadService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The host loads the feature with its traffic-free module; a page of the app "host" calls plus.stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppFeatureImplTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each processEvent call on the stub manager is recorded as {type, event, args} in call order;
	 * the first test reads events.get(0) as the open event.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();
	/**
	 * Log of the calls that reach the fake traffic-free module, in order; setup already adds
	 * "check", so every expected log starts with it.
	 */
	private final List<String> moduleCalls = new ArrayList<String>();
	private Activity activity;
	private Page page;
	private StreamAppFeatureImpl feature;
	// The host's AppMgr declines event 20 (open), so the feature starts the app itself.
	private final AbsMgr appMgr = new AbsMgr() {
		public Object processEvent(IMgr.MgrType type, int event, Object args) {
			events.add(new Object[]{type, event, args});
			// The same FALSE is returned for every manager type and event number, not only for
			// event 20.
			return Boolean.FALSE;
		}
	};

	/** The host's page (IWebview) and its app (IApp). */
	private static class Page implements IWebview, IApp {
		final Activity activity;
		/**
		 * Starts with __extras__ and __splash_mode__ already set, so the restore test can show
		 * setRestoreState replacing the first and removing the second.
		 */
		final Intent webAppIntent = new Intent().putExtra("__extras__", "old").putExtra("__splash_mode__", "default");

		Page(Activity activity) {
			this.activity = activity;
		}

		public IApp obtainApp() { return this; }
		public String obtainFullUrl() { return "file:///apps/host/www/index.html"; }
		public Context getContext() { return activity; }
		public Activity getActivity() { return activity; }
		public boolean isStreamApp() { return true; }
		/**
		 * Ignores base and puts any relative path under the apps root's host/www folder; the
		 * expected icon path in the open test is built the same way.
		 */
		public String convert2AbsFullPath(String base, String path) { return BaseInfo.sBaseFsAppsPath + "host/www/" + path; }
		public String obtainAppId() { return "host"; }
		public Intent obtainWebAppIntent() { return webAppIntent; }
		/**
		 * The space matters: the activate test expects this version logged form-encoded as
		 * 1.0+beta.
		 */
		public String obtainAppVersionName() { return "1.0 beta"; }
	}

	/** The traffic-free module the host loads for the feature. */
	private class TrafficFree extends BaseTrafficFree {
		public void checkTrafficFreeInterface() { moduleCalls.add("check"); }
		public void freetrafficRequest(IWebview w, JSONArray a) { moduleCalls.add("request " + a); }
		public void freetrafficBind(IWebview w, JSONArray a) { moduleCalls.add("bind " + a); }
		public void freetrafficRelease(IWebview w, JSONArray a) { moduleCalls.add("release " + a); }
		public void freetrafficInfo(IWebview w, JSONArray a) { moduleCalls.add("info " + a); }
		/**
		 * Always reports invalid; the second test sets this against the true answer the feature
		 * gives once no module is loaded.
		 */
		public boolean freetrafficIsValid(IWebview w, JSONArray a) { return false; }
	}

	@Before
	public void loadFeature() throws Exception {
		// Sets up the BaseInfo paths that the preload and remove tests build their files under.
		DeviceInfo.initPath(app);
		activity = Robolectric.buildActivity(WebAppActivity.class).setup().get();
		page = new Page(activity);
		feature = new StreamAppFeatureImpl();
		// Looked up on BaseFeature, the class that declares mFeatureMgr, because getDeclaredField
		// does not see inherited fields.
		Field mgr = BaseFeature.class.getDeclaredField("mFeatureMgr");
		mgr.setAccessible(true);
		mgr.set(feature, appMgr);
		// The manager and the module must be in place before onStart; the first test expects
		// getMgr to return this manager and moduleCalls to start with check.
		feature.loadModules().add(new TrafficFree());
		feature.onStart(app, null, new String[0]);
	}

	@After
	public void clear() throws Exception {
		// StreamAppManager keeps a static instance; nulling it stops a registry built in the
		// remove test from carrying into later tests.
		Field instance = StreamAppManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static JSONArray args(String json) throws Exception {
		return new JSONArray(json);
	}

	@Test
	public void thePageOpensAnAppAndSetsItsRestoreState() throws Exception {
		assertSame(appMgr, StreamAppFeatureImpl.getMgr());
		assertEquals("[check]", moduleCalls.toString());

		// open takes {appid, title, icon, extras, splash, styles} plus a callback id; the relative
		// icon img/i.png comes out resolved through convert2AbsFullPath.
		feature.open(page, args("[{\"appid\":\"demo\",\"title\":\"Demo\",\"icon\":\"img/i.png\",\"extras\":\"e1\","
				+ "\"splash\":\"default\",\"styles\":{\"launch_path\":\"p.html\"}},\"cb1\"]"));
		Object[] event = events.get(0);
		assertEquals(IMgr.MgrType.AppMgr, event[0]);
		assertEquals(20, event[1]);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The intent passed with event 20, as the second element of its args array, is the very
		// object the activity then started.
		assertSame(started, ((Object[]) event[2])[1]);
		assertEquals(StreamAppMainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("demo", started.getStringExtra("appid"));
		assertEquals(1, started.getIntExtra("__start_from__", 0));
		assertEquals("Demo", started.getStringExtra("__name__"));
		assertEquals(BaseInfo.sBaseFsAppsPath + "host/www/img/i.png", started.getStringExtra("app_icon"));
		assertEquals("e1", started.getStringExtra("__extras__"));
		assertEquals("default", started.getStringExtra("__splash_mode__"));
		assertEquals("stream", started.getStringExtra("__launcher__"));
		assertEquals("host", started.getStringExtra("from"));
		assertEquals("p.html", started.getStringExtra("__launch_path__"));

		// setRestoreState writes into the page's own web-app intent rather than starting anything.
		feature.setRestoreState(page, args("[{\"styles\":{\"launch_path\":\"q.html\"},\"extras\":\"e2\","
				+ "\"splashscreen\":{\"autoclose\":false,\"timeout\":3}}]"));
		Intent restore = page.webAppIntent;
		assertEquals("q.html", restore.getStringExtra("__launch_path__"));
		assertEquals("{\"launch_path\":\"q.html\"}", restore.getStringExtra("__from_stream_open_style__"));
		assertEquals("e2", restore.getStringExtra("__extras__"));
		assertFalse(restore.getBooleanExtra("__from_stream_open_autoclose__", true));
		assertEquals(3, restore.getIntExtra("__from_stream_open_timeout__", 0));
		// The old splash mode from Page is gone, while the splashscreen object comes through as
		// the autoclose and timeout extras.
		assertFalse(restore.hasExtra("__splash_mode__"));

		feature.activate(page, args("[]"));
		// activate logs, under the TestUtil tag, the host appid and its version name with the
		// space encoded as '+'.
		assertEquals("activate host 1.0+beta", ShadowLog.getLogsForTag("TestUtil").get(0).msg);
	}

	@Test
	public void freetrafficCallsGoToTheHostsModule() throws Exception {
		// Each freetraffic call reaches the loaded module with its argument array unchanged and in
		// the order made.
		feature.freetrafficRequest(page, args("[\"13800000000\"]"));
		feature.freetrafficBind(page, args("[1]"));
		feature.freetrafficInfo(page, args("[2]"));
		feature.freetrafficRelease(page, args("[3]"));
		assertEquals("[check, request [\"13800000000\"], bind [1], info [2], release [3]]", moduleCalls.toString());
		assertFalse(feature.freetrafficIsValid(page, args("[]")));

		feature.loadModules().clear();
		// With the module list empty, freetrafficIsValid answers true.
		assertTrue(feature.freetrafficIsValid(page, args("[]")));
	}

	@Test
	public void preloadMovesTheBaseCopyAndStartsTheSilentDownload() throws Exception {
		// Lays out a complete base copy of "demo" under the base apps path: www/manifest.json, the
		// flag_complete.flag marker and an appstream.json.
		File base = new File(BaseInfo.sBaseFsAppsPath + "demo");
		new File(base, "www").mkdirs();
		Files.write(new File(base, "www/manifest.json").toPath(), "{\"id\":\"demo\"}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(base, "flag_complete.flag").toPath(), new byte[0]);
		Files.write(new File(base, "appstream.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));

		// preload copies the base copy to the cache apps path and starts DownloadService in silent
		// mode for the appid.
		feature.preload(page, args("[\"demo\"]"));
		assertTrue(new File(BaseInfo.sCacheFsAppsPath + "demo/www/manifest.json").isFile());
		assertTrue(new File(BaseInfo.sCacheFsAppsPath + "demo/flag_complete.flag").isFile());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals("silent", service.getStringExtra("mode"));
		assertEquals("demo", service.getStringExtra("appid"));

		// Once cached, and for the calling app itself, there is nothing to preload.
		feature.preload(page, args("[\"demo\"]"));
		feature.preload(page, args("[\"host\"]"));
		// Neither of the last two preload calls started a service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void removeDropsAnInstalledAppAndIgnoresAnUnknownOne() throws Exception {
		// The saved list holds two installed apps under Installeds; the registry below reads it.
		Files.write(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "boutiqueAppList.info").toPath(),
				("{\"Installeds\":{\"demo\":{\"name\":\"Demo\",\"InstallState\":3,\"size\":10},"
						+ "\"other\":{\"name\":\"Other\",\"InstallState\":3,\"size\":20}}}").getBytes(StandardCharsets.UTF_8));
		// The main activity builds the registry and it loads the saved list.
		Constructor<StreamAppManager> c = StreamAppManager.class.getDeclaredConstructor(
				StreamAppMainActivity.class, String.class, boolean.class);
		c.setAccessible(true);
		// Built by reflection because the constructor is not public; the loop after it waits until
		// the saved list has been loaded.
		StreamAppManager registry = c.newInstance(Robolectric.buildActivity(StreamAppMainActivity.class).get(),
				StringConst.STREAMAPP_KEY_ROOTPATH, true);
		// Polls up to 50 times, 50 ms apart (about 2.5 s), until "other" shows up as installed.
		for (int i = 0; i < 50 && registry.getAppInstalledByAppid("other") == null; i++) {
			Thread.sleep(50);
		}

		// An unknown appid leaves the list as it is, so only demo goes: two entries become one.
		feature.remove(page, args("[\"demo\"]"));
		feature.remove(page, args("[\"unknown\"]"));
		assertNull(registry.getAppInstalledByAppid("demo"));
		assertNotNull(registry.getAppInstalledByAppid("other"));
		assertEquals(1, registry.getInstalledAppList().size());
	}
}
