/*
 * Stand-in for the Baidu map SDK's AsyncHttpClient: a GET on a worker thread whose answer goes to
 * the callback on that thread, onSuccess with the body of a 200 reply, onFailed with
 * NETWORK_ERROR when the server can't be reached or read, SERVER_ERROR for any other status.
 */
package com.baidu.mapapi.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncHttpClient {

	public void get(final String url, final HttpClient.ProtoResultCallback callback) {
		new Thread(() -> {
			int status;
			String body = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try {
					status = connection.getResponseCode();
					if (status == 200) {
						try (InputStream in = connection.getInputStream()) {
							body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				callback.onFailed(HttpClient.HttpStateError.NETWORK_ERROR);
				return;
			}
			if (status == 200) {
				callback.onSuccess(body);
			} else {
				callback.onFailed(HttpClient.HttpStateError.SERVER_ERROR);
			}
		}, "AsyncHttpClient").start();
	}
}
