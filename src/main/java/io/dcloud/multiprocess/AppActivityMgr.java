/*
 * Decides once per installed version code whether web apps launch into one shared activity or into
 * a pool of activity classes declared in other processes, and caches that choice in shared
 * preferences. In multi-process mode the constructor scans the manifest for qualifying activity
 * classes and fills the pool. startApp then binds the requested appid to a pooled class, writes
 * the intent's URI to a file named after that class, and starts it. When the pool is empty, the
 * least recently accessed running app gives up its class. The removal methods put classes back at
 * the front of the pool. A single instance is shared through getInstance until release clears it.
 */
package io.dcloud.multiprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.multiprocess.model.RunningClassInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.service.MultiProcessService;
import io.dcloud.streamdownload.AppDownloadTask;
import io.dcloud.streamdownload.DownloadListener;
import io.dcloud.streamdownload.DownloadTaskManager;
import io.dcloud.streamdownload.DownloadTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppActivityMgr implements IReflectAble {
	private static final String TAG = "multi_process";
	/**
	 * Static, but written by the constructor; packageInfo supplies the version code used in the
	 * preference key.
	 */
	private static PackageInfo packageInfo = null;
	private static PackageManager packageManager = null;
	private static String packageName;
	@SuppressWarnings("rawtypes")
	private List<Class> availableClasses = null;
	@SuppressWarnings("rawtypes")
	private List<Class> multiProcessClasses = null;
	/**
	 * Maps each appid to the activity class hosting it, and several appids may share one class.
	 * Access order makes iteration start at the entry least recently touched by get or put.
	 */
	private volatile Map<String, Class> runningAppClasses = null;
	/**
	 * Per-class record holding the process name taken from the manifest, kept in access order like
	 * runningAppClasses.
	 */
	private volatile Map<Class, RunningClassInfo> classInfos = null;
	/**
	 * Activities chosen at init, with at most one per process name and one per task affinity.
	 */
	private ArrayList<ActivityInfo> activityInfos = null;
	private static volatile AppActivityMgr instance = null;
	private MultiProcessService messengerService;
	private Context context = null;
	/**
	 * Starts as the "MultiProcessCount" meta-data value and is later reset to the number of
	 * classes actually loaded.
	 */
	private int multiProcessCount;
	private boolean singleProcessMode = true;

	/**
	 * The application's own process name and task affinity. An activity qualifies for the pool
	 * only when both of its values differ from these.
	 */
	private String processName;
	private String taskAffinity;

	private AppActivityMgr(Context context) {
		Logger.d(TAG, "AppActivityMgr.AppActivityMgr()");
		// Keeping the application context stops the long-lived singleton from holding on to the
		// caller's Activity.
		this.context = context.getApplicationContext();
		packageName = this.context.getPackageName();

		processName = this.context.getApplicationInfo().processName;

		taskAffinity = this.context.getApplicationInfo().taskAffinity;
		try {
			packageManager = this.context.getPackageManager();
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// The key carries the version code, so checkProcessMode runs once per installed version.
		// For example, version 12 reads "processModeInfo_12". A stored value matching neither
		// string keeps the default of true.
		SharedPreferences sp = context.getSharedPreferences("AppActivityMgr", Activity.MODE_PRIVATE);
		String processModeInfo = sp.getString("processModeInfo_" + packageInfo.versionCode, "");
		if (TextUtils.isEmpty(processModeInfo)) {
			singleProcessMode = checkProcessMode();
			Editor editor = sp.edit();
			editor.putString("processModeInfo_" + packageInfo.versionCode,
					singleProcessMode ? "ProcessModeSingle" : "ProcessModeMulti");
			// apply writes asynchronously and exists from API 9; older platforms fall back to the
			// blocking commit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		} else if ("ProcessModeMulti".equals(processModeInfo)) {
			singleProcessMode = false;
		} else if ("ProcessModeSingle".equals(processModeInfo)) {
			singleProcessMode = true;
		}

		// A broadcast restricted to this package with FLAG 3000 is sent before the pool is built.
		// initMultiProcessData relies on packageManager having been set above.
		if (!singleProcessMode) {
			Intent mIntent = new Intent();
			mIntent.setAction("SERVER_SEND_BROAD_CAST");
			mIntent.setPackage(packageName);
			mIntent.putExtra("FLAG", 3000);
			this.context.sendBroadcast(mIntent);
			initMultiProcessData();
		}
	}

	/**
	 * Double-checked locking, where the volatile field lets other threads see a fully built
	 * instance. The context matters only on the first call and is ignored afterwards.
	 */
	public static AppActivityMgr getInstance(Context context) {
		Logger.d(TAG, "AppActivityMgr.getInstance()");
		if (null == instance) {
			synchronized (AppActivityMgr.class) {
				if (null == instance) {
					instance = new AppActivityMgr(context);
				}
			}
		}
		return instance;
	}

	public boolean isSingleProcessMode() {
		return singleProcessMode;
	}

	public void setMessengerService(MultiProcessService messengerService) {
		Logger.d(TAG, "AppActivityMgr.setMessengerService()");
		this.messengerService = messengerService;
	}

	/**
	 * Unbinds one appid. Its class returns to the front of the pool only when no other appid still
	 * maps to it, so it becomes the next class handed out. An empty appid does nothing.
	 */
	public synchronized void removeClass4RunningByApp(String appId) {
		Logger.d(TAG, "AppActivityMgr.removeClass4RunningByApp()");
		if (!TextUtils.isEmpty(appId)) {
			@SuppressWarnings("rawtypes")
			Class clazz = runningAppClasses.remove(appId);
			if (null != clazz && !runningAppClasses.containsValue(clazz)) {
				classInfos.remove(clazz);
				if (!availableClasses.contains(clazz)) {
					availableClasses.add(0, clazz);
				}
			}
		}
	}

	/**
	 * Frees a class. Because of the break, only the first appid found bound to it is removed, and
	 * that appid also loses its test flag and its place as sLastRunApp. The appids are scanned
	 * from a snapshot copy of the map.
	 */
	public synchronized void removeClass4Running(@SuppressWarnings("rawtypes") Class targetClazz) {
		Logger.d(TAG, "AppActivityMgr.removeClass4Running()");
		if (null != targetClazz) {
			classInfos.remove(targetClazz);
			if (runningAppClasses.containsValue(targetClazz)) {
				Map<String, Class> tmpRunningAppClasses = new HashMap<String, Class>();
				tmpRunningAppClasses.putAll(runningAppClasses);
				for (String runningAppId : tmpRunningAppClasses.keySet()) {
					if (tmpRunningAppClasses.get(runningAppId) == targetClazz) {
						BaseInfo.sAppIsTests.remove(runningAppId);
						runningAppClasses.remove(runningAppId);
						if (!TextUtils.isEmpty(BaseInfo.sLastRunApp) && BaseInfo.sLastRunApp.equals(runningAppId)) {
							BaseInfo.sLastRunApp = "";
						}
						break;
					}
				}
				tmpRunningAppClasses.clear();
			}

			// The class goes to index 0, whether or not an appid was bound to it, so
			// getAvailableClass picks it next.
			if (!availableClasses.contains(targetClazz)) {
				availableClasses.add(0, targetClazz);
			}
		}
	}

	/**
	 * Takes the class out of the pool, drops at most one existing appid bound to a class of the
	 * same name, then binds every given appid. For example, {A→C1} followed by (["B"], C1) becomes
	 * {B→C1}. Its RunningClassInfo is replaced each time.
	 */
	public synchronized void addClass2Running(String[] appIds, @SuppressWarnings("rawtypes") Class targetClazz) {

		Logger.d(TAG, "AppActivityMgr.addClass2Running()");
		if (null != appIds && 0 < appIds.length && null != targetClazz) {
			availableClasses.remove(targetClazz);

			Map<String, Class> tmpRunningAppClasses = new LinkedHashMap<String, Class>(runningAppClasses.size());
			tmpRunningAppClasses.putAll(runningAppClasses);
			Iterator<String> itr = tmpRunningAppClasses.keySet().iterator();
			while (itr.hasNext()) {
				String runningAppId = itr.next();
				String clazzName = tmpRunningAppClasses.get(runningAppId).getName();
				if (targetClazz.getName().equals(clazzName)) {
					itr.remove();
					runningAppClasses.remove(runningAppId);
					break;
				}
			}
			tmpRunningAppClasses.clear();

			for (String appId : appIds) {
				runningAppClasses.put(appId, targetClazz);
			}

			classInfos.put(targetClazz, new RunningClassInfo(targetClazz, getProcessNameByClassName(targetClazz.getName())));
			RunningClassInfo runningClassInfo = classInfos.get(targetClazz);
		}
	}

	public synchronized HashSet<String> getRunningAppId() {
		HashSet<String> appids = null;
		// Returns null rather than an empty set when nothing runs. The copy lets callers iterate
		// without holding this lock.
		if (null != runningAppClasses && !runningAppClasses.isEmpty()) {
			appids = new HashSet<String>();
			for (String appId : runningAppClasses.keySet()) {
				appids.add(appId);
			}
		}

		return appids;
	}

	/**
	 * Writes the object with Java serialization to a file of that name in the app's private files
	 * directory, overwriting any earlier file. Data that is not Serializable, or an empty name, is
	 * skipped without notice.
	 */
	public static void saveData2Disk(Context context, Object data, String fileName) {
		Logger.d(TAG, "AppActivityMgr.saveData2Disk(Object object,String fileName)");
		if (null != data && data instanceof Serializable && !TextUtils.isEmpty(fileName)) {
			ObjectOutputStream stream = null;
			try {
				stream = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(fileName)));

				stream.writeObject(data);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The close in finally covers an exception thrown before the explicit close runs.
				IOUtil.close(stream);
			}
		}
	}

	/**
	 * Reads back an object written by saveData2Disk under the same name. It returns null for an
	 * empty name, a missing file or any exception during reading.
	 */
	public static Object readData4Disk(Context context, String fileName) {
		Logger.d(TAG, "AppActivityMgr.readData4Disk(String fileName)");
		if (!TextUtils.isEmpty(fileName)) {
			ObjectInputStream stream = null;
			FileInputStream in = null;
			try {
				in = new FileInputStream(context.getFileStreamPath(fileName));
				stream = new ObjectInputStream(in);
				Object object = stream.readObject();
				stream.close();
				return object;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtil.close(stream);
				IOUtil.close(in);
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public synchronized Class getClass4RunningAppActivities(String appId) {

		Logger.d(TAG, "AppActivityMgr.getClass4RunningAppActivities()");
		if (!TextUtils.isEmpty(appId) && runningAppClasses.containsKey(appId)) {
			BaseInfo.sLastRunApp = appId;
			Class clazz = runningAppClasses.get(appId);
			RunningClassInfo runningClassInfo = classInfos.get(clazz);
			return clazz;
		} else {
			return null;
		}
	}

	/**
	 * The intent's flags are replaced by FLAG_ACTIVITY_NO_HISTORY and FLAG_ACTIVITY_NEW_TASK.
	 */
	public synchronized void startAppByMain(Intent mainIntent) {
		Logger.d(TAG, "AppActivityMgr.startAppByMain()");
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// Starting an activity from the application context, not an Activity, requires
		// FLAG_ACTIVITY_NEW_TASK.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainIntent);
	}

	public synchronized void startApp(Activity context, Intent intent) {
		Logger.d(TAG, "AppActivityMgr.startApp()-1");
		startApp(context, intent, null);
	}

	/**
	 * A null clazz lets the manager pick the class in multi-process mode, and single-process mode
	 * ignores it.
	 */
	public synchronized void startApp(Activity context, Intent intent, Class clazz) {
		Logger.d(TAG, "AppActivityMgr.startApp()-2");
		if (singleProcessMode) {
			startAppSingleProcess(context, intent);
		} else {
			startAppMultiProcess(context, intent, clazz);
		}
	}

	private synchronized void startAppSingleProcess(Activity context, Intent intent) {
		Logger.d(TAG, "AppActivityMgr.startAppSingleProcess()");
		if (null != intent) {
			// In single-process mode the intent is pointed at WebAppActivity before launch.
			if (null == intent.getComponent() || null == intent.getComponent().getClass()
					|| !WebAppActivity.class.getName().equals(intent.getComponent().getClass().getName())) {
				intent.setClass(this.context, WebAppActivity.class);
			}
			realStartApp(context, intent);
		}
	}

	@SuppressWarnings("rawtypes")
	public synchronized Class getAvailableClass(String appId) {
		Logger.d(TAG, "AppActivityMgr.getAvailableClass()");
		Class targetClazz = null;
		if (!TextUtils.isEmpty(appId)) {
			if (runningAppClasses.containsKey(appId)) {
				targetClazz = runningAppClasses.get(appId);
				RunningClassInfo runningClassInfo = classInfos.get(targetClazz);
			}

			if (null == targetClazz) {
				if (0 != availableClasses.size()) {
					targetClazz = availableClasses.iterator().next();
					availableClasses.remove(targetClazz);
				} else if (0 < runningAppClasses.size()) {
					String targetAppId = runningAppClasses.keySet().iterator().next();
					// The evicted appid is removed here whether or not a messenger service is set.
					targetClazz = runningAppClasses.remove(targetAppId);
					RunningClassInfo runningClassInfo = classInfos.get(targetClazz);
					if (null != runningClassInfo) {
						Logger.d(TAG, "AppActivityMgr.getAvailableClass().targetClazz=" + targetClazz);
						if (null != messengerService) {
							Bundle data = new Bundle();
							data.putInt("FLAG", 2001);
							Logger.d(TAG, "AppActivityMgr.getAvailableClass().targetClazz=" + targetClazz);
							// The returned code is only logged and does not change the outcome.
							int code = messengerService.sendMessage2Client(targetClazz, data);
							Logger.d(TAG, "AppActivityMgr.getAvailableClass().code=" + code);
							if (1 != code) {
								Logger.d(TAG, "AppActivityMgr.getAvailableClass().targetClazz=" + targetClazz);
							}
							messengerService.remove4RunningAppBinders(targetClazz);

							// This puts the class back at the pool front; the caller's
							// addClass2Running then takes it out again.
							removeClass4Running(targetClazz);
						}
					}
				}
			}
		}
		return targetClazz;
	}

	@SuppressWarnings("rawtypes")
	private synchronized void startAppMultiProcess(Activity context, Intent intent, Class clazz) {
		Logger.d(TAG, "AppActivityMgr.startAppMultiProcess()");
		if (null != intent) {
			String appId = intent.getStringExtra("appid");
			if (TextUtils.isEmpty(appId)) {
				return;
			}
			Class targetClazz = null;
			if (null != clazz && multiProcessClasses.contains(clazz)) {
				if (null != runningAppClasses.get(appId)
						&& clazz != runningAppClasses.get(appId)) {
					return;
				}
				targetClazz = clazz;
			}

			if (null == targetClazz) {
				targetClazz = getAvailableClass(appId);
			}

			if (null != targetClazz) {
				addClass2Running(new String[]{appId}, targetClazz);
				Logger.d(TAG, "AppActivityMgr.startAppMultiProcess().targetClazz=" + targetClazz);
				intent.setClass(this.context, targetClazz);
				intent.putExtra("injectionGeolocationJS", BaseInfo.injectionGeolocationJS);
				// The intent, already retargeted and carrying the geolocation flag, is saved as a
				// URI string in a file named after the class's full name.
				saveData2Disk(this.context, intent.toUri(0), targetClazz.getName());
				realStartApp(context, intent);
			}
		}
	}

	private synchronized void realStartApp(Activity context, Intent intent) {
		Logger.d(TAG, "AppActivityMgr.realStartApp()");
		// Records the launched appid as the last run app and detaches any listener on its pending
		// download before starting.
		if (null != intent && intent.hasExtra("appid")) {
			Logger.d(TAG, "appId=" + intent.getStringExtra("appid"));
			BaseInfo.sLastRunApp = intent.getStringExtra("appid");
			cancelWap2AppDownload(BaseInfo.sLastRunApp);
		}

		if (null != intent) {
			if (null != context) {
				Logger.d(TAG, "AppActivityMgr.realStartApp()-2");
				context.startActivity(intent);
			} else {
				Logger.d(TAG, "AppActivityMgr.realStartApp()-3");
				// setFlags replaces any flags already on the intent. NEW_TASK is needed because
				// the fallback uses the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(intent);
			}
		}
	}

	/**
	 * Acts only on wap2app appids that have a pending update URL whose download has not finished.
	 * It removes the task's listener and does not cancel the task.
	 */
	private void cancelWap2AppDownload(final String appId) {
		if (!TextUtils.isEmpty(appId)) {
			if (BaseInfo.isWap2AppAppid(appId)) {
				if (null != AppDownloadTask.pendingUpdates && !AppDownloadTask.pendingUpdates.isEmpty()
						&& AppDownloadTask.pendingUpdates.containsKey(appId)) {
					String url = AppDownloadTask.pendingUpdates.get(appId);
					if (!TextUtils.isEmpty(url)) {
						if (!DownloadTaskManager.getInstance().isCompleted(url)) {
							DownloadTask downloadTask = DownloadTaskManager.getInstance().getTask(url);
							if (null != downloadTask) {
								downloadTask.setListener((DownloadListener) null);
							}
						}
					}
				}
			}
		}
	}

	// Returns false only when the manifest declares a complete multi-process setup.
	private boolean checkProcessMode() {
		Logger.d(TAG, "AppActivityMgr.checkProcessMode()");
		boolean singleProcessMode = true;
		PackageManager packageManager = context.getPackageManager();
		try {
			// Showing a title bar forces single-process mode before any manifest check.
			if (BaseInfo.isShowTitleBar(context)) {
				return true;
			}
			Bundle metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
			if (null == metaData || !metaData.containsKey("MultiProcessCount")) {
				return true;
			}

			int multiProcessCount = metaData.getInt("MultiProcessCount");
			if (0 >= multiProcessCount) {
				return true;
			}
			this.multiProcessCount = multiProcessCount;

			boolean isStartedMessengerService = false;
			ServiceInfo[] services = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services;
			if (null == services || 0 == services.length) {
				return true;
			}
			for (ServiceInfo service : services) {
				// The messenger service must be declared and must run in the application's own
				// process name.
				if (MultiProcessService.class.getName().equals(service.name) && processName.equals(service.processName)) {
					isStartedMessengerService = true;
					break;
				}
			}
			if (!isStartedMessengerService) {
				return true;
			}

			ActivityInfo[] infos = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;

			if (null == infos || 0 == infos.length) {
				return true;
			}

			// One activity is enough to choose multi-process mode. It must be singleTask, run in
			// another process and task affinity, and have MultiProcessBaseActivity as its direct
			// superclass, compared by name. Any Throwable falls through to the default of true.
			for (ActivityInfo activityInfo : infos) {
				if (ActivityInfo.LAUNCH_SINGLE_TASK == activityInfo.launchMode) {
					if (!TextUtils.isEmpty(activityInfo.processName) && !processName.equals(activityInfo.processName)) {
						if (!TextUtils.isEmpty(activityInfo.taskAffinity)
								&& !taskAffinity.equals(activityInfo.taskAffinity)) {

							Class activityClazz = null;
							try {
								activityClazz = Class.forName(activityInfo.name);
								if (MultiProcessBaseActivity.class.getName()
										.equals(activityClazz.getSuperclass().getName())) {
									return false;
								}
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}

						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return singleProcessMode;
	}

	/**
	 * Creates the list on first use. A candidate is dropped when an already kept activity shares
	 * its process name or its task affinity, so each pooled class gets its own process and task.
	 */
	private void collectActivityInfo(ActivityInfo activityInfo) {
		Logger.d(TAG, "AppActivityMgr.collectActivityInfos()");
		if (null == activityInfos) {
			activityInfos = new ArrayList<ActivityInfo>();
		}

		if (!activityInfos.isEmpty()) {
			for (ActivityInfo info : activityInfos) {
				if (info.processName.equals(activityInfo.processName)
						|| info.taskAffinity.equals(activityInfo.taskAffinity)) {
					return;
				}
			}

			activityInfos.add(activityInfo);
		} else {
			activityInfos.add(activityInfo);
		}
	}

	@SuppressWarnings("rawtypes")
	private void initMultiProcessData() {
		Logger.d(TAG, "AppActivityMgr.initMultiProcessData()");
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			multiProcessCount = applicationInfo.metaData.getInt("MultiProcessCount");
			ActivityInfo[] infos = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;

			if (null == infos || 0 == infos.length) {
				return;
			}

			for (ActivityInfo activityInfo : infos) {
				if (ActivityInfo.LAUNCH_SINGLE_TASK == activityInfo.launchMode) {
					if (!TextUtils.isEmpty(activityInfo.processName) && !processName.equals(activityInfo.processName)) {
						if (!TextUtils.isEmpty(activityInfo.taskAffinity)
								&& !taskAffinity.equals(activityInfo.taskAffinity)) {
							Class activityClazz = null;
							try {
								activityClazz = Class.forName(activityInfo.name);
								if (MultiProcessBaseActivity.class.getName()
										.equals(activityClazz.getSuperclass().getName())) {
									collectActivityInfo(activityInfo);
									if (multiProcessCount == activityInfos.size()) {
										break;
									}
								}
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}

						}
					}
				}
			}

			if (null != activityInfos && 0 < activityInfos.size()) {
				// The containers are synchronized wrappers, and the maps are built in access
				// order, which the eviction in getAvailableClass depends on.
				availableClasses = Collections.synchronizedList(new ArrayList<Class>(activityInfos.size()));
				multiProcessClasses = Collections.synchronizedList(new ArrayList<Class>(activityInfos.size()));
				runningAppClasses =
						Collections.synchronizedMap(new LinkedHashMap<String, Class>(activityInfos.size(), 0.75f, true));
				classInfos =
						Collections.synchronizedMap(new LinkedHashMap<Class, RunningClassInfo>(activityInfos.size(),
								0.75f, true));
				for (ActivityInfo activityInfo : activityInfos) {
					try {
						availableClasses.add(Class.forName(activityInfo.name));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				multiProcessClasses.addAll(availableClasses);
				// The count drops to the classes actually loaded, so meta-data 3 with only 2
				// qualifying activities gives 2.
				multiProcessCount = availableClasses.size();
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the manifest process name for a pooled class, or null when none matches.
	 */
	private String getProcessNameByClassName(String className) {
		if (null != activityInfos && 0 < activityInfos.size()) {
			for (ActivityInfo activityInfo : activityInfos) {
				if (activityInfo.name.equals(className)) {
					return activityInfo.processName;
				}
			}
		}

		return null;
	}

	/**
	 * Clears and nulls the lists and the instance, so the next getInstance call rebuilds
	 * everything and reads the cached mode again.
	 */
	public void release() {
		Logger.d(TAG, "AppActivityMgr.release()");
		if (null != activityInfos) {
			activityInfos.clear();
		}
		activityInfos = null;

		if (null != runningAppClasses) {
			runningAppClasses.clear();
		}
		runningAppClasses = null;
		if (null != availableClasses) {
			availableClasses.clear();
		}
		availableClasses = null;
		if (null != multiProcessClasses) {
			multiProcessClasses.clear();
		}
		multiProcessClasses = null;
		instance = null;
		context = null;

	}
}
