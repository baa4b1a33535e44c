/*
 * Stand-in for the host runtime's DataCollector: the optional device-data plug-in. It is absent
 * here, so collect does nothing.
 */
package io.dcloud.collect;

import android.content.Context;

public class DataCollector {
	private static DataCollector sInstance;

	public static synchronized DataCollector getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DataCollector();
		}
		return sInstance;
	}

	public void collect() {
	}
}
