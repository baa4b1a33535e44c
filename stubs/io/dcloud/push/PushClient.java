/*
 * Stand-in for the host runtime's PushClient: the optional push plug-in. It is absent here, so
 * every call does nothing.
 */
package io.dcloud.push;

import android.content.Context;

public class PushClient {
	private static final PushClient sInstance = new PushClient();

	public static PushClient getInstance() {
		return sInstance;
	}

	public void init(Context context) {
	}

	public void loop() {
	}

	public void collect() {
	}
}
