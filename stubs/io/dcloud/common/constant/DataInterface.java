/*
 * Stand-in for the host runtime's DataInterface: the stream-app service URLs. Each is built on
 * StringConst.STREAMAPP_KEY_BASESERVICEURL() with query parameters taken from the arguments.
 */
package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;

import io.dcloud.common.util.PdrUtil;

public class DataInterface {

	/** Who opened the app: the "from" extra, or null. */
	public static String getStreamappFrom(Intent intent) {
		return intent == null ? null : intent.getStringExtra("from");
	}

	/** "appid=..&launcher=..&from=..", without a leading "?" or "&". */
	public static String getUrlBaseData(Context context, String appid, String launchType, String from) {
		return "appid=" + encode(appid) + "&launcher=" + encode(launchType) + "&from=" + encode(from);
	}

	public static String getIconImageUrl(String appid, String width) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/icon?appid=" + encode(appid) + "&width=" + encode(width);
	}

	public static String getDatailUrl(String appid) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/detail?appid=" + encode(appid);
	}

	public static String getWGTUrl(Context context, String appid, String launchType, String from) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/wgt?" + getUrlBaseData(context, appid, launchType, from);
	}

	public static String getJsonUrl(String base, String appid, String launchType, Context context, String from) {
		return base + "apps/json?" + getUrlBaseData(context, appid, launchType, from);
	}

	private static String encode(String value) {
		return value == null ? "" : PdrUtil.encodeURL(value);
	}
}
