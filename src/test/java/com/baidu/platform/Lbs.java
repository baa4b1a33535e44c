package com.baidu.platform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import lbs.LbsServer;

/** The LBS stand-in for the tests, and the main looper while its answers come in. */
public class Lbs {
	/** Starts the stand-in with stubs/lbs/lbs.json; runs reach it through the proxy. */
	public static LbsServer start() throws Exception {
		LbsServer server = new LbsServer(new File("stubs/lbs/lbs.json"));
		proxy(server.port());
		return server;
	}

	/**
	 * Sets the JVM-wide proxy properties, so every plain HTTP connection opened after this, in any
	 * test, goes to this local port until it is set again.
	 */
	public static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper until {@code done} holds, or for {@code millis} when it never does. */
	public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after success or the deadline, so an answer posted during the last sleep
		// is still delivered before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}
}
