/*
 * Stand-in for the Baidu map SDK's AppMD5: URL encoding of a query value (UTF-8, spaces as %20)
 * and the request signature, the MD5 of the encoded query as lower-case hex.
 */
package com.baidu.platform.comjni.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppMD5 {

	public static String encodeUrlParamsValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getSignMD5String(String query) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
