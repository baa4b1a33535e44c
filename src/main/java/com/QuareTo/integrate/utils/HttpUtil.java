/*
 * Wraps blocking HttpURLConnection calls: getContentByPost sends a JSON body and returns the
 * response as a string, while getBytesFromUrl downloads raw bytes with optional progress callbacks
 * posted to the main thread. getImageBytesFromCacheAndUrl sits in front of getBytesFromUrl,
 * serving an MD5-named file from the image cache folder and downloading and saving only on a miss.
 * The byte methods are static synchronized, so downloads on different threads run one at a time on
 * the class lock. Each call blocks until the response is read or a timeout expires.
 */
package com.QuareTo.integrate.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.QuareTo.integrate.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 网络访问的工具类
 *
 */
public class HttpUtil {
	public static String getContentByPost(String urlStr, String content){
		//出现异常时向上层返回一个json格式的错误信息，调用者需解析此JSON获取错误信息
		String back = "";
		// Handles are declared outside the try so the finally block can disconnect and close
		// whichever ones were opened before a failure.
		HttpURLConnection conn = null;
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		OutputStream os = null;

		try {
			MyLog.v("yunxing", "CommFuc类getContentByPost方法收到联网请求地址为：" + urlStr);
			MyLog.v("yunxing", "CommFuc类getContentByPost方法收到联网请求参数为：" + content);
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setRequestProperty("Content-Type", "application/json");
			
			// On API levels above 13 the server is asked to close the connection after this
			// response, so no kept-alive connection is reused for the next request.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13){
				 conn.setRequestProperty("Connection", "close");
			}
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			os = conn.getOutputStream();
			
			os.write(content.getBytes("UTF-8"));
			os.flush();

			// Any status other than 200 leaves back empty, so callers get an empty string; the
			// JSON error text comes only from an exception.
			if (conn.getResponseCode() == 200) {
				is = conn.getInputStream();
				baos = new ByteArrayOutputStream();
				int len = -1;
				byte[] buf = new byte[1024];
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
					baos.flush();
				}
				byte[] bytes = baos.toByteArray();
				// The response is decoded with the platform default charset, while the request
				// body above was encoded as UTF-8.
				back = new String(bytes);
				MyLog.v("yunxing", "HttpUtil类getContentByPost方法收到网络返回数据：" + back);
			}
		} catch (Exception e) {
			MyLog.v("yunxing", "HttpUtil类getContentByPost方法请求异常");
			e.printStackTrace();
			back = "{\"errorcode\":1,\"message\":\"请求超时\"}";
		} finally {
			if(conn != null){
				conn.disconnect();
			}

			try {
				if(baos != null){
					baos.close();
				}
			} catch (IOException e1) {}

			try {
				if(is != null){
					is.close();
				}
			} catch (IOException e1) {}
			
			try {
				if(os != null){
					os.close();
				}
			} catch (IOException e1) {}
		}
		return back;
	}
	
	public synchronized static byte[] getImageBytesFromCacheAndUrl(String url){
		byte[] bytes = null;
		// The cache key is the MD5 digest of the whole URL, so two URLs that differ only in their
		// query get separate files.
		String fileName = EncodeUtil.getEncode("MD5", url) + ".cache";
		if (FileUtils
				.hasFile(FileUtils.FolderType.IMAGE_URL, fileName)) {
			bytes = FileUtils.getFileBytes(
					FileUtils.FolderType.IMAGE_URL, fileName);
		}
		
		// An empty cached file counts as a miss, and the download result is passed to saveFile
		// even when it is null.
		if (bytes == null || bytes.length == 0) {
			bytes = getBytesFromUrl(url);
			FileUtils.saveFile(FileUtils.FolderType.IMAGE_URL, fileName, bytes);
		}
		
		return bytes;
	}
	
	public synchronized static byte[] getBytesFromUrl(String urlStr){
		return getBytesFromUrl(urlStr, null, 10 * 1000);
	}
	
	/**
	 * Created on the first call that passes a listener and shared after that; it is bound to the
	 * main looper so progress callbacks run on the UI thread.
	 */
	private static Handler handler;
	/**
	 * Returns null for an empty url, a non-200 status or an IO failure. A timeout of 0 or less
	 * becomes 10 seconds, for connecting and for each read.
	 */
	public synchronized static byte[] getBytesFromUrl(String urlStr, final OnHttpProcessChangeListener listener, int timeout) {
		if(StringUtils.isEmpty(urlStr)){
			return null;
		}
		
		if(timeout <= 0){
			timeout = 10 * 1000;
		}
		
		if(listener != null && handler == null){
			handler = new Handler(Looper.getMainLooper());
		}
		
		HttpURLConnection conn = null;
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		byte[] bytes = null;
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.connect();

			if (conn.getResponseCode() == 200) {
				is = conn.getInputStream();
				baos = new ByteArrayOutputStream();
				int len = -1;
				
				
				// getContentLength returns -1 when the server sends no length, so listeners must
				// handle a total of -1.
				final int totalLength = conn.getContentLength();
				int requestCountTemp = 0;
				byte[] buf = new byte[1024];
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
					
					if(listener != null){
						requestCountTemp += len;
						// Copied to a final local because the Runnable runs later; for example
						// reads returning 1024, 1024 and 452 bytes post counts 1024, 2048 and
						// 2500.
						final int requestCount = requestCountTemp;
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.OnProcessChanged(totalLength, requestCount);
							}
						});
					}
				}
				bytes = baos.toByteArray();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(conn != null){
				conn.disconnect();
			}

			try {
				if(baos != null){
					baos.close();
				}
			} catch (IOException e1) {}

			try {
				if(is != null){
					is.close();
				}
			} catch (IOException e1) {}
		}
		
		return bytes;
	}
	
	public interface OnHttpProcessChangeListener{
		public void OnProcessChanged(int total, int count);
	}
}
