package io.dcloud.streamdownload.utils;

import android.app.Activity;

import io.dcloud.common.constant.StringConst;

/**
 * URL of the update check of one app. Callers append more parameters with "&".
 */
public class AppUpdateUrlBuilder {

	public static String buildUrl(Activity activity, String appKey, String appId, String channel, String streamVersion) {
		// Every value is URL-encoded. A null value gives an empty parameter, e.g. "&channel=".
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update?appkey=" + PointDataReporter.encode(appKey)
				+ "&appid=" + PointDataReporter.encode(appId)
				+ "&channel=" + PointDataReporter.encode(channel)
				+ "&version=" + PointDataReporter.encode(streamVersion)
				+ "&pn=" + PointDataReporter.encode(activity.getPackageName());
	}
}
