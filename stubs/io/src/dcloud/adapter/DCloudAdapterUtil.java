/*
 * Stand-in for the host runtime's DCloudAdapterUtil: which classes the runtime uses for its
 * parts.
 */
package io.src.dcloud.adapter;

import android.app.Activity;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {

	/** The service that downloads stream apps. */
	public static Class<?> getDownloadServiceClass() {
		return DownloadService.class;
	}

	/** The activity itself when it hosts web apps, otherwise null. */
	public static IActivityHandler getIActivityHandler(Activity activity) {
		return activity instanceof IActivityHandler ? (IActivityHandler) activity : null;
	}
}
