/*
 * Stand-in for the host runtime's TestUtil: the runtime's usage statistics. Timing points and
 * error records are kept in memory; per-app values (start counts, statuses) go to the
 * SharedPreferences file "stream_app_point". Nothing is sent anywhere.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.DHInterface.IActivityHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class TestUtil {
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP = "start_stream_app";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	private static final String TAG = "TestUtil";

	public static void record(String tag, String msg) {
		Log.i(TAG, tag + ": " + msg);
	}

	/** An error seen at a step of a download. */
	public static class DCErrorInfo {
		public final int code;
		public final int step;

		public DCErrorInfo(int code, int step) {
			this.code = code;
			this.step = step;
		}
	}

	/** A named set of timing points, numbered 0 to count - 1. */
	public static class PointTime {
		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
		private static final ArrayList<DCErrorInfo> sErrorInfos = new ArrayList<DCErrorInfo>();
		private static final String DATA = "stream_app_point";

		private final int count;
		private final HashMap<Integer, Long> points = new HashMap<Integer, Long>();

		private PointTime(int count) {
			this.count = count;
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPointTimes.containsKey(name);
		}

		public static synchronized void createPointTime(String name, int count) {
			sPointTimes.put(name, new PointTime(count));
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPointTimes.get(name);
		}

		/** Starts the named set again with no points. */
		public static synchronized void updatePointTime(String name) {
			PointTime pointTime = sPointTimes.get(name);
			if (pointTime != null) {
				pointTime.points.clear();
			}
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			sErrorInfos.add(info);
		}

		/** Whether the named set is there to be committed for appid. */
		public static synchronized boolean checkCommitEnv(Context context, String appid, String name) {
			return appid != null && sPointTimes.containsKey(name);
		}

		/** The host reports an activation here; this stand-in only logs it. */
		public static void commitActivate(IActivityHandler handler, String appid, String version) {
			Log.i(TAG, "activate " + appid + " " + version);
		}

		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			return !TextUtils.isEmpty(getData(context, appid, status));
		}

		public static void deleteStreamAppStatus(Context context, String appid, String status) {
			prefs(context).edit().remove(appid + "_" + status).commit();
		}

		public static String getData(Context context, String appid, String key) {
			return prefs(context).getString(appid + "_" + key, null);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			prefs(context).edit().putString(appid + "_" + key, value).commit();
		}

		private static SharedPreferences prefs(Context context) {
			return context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
		}

		public synchronized void point(int index, long time) {
			points.put(index, time);
		}

		public void point(int index) {
			point(index, System.currentTimeMillis());
		}

		/** Marks the last point. */
		public void point() {
			point(count - 1);
		}
	}

	/** Per-name lists of times, e.g. one per download of an app. */
	public static class PointTimeExt {
		private static final HashMap<String, ArrayList<Long>> sPoints = new HashMap<String, ArrayList<Long>>();

		public static synchronized void point(String name) {
			ArrayList<Long> list = sPoints.get(name);
			if (list == null) {
				list = new ArrayList<Long>();
				sPoints.put(name, list);
			}
			list.add(System.currentTimeMillis());
		}

		public static synchronized void del(String name) {
			sPoints.remove(name);
		}
	}
}
