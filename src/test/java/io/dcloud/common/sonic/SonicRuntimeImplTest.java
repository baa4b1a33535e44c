/*
 * A single Robolectric test of SonicRuntimeImpl serving the three kinds of request the Sonic
 * engine makes. It sets and reads cookies for one URL, wraps a stream and its headers in a
 * WebResourceResponse, and runs a posted task on its worker thread. A non-empty cookie list is
 * accepted and read back joined with "; ", while an empty list returns false. The posted task
 * records its thread's name and counts down a latch, so the test waits up to five seconds before
 * checking that the name is "SonicThread".
 */
package io.dcloud.common.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Sonic engine (the host) asks the app's runtime for cookies, responses and threads. */
@RunWith(RobolectricTestRunner.class)
public class SonicRuntimeImplTest {

	@Test
	public void servesTheEnginesRequests() throws Exception {
		SonicRuntimeImpl runtime = new SonicRuntimeImpl(RuntimeEnvironment.getApplication());
		String url = "http://shop.example/index.html";

		assertTrue(runtime.setCookie(url, Arrays.asList("sid=42", "lang=zh")));
		assertEquals("sid=42; lang=zh", runtime.getCookie(url));
		assertFalse(runtime.setCookie(url, Collections.<String>emptyList()));

		InputStream body = new ByteArrayInputStream("<html></html>".getBytes("UTF-8"));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cache-Control", "no-cache");
		WebResourceResponse response = (WebResourceResponse) runtime.createWebResourceResponse("text/html", "utf-8", body, headers);
		assertEquals("text/html", response.getMimeType());
		assertEquals("utf-8", response.getEncoding());
		// The response keeps the very stream and headers passed in.
		assertEquals(body, response.getData());
		assertEquals(headers, response.getResponseHeaders());

		final CountDownLatch ran = new CountDownLatch(1);
		// One-element array so the task, running on another thread, can hand back its thread name;
		// the latch await makes the write visible here.
		final String[] thread = {null};
		runtime.postTaskToThread(new Runnable() {
			@Override
			public void run() {
				thread[0] = Thread.currentThread().getName();
				ran.countDown();
			}
		}, 0);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals("SonicThread", thread[0]);
	}
}
