package io.dcloud.appstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import streamapps.StreamAppService;

/** The host's part for the stream-app tests and the start command, and the stand-in's app packages. */
public class StreamApps {
	/** A stream app: an index page with its script, a second page and an idle picture. */
	public static final String[] DEMO = {
			"manifest.json", "{\"id\":\"%s\",\"name\":\"Demo\",\"description\":\"A demo stream app\",\"version\":{\"name\":\"1.0\"}}",
			"index.html", "<script src=\"app.js\"></script><a href=\"about.html\">About</a>",
			"app.js", "document.title = 'Demo';",
			"about.html", "<h1>About</h1>",
			"img/logo.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"};

	/** Writes version of appid into the stand-in's data folder; files are path, content pairs ("%s" is the appid). */
	public static void app(File data, String appid, String version, String... files) throws IOException {
		// files holds path, content pairs, and an odd count throws. Content goes through
		// String.format, so a literal % must be written %%.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(data, "apps/" + appid + "/" + version + "/" + files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), String.format(files[i + 1], appid).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the stand-in with its data folder; runs reach it through the proxy setting. */
	public static StreamAppService startService(File data) throws IOException {
		StreamAppService service = new StreamAppService(data);
		// These properties are JVM-wide; later connections in the same JVM use the latest
		// service's port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		return service;
	}

	/**
	 * A fresh app process: storage mounted, the process named, nothing of an earlier run left in the runtime's
	 * singletons, and DownloadService bound the way the host binds it (its binder registered for
	 * the intent the activities bind with). Returns the service.
	 */
	public static DownloadService host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so a manager or activity registry left by an earlier test in the same JVM is not
		// reused.
		ReflectionHelpers.setStaticField(StreamAppManager.class, "instance", null);
		ReflectionHelpers.setStaticField(AppActivityMgr.class, "instance", null);
		Application app = RuntimeEnvironment.getApplication();
		// A device names the main process and task after the package; Robolectric leaves both null.
		app.getApplicationInfo().processName = app.getPackageName();
		app.getApplicationInfo().taskAffinity = app.getPackageName();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Intent intent = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DownloadService.class),
				service.onBind(intent));
		return service;
	}

	/** Runs the main looper, its clock going with the real one, until done holds (at most 15 s). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			// idleFor moves the looper clock 50 ms while the thread sleeps 50 ms, so delayed posts
			// fire at about real time; 300 rounds is about 15 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A last idle lets a result that arrived during the final sleep be delivered before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The next app start (an activity started with an appid), or null. */
	public static Intent nextAppStart() {
		Application app = RuntimeEnvironment.getApplication();
		// Consumes started activities up to and including the one returned; starts without an
		// appid are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.hasExtra("appid")) {
				return intent;
			}
		}
		return null;
	}

	/** The app's record in the installed list StreamAppManager saves, or "" when there is none. */
	public static String installedRecord(String appid) {
		try {
			File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "boutiqueAppList.info");
			org.json.JSONObject installed = new org.json.JSONObject(new String(Files.readAllBytes(list.toPath()),
					StandardCharsets.UTF_8)).getJSONObject("Installeds");
			// A missing file, bad JSON, no Installeds object or no entry for appid all give "".
			return installed.getJSONObject(appid).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
