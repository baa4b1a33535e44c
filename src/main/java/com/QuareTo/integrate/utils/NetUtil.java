/*
 * Forwards the connectivity check unchanged to DeviceUtils.isNetworkConnected.
 */
package com.QuareTo.integrate.utils;

import android.content.Context;

/**
 * 网络状态
 */
public class NetUtil {

	public static boolean isNetworkConnected(Context context) {
		return DeviceUtils.isNetworkConnected(context);
	}
}
