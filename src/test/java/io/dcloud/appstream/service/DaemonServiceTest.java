/*
 * Robolectric tests for DaemonService's loopback HTTP server, which they reach with real
 * HttpURLConnection requests to 127.0.0.1. Creating the service opens the server on another
 * thread, so get retries until the socket answers, and accepts checks whether a port still listens
 * after a close or destroy. Requests take the form action=start, info or close, and the replies
 * are JSON carrying ret and des. After each test the service is destroyed and the shared
 * AppActivityMgr and the last-run app are reset.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A web page on this device talks to the daemon's loopback server, as the code's CORS headers allow. */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<DaemonService> daemon;

	@After
	public void stop() {
		if (daemon != null) {
			daemon.destroy();
		}
		// AppActivityMgr is a shared instance, so it is released here so the next test starts
		// without it.
		AppActivityMgr.getInstance(app).release();
		BaseInfo.sLastRunApp = null;
	}

	/** GET on the daemon's port; retried while its thread is still opening the socket. */
	private static String get(int port, String query) throws Exception {
		// Up to 51 attempts, 100 ms apart (about 5 s); once i reaches 50 the last IOException is
		// rethrown.
		for (int i = 0; ; i++) {
			try {
				// Proxy.NO_PROXY stops any system proxy setting from routing the loopback request
				// elsewhere.
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query)
						.openConnection(Proxy.NO_PROXY);
				try (InputStream in = c.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static boolean accepts(int port) {
		// A plain TCP connect: success means something still listens on the port.
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The activity started by a start request may only show up after the HTTP reply, so the shadow
	 * is polled up to 50 times, 50 ms apart.
	 */
	private Intent nextStartedActivity() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void startsAnAppAnswersInfoAndCloses() throws Exception {
		daemon = Robolectric.buildService(DaemonService.class).create();

		// The query's extras, __sc, __am and launcher become the extras __extras__, __sc, the
		// boolean __am and __launcher__.
		assertEquals("{\"ret\":\"0\",\"des\":\"OK\"}",
				get(13137, "action=start&appid=demo&extras=page2&__sc=auto&__am=t&launcher=mall"));
		Intent started = nextStartedActivity();
		assertEquals("io.dcloud.appstream.StreamAppMainActivity", started.getComponent().getClassName());
		assertEquals("demo", started.getStringExtra("appid"));
		assertEquals("page2", started.getStringExtra("__extras__"));
		assertEquals("auto", started.getStringExtra("__sc"));
		assertTrue(started.getBooleanExtra("__am", false));
		assertEquals("mall", started.getStringExtra("__launcher__"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// With no running apps and demo as the last run app, info reports demo as active and an
		// empty unactive list.
		BaseInfo.sRunningApp.clear();
		BaseInfo.sLastRunApp = "demo";
		JSONObject info = new JSONObject(get(13137, "action=info"));
		assertEquals(0, info.getInt("ret"));
		assertEquals(app.getPackageName(), info.getString("pname"));
		assertEquals("1.0", info.getString("ver"));
		assertEquals("demo", info.getJSONObject("active").getString("appid"));
		assertEquals(0, info.getJSONArray("unactive").length());

		assertEquals("{\"ret\":\"0\",\"des\":\"OK\"}", get(13137, "action=close"));
		// close answers before the server is gone; the pause gives it time to release the port
		// before the probe.
		Thread.sleep(300);
		assertTrue("closed", !accepts(13137));
	}

	@Test
	public void startWithoutAppidStartsNothing() throws Exception {
		daemon = Robolectric.buildService(DaemonService.class).create();

		// Without an appid the reply has ret 1, and 200 ms later still no activity has been
		// started.
		assertEquals("{\"ret\":\"1\",\"des\":\"no appid\"}", get(13137, "action=start"));
		Thread.sleep(200);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aBusyPortMovesItToTheNext() throws Exception {
		// Holding 13137 with a real socket makes the daemon fall back to 13138, one port up.
		try (ServerSocket busy = new ServerSocket(13137, 50, InetAddress.getByName("127.0.0.1"))) {
			daemon = Robolectric.buildService(DaemonService.class).create();

			assertEquals(0, new JSONObject(get(13138, "action=info")).getInt("ret"));
		}
	}

	@Test
	public void theServerEndsWithTheService() throws Exception {
		daemon = Robolectric.buildService(DaemonService.class).create();
		get(13137, "action=info");

		// Destroying the service must also end its server thread; the pause leaves time for that
		// before the probe.
		daemon.destroy();
		daemon = null;
		Thread.sleep(500);
		if (accepts(13137)) {
			fail("the port was opened again after the service ended");
		}
	}
}
