/*
 * Stand-in for the Baidu map SDK's search base class: sends a request with AsyncHttpClient and,
 * on the main thread, hands the result its parser makes of the reply (null for a failed request)
 * to the parser's listener.
 */
package com.baidu.platform.base;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;

public abstract class a {
	protected SearchParser a;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AsyncHttpClient client = new AsyncHttpClient();

	protected boolean a(SearchRequest request) {
		final SearchParser parser = this.a;
		client.get(request.a(), new HttpClient.ProtoResultCallback() {
			@Override
			public void onSuccess(String response) {
				deliver(parser, response);
			}

			@Override
			public void onFailed(HttpClient.HttpStateError error) {
				deliver(parser, null);
			}
		});
		return true;
	}

	@SuppressWarnings("unchecked")
	private void deliver(final SearchParser parser, final String reply) {
		handler.post(() -> {
			if (parser.listener != null) {
				parser.listener.a(parser.a(reply));
			}
		});
	}
}
