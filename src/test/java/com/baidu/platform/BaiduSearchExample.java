package com.baidu.platform;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudPlace;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.platform.comjni.util.AppMD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import lbs.LbsServer;

/**
 * The Baidu search example: a caller of the cloud search centre (comjni.map.cloud.a) and the
 * district search (core.a.d) against the LBS stand-in, started with its data file (-Dlbs=,
 * stubs/lbs/lbs.json by default). Run with: mvn -q test -Dtest=BaiduSearchExample
 *
 * The stand-in's key check answers no token, so a cloud search would report -4. This example
 * runs on the test side and sets a token with the tests' own call, as a test does.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduSearchExample {

	@Test
	public void start() throws Exception {
		// A relative path, resolved against the working directory.
		LbsServer server = new LbsServer(new File(System.getProperty("lbs", "stubs/lbs/lbs.json")));
		Lbs.proxy(server.port());
		HttpClient.setAuthToken("example-token"); // the tests' own call: the key check gives no token

		// One flag per callback; the wait below needs both.
		boolean[] done = new boolean[2];
		com.baidu.platform.comjni.map.cloud.a cloud = new com.baidu.platform.comjni.map.cloud.a();
		cloud.a(new CloudListener() {
			@Override
			public void onGetSearchResult(CloudSearchResult result, int error) {
				System.out.println("cloud search: error " + error + ", " + result.total + " places");
				for (CloudPlace place : result.places) {
					System.out.println("  " + place.uid + " " + place.name + " [" + place.tags + "] " + place.location);
				}
				done[0] = true;
			}

			@Override
			public void onGetDetailSearchResult(DetailSearchResult result, int error) {
			}

			@Override
			public void onGetCloudRgcResult(CloudRgcResult result, int error) {
			}
		});
		// The query value must be URL-encoded, since it is not ASCII.
		cloud.a("http://lbs.example/cloud/search?q=" + AppMD5.encodeUrlParamsValue("公园"));

		com.baidu.platform.core.a.d district = new com.baidu.platform.core.a.d();
		district.a(result -> {
			System.out.println("district: " + result.error + ", " + result.getCityName() + " " + result.getCityCode() + " at " + result.getCenterPt());
			done[1] = true;
		});
		district.a(new DistrictSearchOption().cityName("郑州市").districtName("金水区"));

		// Waits up to 10 s for both the cloud and the district answer.
		Lbs.idleUntil(() -> done[0] && done[1], 10000);
		// Clears the token, so later runs in the same JVM start without one.
		HttpClient.setAuthToken(null);
		server.stop();
	}
}
