/*
 * Runs DownloadTaskManager end to end under Robolectric against a local HTTP server that serves
 * one small script at a single path. Each test fills a TaskInfo, queues it with addTask and blocks
 * on a CountDownLatch that the listener opens, because the download completes on another thread.
 * The first test checks the listener's status and tag, the written bytes, the completed state and
 * the service start that follows. The second seeds a partial file and its database record, so the
 * manager resumes into a server that returns the whole body.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.appstream.db.DownloadEntity;
import io.dcloud.appstream.db.DownloadSqlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {
	/**
	 * The exact bytes the server sends, 27 of them; both tests compare the downloaded file with
	 * this array byte for byte.
	 */
	private static final byte[] BODY = "document.title = 'stream';\n".getBytes();

	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, so the tests read the real port from
		// getAddress() when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/apps/demo/app.js", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Always 200 with the full length, whatever the request's headers say, a Range
				// header included.
				exchange.sendResponseHeaders(200, BODY.length);
				OutputStream out = exchange.getResponseBody();
				out.write(BODY);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadsAFileAndTellsItsListener() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application context = RuntimeEnvironment.getApplication();
		File target = new File(context.getFilesDir(), "apps/demo/www/app.js");
		final CountDownLatch finished = new CountDownLatch(1);
		// One-element arrays let the anonymous listener store values that the test thread reads
		// once the latch has opened.
		final int[] status = {0};
		final String[] tag = {null};

		DownloadTaskManager.TaskInfo info = new DownloadTaskManager.TaskInfo();
		info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/demo/app.js";
		info.name = target.getPath();
		info.priority = 1;
		info.type = "demo";
		info.callback = new DownloadListener() {
			@Override
			public void onDownloadFinished(String url, String filePath, String t, int s, int code) {
				status[0] = s;
				tag[0] = t;
				finished.countDown();
			}
		};
		DownloadTaskManager.getInstance().addTask(context, info);

		// await returns false after 30 seconds if the listener never ran; the checks below assume
		// the latch opened.
		assertTrue("the listener was not called", finished.await(30, TimeUnit.SECONDS));
		// The listener reports status 1 for this successful download and hands back info.type as
		// its tag.
		assertEquals(1, status[0]);
		assertEquals("demo", tag[0]);
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
		assertTrue(DownloadTaskManager.getInstance().isCompleted(info.url));
		// The queue drained, so the manager asked DownloadService to stop if idle.
		Intent check = shadowOf(context).getNextStartedService();
		assertEquals(DownloadService.class.getName(), check.getComponent().getClassName());
		assertEquals("handle_service", check.getStringExtra("mode"));
	}

	@Test
	public void writesTheWholeFileAgainWhenTheServerIgnoresTheResumeRange() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application context = RuntimeEnvironment.getApplication();
		File target = new File(context.getFilesDir(), "apps/demo/www/resumed.js");
		// an earlier run stopped after 8 bytes; this server answers a Range request with 200 and the whole file
		target.getParentFile().mkdirs();
		// The partial file sits beside the target with a .download suffix, the same path the
		// record below stores.
		Files.write(new File(target + ".download").toPath(), Arrays.copyOf(BODY, 8));
		DownloadEntity record = new DownloadEntity();
		record.setPath(target + ".download");
		record.setDownloadedSize(8);
		record.setTotalSize(BODY.length);
		// The record says 8 of the 27 bytes are already on disk, which is what makes the manager
		// attempt a resume.
		DownloadSqlHelper records = DownloadSqlHelper.getInstance(context);
		records.open();
		records.insert(record);
		records.close();
		final CountDownLatch finished = new CountDownLatch(1);

		DownloadTaskManager.TaskInfo info = new DownloadTaskManager.TaskInfo();
		info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/demo/app.js";
		info.name = target.getPath();
		info.callback = (url, filePath, tag, status, code) -> finished.countDown();
		DownloadTaskManager.getInstance().addTask(context, info);

		assertTrue("the listener was not called", finished.await(30, TimeUnit.SECONDS));
		// Appending the 27-byte reply to the 8 kept bytes would leave 35 bytes, so this check
		// fails unless the file was rewritten from the start.
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
	}
}
