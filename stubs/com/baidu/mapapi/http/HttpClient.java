/*
 * Stand-in for the Baidu map SDK's HttpClient: the key check, the device's fields for a request,
 * and the callback and error kinds of AsyncHttpClient.
 *
 * getAuthToken() is the SDK's key check, a sign-in service that hands out a token for an app key.
 * This stand-in has no key and no such service: it answers null, so a search reports -4. Only a
 * test's own call to setAuthToken gives it a token.
 */
package com.baidu.mapapi.http;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpClient {
	private static String sToken = null;

	public enum HttpStateError {
		NETWORK_ERROR, SERVER_ERROR
	}

	public static abstract class ProtoResultCallback {
		public abstract void onSuccess(String response);

		public abstract void onFailed(HttpStateError error);
	}

	/** For tests only: the state a valid key would give. */
	public static void setAuthToken(String token) {
		sToken = token;
	}

	public static String getAuthToken() {
		return sToken;
	}

	/** The device's fields as query text, to append to a request's query. */
	public static String getPhoneInfo() {
		return "&os=android&sdk=" + Build.VERSION.SDK_INT + "&model=" + encode(Build.MODEL) + "&brand=" + encode(Build.BRAND);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
