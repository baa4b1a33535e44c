package io.dcloud.appstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import streamapps.StreamAppService;

/**
 * The start command: starts the stream-app service's stand-in with its data folder
 * (-Dstreamapps=, stubs/streamapps by default) and points the proxy setting at it, then opens
 * StreamAppMainActivity with the appid from the command line (-Dappid=, HelloStream by default)
 * as the host does, DownloadService bound, and prints what was fetched from the service, the
 * activity started and the app's files once its download has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppHost {

	@Test
	public void start() throws Exception {
		// startService also repoints the JVM-wide proxy, so it must run before the activity makes
		// any request.
		StreamAppService service = StreamApps.startService(new File(System.getProperty("streamapps", "stubs/streamapps")));
		StreamApps.host();
		Application app = RuntimeEnvironment.getApplication();
		String appid = System.getProperty("appid", "HelloStream");
		File dir = new File(app.getFilesDir(), "apps/" + appid);

		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class,
				new Intent().putExtra("appid", appid)).setup().get();
		// Taken right after setup; nextAppStart consumes the started-activity queue and may return
		// null.
		Intent started = StreamApps.nextAppStart();
		try {
			// A download-failed broadcast ends either wait early, so a failure is printed rather
			// than waited out for 15 s.
			StreamApps.waitFor(() -> failed(app) || new File(dir, "flag_complete.flag").exists() && !StreamApps.installedRecord(appid).isEmpty());
			// the idle files come last
			StreamApps.waitFor(() -> failed(app) || shadowOf(app).getBroadcastIntents().stream()
					.anyMatch(i -> "stream_idle_zip".equals(i.getStringExtra("flag"))));
		} catch (AssertionError e) {
			System.out.println("(the download did not end within 15 s)");
		}

		System.out.println("== fetched from the stream-app service");
		for (String request : service.requests()) {
			System.out.println("GET " + request);
		}
		System.out.println("== activity started");
		System.out.println(started == null ? "none" : started.getComponent().getClassName() + " appid=" + started.getStringExtra("appid")
				+ " has_stream_splash=" + started.getBooleanExtra("has_stream_splash", false));
		System.out.println("== " + (failed(app) ? "download failed" : "files of " + appid + " under apps/" + appid));
		for (String file : filesOf(dir)) {
			System.out.println(file);
		}
		System.out.println("installed: " + (StreamApps.installedRecord(appid).isEmpty() ? "no" : StreamApps.installedRecord(appid)));
		System.out.println("StreamAppMainActivity finished: " + activity.isFinishing());
		service.stop();
	}

	private static boolean failed(Application app) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_APP_DOWNLOAD_FAILED".equals(i.getAction()));
	}

	/**
	 * Paths relative to dir, sorted by name at each level so the printout is stable; the list is
	 * empty when dir does not exist.
	 */
	private static List<String> filesOf(File dir) {
		List<String> list = new ArrayList<String>();
		File[] children = dir.listFiles();
		if (children != null) {
			java.util.Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					for (String file : filesOf(child)) {
						list.add(child.getName() + "/" + file);
					}
				} else {
					list.add(child.getName());
				}
			}
		}
		return list;
	}
}
