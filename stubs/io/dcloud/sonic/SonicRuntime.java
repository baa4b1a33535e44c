/*
 * Stand-in for the host runtime's SonicRuntime: what the Sonic page engine asks of the app. The
 * app supplies the abstract parts; the cache folder and the direct-address lookup have defaults.
 */
package io.dcloud.sonic;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class SonicRuntime {
	protected final Context context;

	public SonicRuntime(Context context) {
		this.context = context;
	}

	public abstract String getUserAgent();

	public abstract String getCurrentUserAccount();

	public abstract void log(String tag, int level, String msg);

	public abstract boolean isNetworkValid();

	public abstract void showToast(CharSequence text, int duration);

	public abstract void notifyError(SonicSession session, String url, int errorCode);

	public abstract boolean isSonicUrl(String url);

	public abstract boolean setCookie(String url, List<String> cookies);

	public abstract String getCookie(String url);

	public abstract void postTaskToThread(Runnable task, long delayMillis);

	public abstract Object createWebResourceResponse(String mimeType, String encoding, InputStream data,
			Map<String, String> headers);

	/** The engine's cache folder, <files>/sonic/. */
	public File getSonicCacheDir() {
		File dir = new File(context.getFilesDir(), "sonic");
		dir.mkdirs();
		return dir;
	}

	/** The address to reach the URL's host directly; null: resolve the host normally. */
	public String getHostDirectAddress(String url) {
		return null;
	}
}
