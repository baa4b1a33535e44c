package io.dcloud.streamdownload.utils;

import android.app.Activity;

import io.dcloud.common.constant.StringConst;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL of the update check of one app. Callers append more parameters with "&".
 */
public class AppUpdateUrlBuilder {

	public static String buildUrl(Activity activity, String appKey, String appId, String channel, String streamVersion) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "check/update?appkey=" + encode(appKey)
				+ "&appid=" + encode(appId)
				+ "&channel=" + encode(channel)
				+ "&version=" + encode(streamVersion)
				+ "&pn=" + encode(activity.getPackageName());
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
