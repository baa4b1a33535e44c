/*
 * Stand-in for the host runtime's BaseInfo: the runtime's paths, flags and per-app test marks.
 * The paths are set by DeviceInfo.initPath; every flag is a plain default. This stand-in is a
 * stream-app host (isStreamApp) with none of the optional host modes (helper, browser, plug-in
 * SDK) and with no encrypted resources (handleEncryption answers null).
 */
package io.dcloud.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import io.dcloud.WebAppActivity;
import io.dcloud.common.adapter.util.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseInfo {
	public static boolean ISDEBUG = false;
	public static String sBaseVersion = "1.0.0";

	/** Name of the patch description inside a .wgtu package. */
	public static final String WGTU_UPDATE_XML = "update.xml";

	// Set by DeviceInfo.initPath; each ends with "/".
	public static String sBaseFsAppsPath;
	public static String sCacheFsAppsPath;
	public static String sBaseWap2AppTemplatePath;
	/** The template description bundled in the assets (PlatformUtil.getInputStream reads it). */
	public static String sBaseConfigTemplatePath = "data/wap2app/__template.json";
	public static String sWap2AppTemplateVersion;
	/** True while an installation over an older version runs; nothing sets it here. */
	public static boolean sCoverApkRuning = false;

	public static String sLastRunApp;
	public static ArrayList<String> sRunningApp = new ArrayList<String>();
	/** appid -> "__am=t" for apps running as test versions. */
	public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
	public static boolean injectionGeolocationJS = false;

	/** Set while a launch page loads; download tasks wait meanwhile. */
	public static boolean sLoadingLaunchePage = false;

	/** Prefix that marks a wap2app appid in this stand-in. */
	private static final String WAP2APP_APPID_PREFIX = "__W2A__";

	private static final String TEST_DIR = "test/";

	/**
	 * The host reads its control settings here. Every caller passes (null, null), and this
	 * stand-in has no control settings, so the defaults above stay.
	 */
	public static void parseControl(Object app, Object control) {
	}

	public static boolean isStreamApp(Context context) {
		return true;
	}

	public static boolean isForQihooHelper(Context context) {
		return false;
	}

	public static boolean isForQihooBrowser(Context context) {
		return false;
	}

	public static boolean isPluginForStreamSdk() {
		return false;
	}

	/** A wap2app appid starts with WAP2APP_APPID_PREFIX. */
	public static boolean isWap2AppAppid(String appid) {
		return appid != null && appid.startsWith(WAP2APP_APPID_PREFIX);
	}

	/** Whether the whole runtime opens apps in test mode; off here. */
	public static boolean checkTestOpenFile() {
		return false;
	}

	/** An app runs as a test version once createAppTestFile has marked it. */
	public static boolean checkAppIsTest(String appid) {
		if (DeviceInfo.sBaseFsRootPath == null || appid == null) {
			return false;
		}
		return new File(DeviceInfo.sBaseFsRootPath + TEST_DIR + appid).exists();
	}

	public static void createAppTestFile(String appid) {
		if (DeviceInfo.sBaseFsRootPath == null || appid == null) {
			return;
		}
		File file = new File(DeviceInfo.sBaseFsRootPath + TEST_DIR + appid);
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean useStreamAppStatistic(Context context) {
		return true;
	}

	/** The launch type travels in the "__launcher__" extra; "default" when it is absent. */
	public static String getLaunchType(Intent intent) {
		String type = intent == null ? null : intent.getStringExtra("__launcher__");
		return type == null ? "default" : type;
	}

	/** Null: the bytes are plain (this stand-in decrypts nothing). */
	public static String handleEncryption(Context context, byte[] data) {
		return null;
	}

	/** The activity that opens a stream app. */
	public static String getRunningActivity(Context context) {
		return "io.dcloud.appstream.StreamAppMainActivity";
	}

	public static boolean isLoadingLaunchePage() {
		return sLoadingLaunchePage;
	}

	/**
	 * A title bar shows when WebAppActivity's manifest theme keeps the window title. An activity
	 * with no theme of its own, or not declared, shows none.
	 */
	public static boolean isShowTitleBar(Context context) {
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					new ComponentName(context, WebAppActivity.class), 0);
			if (info.theme == 0) {
				return false;
			}
			TypedArray a = context.obtainStyledAttributes(info.theme, new int[]{android.R.attr.windowNoTitle});
			boolean noTitle = a.getBoolean(0, true);
			a.recycle();
			return !noTitle;
		} catch (Exception e) {
			return false;
		}
	}

	public static class BaseAppInfo {
		/** True when version a is newer than version b (dot-separated numbers; missing parts are 0). */
		public static boolean compareVersion(String a, String b) {
			String[] pa = a == null ? new String[0] : a.trim().split("\\.");
			String[] pb = b == null ? new String[0] : b.trim().split("\\.");
			int n = Math.max(pa.length, pb.length);
			for (int i = 0; i < n; i++) {
				int va = i < pa.length ? toInt(pa[i]) : 0;
				int vb = i < pb.length ? toInt(pb[i]) : 0;
				if (va != vb) {
					return va > vb;
				}
			}
			return false;
		}

		private static int toInt(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
