package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Uploads the stream app statistics in the background. A failed upload is only logged.
 */
public class PointDataReporter {
	private static final int TIMEOUT = 10000;

	/**
	 * Result of getting an app. extra is a ready query fragment, e.g. "&pn=<package>".
	 */
	public static void report(Context context, String appid, int type, int result, String extra) {
		// extra is appended unencoded, so it must already start with "&" and be encoded. A null
		// extra adds nothing.
		send(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/streamapp?appid=" + encode(appid)
				+ "&type=" + type + "&result=" + result + nonNull(extra));
	}

	/**
	 * An event of an app. guid and device are passed on as ready query fragments, e.g. "&pn=<package>".
	 */
	public static void report(Context context, String appid, String category, String itemToken, int type,
			String guid, String device) {
		StringBuilder url = new StringBuilder(StringConst.STREAMAPP_KEY_BASESERVICEURL());
		url.append("collect/streamapp?appid=").append(encode(appid)).append("&type=").append(type);
		// An empty or null category or token is left out rather than sent empty.
		if (!TextUtils.isEmpty(category)) {
			url.append("&category=").append(encode(category));
		}
		if (!TextUtils.isEmpty(itemToken)) {
			url.append("&token=").append(encode(itemToken));
		}
		url.append(nonNull(guid)).append(nonNull(device));
		send(url.toString());
	}

	/** Activation of an app opened from url. */
	public static void report(Context context, String url, String appid) {
		send(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/activate?appid=" + encode(appid)
				+ "&url=" + encode(url));
	}

	private static void send(final String url) {
		// report returns at once. The caller never learns whether the upload worked.
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				// A null response is the only sign of failure. The response body is ignored.
				byte[] response = NetTool.httpGet(url, TIMEOUT);
				if (response == null) {
					DownloadLogger.log("PointDataReporter upload failed : " + url);
				}
			}
		});
	}

	private static String nonNull(String fragment) {
		return fragment == null ? "" : fragment;
	}

	static String encode(String value) {
		if (value == null) {
			// A null value gives an empty parameter.
			return "";
		}
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so the unencoded fallback is not expected to
			// run.
			return value;
		}
	}
}
