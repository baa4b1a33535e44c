/*
 * Robolectric tests that start a local LBS server for each test and give center one CloudListener
 * whose three callbacks all record into shared volatile fields. After each request the test polls
 * with Lbs.idleUntil until error becomes non-null. That makes error the arrival flag, so it must
 * be reset to null before the next request in the same test. tearDown clears the auth token and
 * stops the server so neither carries into the next test.
 */
package com.baidu.platform.comjni.map.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudPlace;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.Lbs;
import com.baidu.platform.comjni.util.AppMD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import lbs.LbsServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSearchTest {
	private LbsServer server;
	/**
	 * A new instance for each test, since JUnit creates a fresh test object per test method.
	 */
	private final a center = new a();
	// what reached the listener: result, error code, and whether it came on the main thread
	private volatile Object result;
	/**
	 * Null until a callback fires; tests poll for it to turn non-null.
	 */
	private volatile Integer error;
	private volatile boolean onMain;

	@Before
	public void setUp() throws Exception {
		server = Lbs.start();
		center.a(new CloudListener() {
			@Override
			public void onGetSearchResult(CloudSearchResult r, int e) {
				got(r, e);
			}

			@Override
			public void onGetDetailSearchResult(DetailSearchResult r, int e) {
				got(r, e);
			}

			@Override
			public void onGetCloudRgcResult(CloudRgcResult r, int e) {
				got(r, e);
			}
		});
	}

	/**
	 * onMain and result are written before the volatile error, so a thread that sees error set
	 * also sees the other two values from the same callback.
	 */
	private void got(Object r, int e) {
		onMain = Looper.myLooper() == Looper.getMainLooper();
		result = r;
		error = e;
	}

	@After
	public void tearDown() {
		// The token is static state; clearing it lets noTokenReportsMinus4AndFalse assert null
		// whatever test ran before it.
		HttpClient.setAuthToken(null);
		server.stop();
	}

	private static List<String> names(List<CloudPlace> places) {
		List<String> names = new ArrayList<String>();
		for (CloudPlace place : places) {
			names.add(place.name);
		}
		return names;
	}

	@Test
	public void searchDetailAndReverseGeocodingReachTheListenerOnTheMainThread() throws Exception {
		HttpClient.setAuthToken("test-token");
		assertTrue(center.a("http://lbs.example/cloud/search?q=" + AppMD5.encodeUrlParamsValue("公园") + "&tags=" + AppMD5.encodeUrlParamsValue("景点")));
		// Waits at most 10000 ms; a false return fails the test.
		assertTrue(Lbs.idleUntil(() -> error != null, 10000));
		assertTrue(onMain);
		assertEquals(0, (int) error);
		CloudSearchResult search = (CloudSearchResult) result;
		assertEquals(1, search.total);
		assertEquals(List.of("人民公园"), names(search.places));
		assertEquals(34.757, search.places.get(0).location.latitude, 1e-9);

		// Reset so the next wait ends on the detail callback, not on the search result still held.
		error = null;
		assertTrue(center.b("http://lbs.example/cloud/detail?uid=2"));
		assertTrue(Lbs.idleUntil(() -> error != null, 10000));
		assertTrue(onMain);
		assertEquals(0, (int) error);
		assertEquals("紫荆山公园", ((DetailSearchResult) result).place.name);

		error = null;
		assertTrue(center.c("http://lbs.example/cloud/rgc?location=34.7460,113.6585&radius=2000"));
		assertTrue(Lbs.idleUntil(() -> error != null, 10000));
		assertTrue(onMain);
		assertEquals(0, (int) error);
		assertEquals(List.of("火车站", "人民公园"), names(((CloudRgcResult) result).places));
	}

	@Test
	public void noTokenReportsMinus4AndFalse() {
		assertNull(HttpClient.getAuthToken());
		assertFalse(center.a("http://lbs.example/cloud/search?q=x"));
		// Read without waiting, so -4 is expected to reach the listener before the call returns
		// false.
		assertEquals(-4, (int) error);
	}

	@Test
	public void anUnreachableServerReportsMinus3() throws Exception {
		HttpClient.setAuthToken("test-token");
		int closed;
		// Port 0 binds any free port, and closing the socket leaves a port nothing listens on, so
		// the request routed there is expected to fail with -3.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		Lbs.proxy(closed);
		assertTrue(center.b("http://lbs.example/cloud/detail?uid=1"));
		assertTrue(Lbs.idleUntil(() -> error != null, 10000));
		assertEquals(-3, (int) error);
	}
}
