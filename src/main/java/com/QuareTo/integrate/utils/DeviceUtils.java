/*
 * Static Android device queries: the phone number or subscriber ID, network and GPS state, the
 * IMEI and the app's version name, plus running a shell command with the current environment. Each
 * query gets a system service or the PackageManager from the Context passed in and returns the
 * answer directly.
 */
package com.QuareTo.integrate.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.QuareTo.integrate.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint("NewApi")
public class DeviceUtils {

	static Method systemProperties_get = null;

	public static String getNativePhoneNumber(Context context) {
		// Falls back to the subscriber ID when the line number is empty. Returns null, not "",
		// when both are empty.
		String phoneString = "";
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneString = mTelephonyMgr.getLine1Number();
		if (StringUtils.isEmpty(phoneString)) {
			phoneString = mTelephonyMgr.getSubscriberId();
			if (StringUtils.isEmpty(phoneString)) {
				phoneString = null;
			}
		}
		return phoneString;
	}

	private static final String TAG = "DeviceUtils";
	public static final int NONE = 0;
	public static final int WIFI = 1;
	public static final int MOBILE = 2;
	/**
	 * 判断网络是否连接
	 *
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		// A null context or no active network returns false. Otherwise the answer comes from
		// NetworkInfo.isAvailable.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	public static boolean isGPSOPen(Context context) {
		// Reports only whether the GPS provider is enabled in settings.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS模块是否开启
		if (locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return  false;
	}
	
	public static String getIMEI(Context mContext){
		TelephonyManager telMgr = (TelephonyManager) mContext.
				getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr.getDeviceId();
	}

	/**
	 * 描述：执行命令
	 * @param command
	 * */
	public static void rootCommand(String command) {
		Process process = null;
		OutputStream os = null;
		boolean opened = false;
		ArrayList<String> envlist = new ArrayList<>();
		// Each variable of the current process is copied as NAME=VALUE, so the child gets the same
		// environment it would inherit if envp were null.
		Map<String, String> env = System.getenv();
		for (String envName : env.keySet()) {
			envlist.add(envName + "=" + env.get(envName));
		}
		String[] envp = envlist.toArray(new String[0]);

		try {
			process = Runtime.getRuntime().exec(command, envp);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			// Only the first line of standard output is read and logged. The finally block then
			// destroys the process without waiting for it to exit.
			MyLog.e(TAG,bufferedReader.readLine());

		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (process!=null){
				process.destroy();
			}
			if(opened){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 描述:获取当前版本名称
	 *
	 * @param context
	 * @return versionName
	 */
	public static String getVersionCode(Context context) {
		// Returns versionName despite the method name, and "" when the package lookup fails.
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		String versionName = "";
		try {
			info = pm.getPackageInfo(context.getPackageName(),
					256);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
