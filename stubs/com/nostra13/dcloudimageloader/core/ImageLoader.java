/*
 * Stand-in for the host runtime's ImageLoader: fetches an image over HTTP, keeps the bytes in the
 * disc cache and the decoded bitmap in the memory cache. loadImage works on a background thread
 * and calls the listener on the main thread. ImageLoaderUtil sets the cache folder.
 */
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageLoader {
	private static final ImageLoader sInstance = new ImageLoader();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MemoryCache memoryCache = new MemoryCache();
	private DiscCache discCache;

	public static ImageLoader getInstance() {
		return sInstance;
	}

	/** Sets the disc cache folder (ImageLoaderUtil does this). */
	public synchronized void init(File cacheDir) {
		if (discCache == null) {
			cacheDir.mkdirs();
			discCache = new DiscCache(cacheDir);
		}
	}

	public synchronized DiscCache getDiscCache() {
		return discCache;
	}

	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	public void clearMemoryCache() {
		memoryCache.clear();
	}

	/** The image, from a cache or the network, or null when it cannot be had. */
	public Bitmap loadImageSync(String url) {
		try {
			return load(url);
		} catch (IOException e) {
			return null;
		}
	}

	public void loadImage(final String url, final ImageLoadingListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadingStarted(url, null);
			}
		});
		ThreadPool.self().addThreadTask(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					bitmap = load(url);
				} catch (IOException e) {
					error = e;
				}
				final Bitmap result = bitmap;
				final FailReason reason = new FailReason(error);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onLoadingComplete(url, null, result);
						} else {
							listener.onLoadingFailed(url, null, reason);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) throws IOException {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = discCache == null ? null : discCache.get(url);
		if (file != null && file.isFile()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		if (bitmap == null) {
			byte[] data = NetTool.httpGet(url);
			if (data == null) {
				throw new IOException("cannot fetch " + url);
			}
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				throw new IOException("not an image: " + url);
			}
			if (file != null) {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
		}
		memoryCache.put(url, bitmap);
		return bitmap;
	}
}
