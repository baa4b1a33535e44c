/*
 * Stand-in for the host runtime's NetTool: plain HTTP requests through HttpURLConnection. A
 * request answers the response body for a 2xx status; httpGet and httpPost answer null on any
 * other status or failure, httpGetThrows throws instead.
 */
package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetTool {
	private static final int DEFAULT_TIMEOUT = 15000;

	public static HttpURLConnection createConnection(URL url, String method, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	public static byte[] httpGet(String url) {
		return httpGet(url, DEFAULT_TIMEOUT);
	}

	public static byte[] httpGet(String url, int timeout) {
		try {
			return request(url, "GET", null, null, timeout);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] httpGetThrows(String url) throws Exception {
		return request(url, "GET", null, null, DEFAULT_TIMEOUT);
	}

	public static byte[] httpPost(String url, String body, HashMap<String, String> headers) {
		try {
			return request(url, "POST", body, headers, DEFAULT_TIMEOUT);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] request(String url, String method, String body, HashMap<String, String> headers,
			int timeout) throws IOException {
		HttpURLConnection conn = createConnection(new URL(url), method, timeout);
		try {
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					IOUtil.close(out);
				}
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtil.getBytes(in);
			} finally {
				IOUtil.close(in);
			}
		} finally {
			conn.disconnect();
		}
	}
}
