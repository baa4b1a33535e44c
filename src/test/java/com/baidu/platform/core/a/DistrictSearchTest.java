/*
 * Robolectric tests of district searches against a local LBS server that is started and stopped
 * around each test. search builds a new d, sets results::add as its callback and asserts that the
 * search call returns true. Every delivered DistrictResult is therefore appended in order, and
 * tests poll results with Lbs.idleUntil.
 */
package com.baidu.platform.core.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.platform.Lbs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lbs.LbsServer;

@RunWith(RobolectricTestRunner.class)
public class DistrictSearchTest {
	private LbsServer server;
	private final List<DistrictResult> results = new ArrayList<DistrictResult>();

	@Before
	public void setUp() throws Exception {
		server = Lbs.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private d search(String city, String district) {
		d searcher = new d();
		searcher.a(results::add);
		assertTrue(searcher.a(new DistrictSearchOption().cityName(city).districtName(district)));
		return searcher;
	}

	@Test
	public void aDistrictIsFound() throws Exception {
		search("郑州市", "金水区");
		assertTrue(Lbs.idleUntil(() -> !results.isEmpty(), 10000));
		DistrictResult result = results.get(0);
		assertEquals(SearchResult.ERRORNO.NO_ERROR, result.error);
		assertEquals("郑州市", result.getCityName());
		assertEquals(410100, result.getCityCode());
		assertEquals(34.8, result.getCenterPt().latitude, 1e-9);
		assertEquals(113.66, result.getCenterPt().longitude, 1e-9);
	}

	@Test
	public void aDistrictNotFoundIsRetriedByItsCity() throws Exception {
		search("郑州市", "不存在区");
		assertTrue(Lbs.idleUntil(() -> !results.isEmpty(), 10000));
		// A false after 500 ms shows that only one result came back for the missing district, and
		// it carries the city's data.
		assertFalse(Lbs.idleUntil(() -> results.size() > 1, 500));
		DistrictResult result = results.get(0);
		assertEquals(SearchResult.ERRORNO.NO_ERROR, result.error);
		assertEquals("郑州市", result.getCityName());
		assertEquals(410100, result.getCityCode());
		// These coordinates differ from the district case's 34.8 and 113.66.
		assertEquals(34.7472, result.getCenterPt().latitude, 1e-9);
		assertEquals(113.625, result.getCenterPt().longitude, 1e-9);
	}

	@Test
	public void nothingIsDeliveredAfterTheListenerIsCleared() throws Exception {
		// a() is called on the first searcher right after its search starts; the test expects none
		// of that search's results.
		search("郑州市", "金水区").a();
		// a second search's result shows the server has answered both
		search("南阳市", null);
		assertTrue(Lbs.idleUntil(() -> !results.isEmpty(), 10000));
		// Idles 500 ms more so that a late first-search result would land before the size check.
		Lbs.idleUntil(() -> false, 500);
		assertEquals(1, results.size());
		assertEquals("南阳市", results.get(0).getCityName());
	}
}
