/*
 * Acts as the launch screen for stream apps: it finds which app to open, then starts it directly,
 * asks whether to switch between its test and release builds, or binds the download service and
 * shows a splash page while the app downloads. An appid can come from a one-shot JSON file on
 * external storage, the launch intent's extras or data URI, or manifest meta-data, and finding one
 * switches the activity from app-list mode into single-app mode (bHasAppList false). In single-app
 * mode the activity finishes once the started app takes over or its download succeeds. The static
 * sInstance, the shared StreamAppManager and a lazily bound DownloadServiceOperator tie the start
 * methods and callbacks together. In stream-app mode with no requested app, a background
 * UpdateCheckTask reports installed app versions to the update service and posts the reply to
 * mHandler, which writes sitemaps and starts base and app downloads.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.service.DaemonService;
import io.dcloud.appstream.update.UpdateCheckResponse;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStreamUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.AppDownloadTask;
import io.dcloud.streamdownload.ResourceDownloadTask;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流应用主Activity
 */
public class StreamAppMainActivity extends BaseSysEventDispatchActivity
        implements IReflectAble {
	/**
	 * Set during onCreate_StreamApp and cleared in onDestroy_StreamApp; closeSplashPage and the
	 * test/release switch dialog reach the live activity through it, so it is null before creation
	 * and after destruction.
	 */
	static StreamAppMainActivity sInstance = null;
	public static boolean isMyListRuning = false;
	/**
	 * True means app-list mode, false means single-app mode; initAppId sets it to false as soon as
	 * any appid is found, and onDestroy_StreamApp restores true. It decides whether the activity
	 * finishes after an app starts and is passed to the splash page as the interflow flag.
	 */
	public boolean bHasAppList = true;
	/**
	 * Either the existing StreamAppManager singleton, given this activity as its context again, or
	 * a new manager created on first launch.
	 */
	public StreamAppManager mStreamAppManager;
	/**
	 * Created and bound to the download service the first time a start path needs it; later paths
	 * reuse the same operator instead of binding again.
	 */
	public DownloadServiceOperator mServiceOperator = null;

	public static final String TAG = StreamAppMainActivity.class.getSimpleName();
	/**
	 * The what-code that UpdateCheckTask puts on its message and mHandler switches on.
	 */
	public static final int REQUEST_WAP2APPS_UPDATE_SUCCESS = 104; // wap2apps版本更新消息请求成功

	public int mDiscoveryDataCurrentPage = -1;
	public int mDiscoveryDataLastPage = -1;

	protected void onCreate_Super(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Order matters here: paths must be initialised before the logger, and loadSubentryAppId must
	 * run before initAppId because it writes extras into the same Intent object that initAppId
	 * then reads.
	 */
	protected void onCreate_StreamApp(Bundle savedInstanceState) {
		Log.i("Main_Tag", "onCreate_StreamApp");
		// 如果没有申请权限，申请权限
		PermissionUtil.usePermission(that, false, "STORAGE",
				new PermissionUtil.Request() {
			@Override
			public void onGranted(String act) {
				DeviceInfo.initPath(that);
				BaseInfo.parseControl(null, null);
				Logger.initLogger(that);
			}

			@Override
			public void onDenied(String act) {
				finish();//权限申请不通过，则退出
			}
		});
		StreamAppHelper.logTimestamp("OnCreate");
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		Log.i("version", BaseInfo.sBaseVersion);
		DeviceInfo.initPath(that);
		Logger.initLogger(that);// 初始化日志，放在initPath后面
		// Published before initAppId, whose dialogs and splash callbacks may reach the activity
		// through sInstance.
		sInstance = this;
		Intent intent = that.getIntent();
		// The launcher screen is locked to portrait.
		that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{Context.class}, that);

		that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		initImageLoaders();
		// Must come before initAppId: getIntent() returns the same Intent held in the local
		// variable above, so extras added here are visible to initAppId.
		loadSubentryAppId();//读取文件或插件化Subentry中配置的appid。
		initAppId(intent);
	}

	/**
	 * Starts with the appid from the Subentry_appid meta-data; a JSON file at a fixed
	 * external-storage path overrides it with its "appid", and its "shortCut" flag marks the
	 * launch as a shortcut start. Any failure, such as a missing file field or an IO error, is
	 * printed and swallowed, possibly leaving only some extras written.
	 */
	private void loadSubentryAppId(){
		try {
			String appid = AndroidResources.getMetaValue("Subentry_appid");
			String path =  Environment.getExternalStorageDirectory().getAbsolutePath()+
					"/Android/data/io.dcloud.streamapp/documents/"+".5eff3dce-a029-4174-95c7-c6be0ca600cb";
			File f=new File(path);
			boolean shouldShortCut = false;
			if(f.exists()){
				FileInputStream fis = new FileInputStream(f);
				// The buffer is sized from available() and filled by a single read; the bytes are
				// decoded as UTF-8 JSON.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				String orignalString = new String(buffer,"UTF-8");
				fis.close();
				JSONObject json = new JSONObject(orignalString);
				// getString throws when "appid" is absent, which jumps to the catch block before
				// the file is deleted.
				appid = json.getString("appid");
				shouldShortCut = json.optBoolean("shortCut", false);
                if(!TextUtils.isEmpty(appid)){
                    // The file is deleted only once it has yielded a non-empty appid, so it drives
                    // one launch and is then consumed.
                    f.delete();
                    that.getIntent().putExtra("appid", appid);
                    if(shouldShortCut){
                        that.getIntent().putExtra("from_short_cut_start", true);
                        that.getIntent().putExtra("short_cut_appid", appid);
                    }
                }
			}
			// Launching through the package's ".Subentry" component always counts as a shortcut
			// start for whatever appid was found, whether it came from meta-data or the file.
			if(!TextUtils.isEmpty(appid) && that.getComponentName().getClassName().equals(getPackageName()+".Subentry")){
				that.getIntent().putExtra("from_short_cut_start", true);
				that.getIntent().putExtra("short_cut_appid", appid);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the appid in order: the "appid" extra; replaced by "short_cut_appid" on a shortcut
	 * start; then the data URI; then the STREAM_APPID meta-data. For example, a shortcut intent
	 * with appid "A" and short_cut_appid "B" launches "B" and sets __start_from__ to 2. Runs again
	 * from onNewIntent_StreamApp.
	 */
	protected void initAppId(Intent intent){
		boolean fromShortCutStart = intent.getBooleanExtra("from_short_cut_start", false);
		String nAppid=intent.getStringExtra("appid");
		if (fromShortCutStart) {
			nAppid= intent.getStringExtra("short_cut_appid");
			intent.putExtra("__start_from__", 2);
		}
		if(nAppid==null && intent.getData()!=null){
			nAppid=StreamAppHelper.parseStreamIntent(intent);//从intent的data中获取appid
		}
        // Reuses the singleton when one exists so a repeated launch keeps the manager state,
        // pointing it at this activity.
        if(StreamAppManager.getInstance()==null){
        	String rootPath =StringConst.STREAMAPP_KEY_ROOTPATH;

        	mStreamAppManager = new StreamAppManager(this ,rootPath,BaseInfo.isStreamApp(that));
        }else{
        	mStreamAppManager= StreamAppManager.getInstance();
			mStreamAppManager.setCurrentContext(this);
        }
        if (TextUtils.isEmpty(nAppid)){
        	try{
            	ApplicationInfo appInfo = that.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        		Bundle bundle = appInfo.metaData;
        		if (null != bundle) {
        			nAppid = bundle.getString("STREAM_APPID"); // 从manifest的meta-data中获得启动应用
        		}
        	}catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        	}
        }
        // Any non-empty appid switches to single-app mode and sends a startup statistics request.
        if (!TextUtils.isEmpty(nAppid)) {
			bHasAppList=false;
			sendStartupStatistics(that, nAppid);
			// A wap2app launch carrying a direct_page opens its first webview without the splash
			// page; initMainActivity reads this flag.
			if(BaseInfo.isWap2AppAppid(nAppid) && intent.hasExtra("direct_page")){
				intent.putExtra("__start_first_web__", true);
			}
		}
		// Normal launches pass through checkStreamApp, which may show a dialog and then call
		// initMainActivity itself; the "__am" extra defaults to whatever
		// BaseInfo.checkTestOpenFile reports.
		if(!fromShortCutStart && !TextUtils.isEmpty(nAppid)){
			boolean am = intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile());
			checkStreamApp(am, nAppid, intent, true);//用于检测是否开启应用调试模式
		}else if(fromShortCutStart && !TextUtils.isEmpty(nAppid)){
			if(BaseInfo.checkAppIsTest(nAppid)){
				BaseInfo.sAppIsTests.put(nAppid, "__am=t");
			}
			initMainActivity(intent, nAppid, false);
		}else{
			initMainActivity(intent, nAppid, false);
		}
	}
	/**
	 * Must run before onResume and onDestroy, which use the imageLoader field set here.
	 */
	private void initImageLoaders(){
		ImageLoaderUtil.initImageLoader(that);
		ImageLoaderUtil.initImageLoaderL(that);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // onCreate_StreamApp sets up the manager, intent and mHandler use that the update request
        // depends on.
        super.onCreate(savedInstanceState);
        onCreate_StreamApp(savedInstanceState);
        //启动请求wap2apps数据更新(已下载在更新)
        requestWap2AppsUpdateData();
		initDaemonService();
	}
	//统计流应用启动情况
	void sendStartupStatistics(final Context context, final String appid){
		new Thread(){public void run(){
			Intent intent = getIntent();
			String activefrom = DataInterface.getStreamappFrom(intent);
			StringBuffer activeurl = new StringBuffer();
			activeurl.append(StringConst.STREAMAPP_KEY_BASESERVICEURL());
			activeurl.append("collect/startup?s=0&");
			activeurl.append(DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(intent), activefrom));
			try {
				NetTool.httpGet(activeurl.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}}.start();
	}
	/**
	 * 初始化主界面。
	 * @param intent 启动intent
	 * @param appid 启动应用appid
	 * @param bTest 是否是测试版本
	 */
	protected void initMainActivity(Intent intent, String appid, boolean bTest) {
		// With a cached app it starts immediately and returns; otherwise it ensures the download
		// service is started and bound, then shows the splash page or first webview in single-app
		// mode. bTest is handed to the operator as needsRemoval.
		boolean startFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
		String firstWebUrl = intent.getStringExtra("__first_web_url__");
		// Statistics are recorded for every named app before deciding how to start it.
		if (!PdrUtil.isEmpty(appid)) {
			pointStreamApp(appid);
			if (StreamAppHelper.ensureAppCached(appid)) {
				// A pending rules message takes over the launch of a cached app.
				if(getIntent().hasExtra("rules_msg")){
					StartRulesUrlWebapp(appid);
					return;
				}
				// startAppWithSmartUpdate returns true only when it had to bind the download
				// service; false means the app was started elsewhere, so a single-app launch
				// finishes this activity.
				boolean isExit = startAppWithSmartUpdate(appid, firstWebUrl);				
				StreamAppHelper.logTimestamp("no applist StartApp By ID:"+appid);
				// 返回
				if(!isExit && !bHasAppList) {
					finish();
					return;
				}
				// A start source of 6 sends this task to the back without a transition animation
				// after starting.
				if(6 == intent.getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0,0);
				}
				return;
			} else {
				// In list mode an uncached app goes through startApplicationUnStoreup; in
				// single-app mode control falls through to bind the service and show the splash
				// page.
				InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", appid);
				if(bHasAppList){
					startApplicationUnStoreup(appid);
					return;
				}
			}
		}
		
		if (!bHasAppList) {
			// The operator is created only once; a second initMainActivity call reuses the
			// existing binding.
			if(null==mServiceOperator){
				//开启基座下载服务
				mServiceOperator = new DownloadServiceOperator();
				if (appid != null) {
					// Both the static and the instance currentAppId are set so the download
					// callbacks can tell which app this launch is waiting on.
					StreamAppManager.currentAppId = mStreamAppManager.currentAppId = appid;
					mServiceOperator.singleAppId=appid;
					mServiceOperator.needsRemoval = bTest;
				}
				Intent intent_service=new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				// The service is started before binding because bindService with flags 0 does not
				// create it; starting it also keeps it alive independent of this binding.
				startService(intent_service);
				bindService(intent_service, mServiceOperator, 0);
				mServiceOperator.attachActivity(this);
			}	
		} else{//APPlist进入
			StreamAppHelper.logTimestamp("Show AppList");
			if(null==mServiceOperator){
				mServiceOperator = new DownloadServiceOperator();
				Intent intent_service=new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(intent_service);
				bindService(intent_service, mServiceOperator, 0);
				mServiceOperator.attachActivity(this);
			}
		}
		// Single-app mode always shows the splash page or first webview unless a rules message
		// exists and was dispatched; StartRulesUrlWebapp is only called when the extra is present.
		if (!bHasAppList && ( !getIntent().hasExtra("rules_msg") ||  !StartRulesUrlWebapp(appid))){
			if(startFirstWeb){
				mStreamAppManager.startFirstWebappNoSplash(appid, firstWebUrl);
			}else{
				showSplashPage(appid);
			}
		}
	}
	/**
	 * 处理intent中携带的规则消息，按类型以richurl或arguments方式启动应用
	 * @param appid
	 */
	public boolean StartRulesUrlWebapp(String appid){
		try{
			JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("rules_msg"));
			// The extra and data URI are cleared before dispatch so a later initMainActivity or
			// new intent does not handle the same message again; if the JSON fails to parse, this
			// line is never reached and the extra stays.
			getIntent().removeExtra("rules_msg");
			getIntent().setData(null);
			String action = jsonObject.optString("action");
			if(!TextUtils.isEmpty(action)){
				if(action.equals("app")){
					JSONObject parameters =	jsonObject.optJSONObject("parameters");
					if(parameters != null && parameters.has("type")){
						if(parameters.optString("type").equals("richurl")){
							startApplicationByRichUrl(appid, parameters.optString("richurl"));
							return true;
						}else if(parameters.optString("type").equals("arguments")){
							startApplicationByArguments(appid, parameters.optString("arguments"));
							return true;
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 统计流应用使用情况。
	 * @param appid
	 */
	public void pointStreamApp(String appid) {
		if(BaseInfo.useStreamAppStatistic(that)){
			if(!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){//创建流应用统计点句柄。
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
			if(!TestUtil.PointTime.hasStreamAppStatus(that, appid, "download_completed")){//流应用未下载完成
				if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {//记录缓存页面统计的起点
					TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());

				if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {//记录应用启动次数统计的起点
					TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
				}
				TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {//记录应用下载完成统计的起点
					TestUtil.PointTime.createPointTime("stream_app_completed", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());

				// Counts are stored as strings: a stored "4" becomes "5", and no stored value
				// becomes "1".
				String startTimesString = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");//累加并保存应用启动次数
				if(!TextUtils.isEmpty(startTimesString)){
					int startTimes = 0;
					try {
						startTimes = Integer.parseInt(startTimesString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					++startTimes;
					startTimesString = "" + startTimes;
				}else{
					startTimesString = "1";
				}
				TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", startTimesString);
			}else{//应用已下载，记录应用已启动的次数。
				String startTimesString = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
				if(!TextUtils.isEmpty(startTimesString)){
					int startTimes = 0;
					try {
						startTimes = Integer.parseInt(startTimesString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					++startTimes;
					startTimesString = "" + startTimes;
					TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", startTimesString);
				}
			}
		}
	}
	/**启动应用混合升级检查*/
	private boolean startAppWithSmartUpdate(String appid, String firstWebUrl) {
		boolean ret = false;
		boolean isFirstWebview = that.getIntent().getBooleanExtra("__start_first_web__", false);

		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(appid);
		SharedPreferences sp2 = PlatformUtil.getOrCreateBundle("pdr");
		if (!TextUtils.isEmpty(sp2.getString(appid + "_smart_update_need_update", null))) {
			if (sp2.getBoolean(appid + "_smart_update_packge_success", false) == true) {
				Logger.i("update", "存在需要更新状态标记 更新包下载完成");
				// 更新包下载完成时的显示
				AppStreamUpdateManager.implementUpdate(appid);

				if(isFirstWebview){
					mStreamAppManager.startFirstWebappNoSplash(appid, firstWebUrl);
				}else{
					mStreamAppManager.startStreamApp(appid, false);
				}
				// runtimes is counted only on paths that start the app right away.
				if(null!=info)info.runtimes++;
			} else {
				Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
				boolean needSplash = true;
				// Without a bound operator the service is bound with needsRemoval set and the
				// splash page shown, since the download state is unknown.
				if(null == mServiceOperator){
					//开启基座下载服务
					mServiceOperator = new DownloadServiceOperator();
					if (appid != null) {
						StreamAppManager.currentAppId = mStreamAppManager.currentAppId = appid;
						mServiceOperator.singleAppId=appid;
						mServiceOperator.needsRemoval = true;
					}
					Intent intent_service=new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
					startService(intent_service);
					bindService(intent_service, mServiceOperator, 0);
					mServiceOperator.attachActivity(this);
					ret = true;
				}else{
	                // Any status other than 1 is treated as an incomplete download: the task is
	                // dropped, the installed copy renamed and removed, and a fresh download queued
	                // before showing the splash page.
	                if(AppStreamUtils.checkAppStatus(appid) != 1){
	                    Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
	                    mServiceOperator.removeTask(appid);
	                    if(null!=info)info.installState = 2;
	                    AppStreamUtils.removeInstalledApplication(mStreamAppManager.renameInstalledApplication(appid));
	                    mServiceOperator.downloadApp(appid);
	                    needSplash = true;
	                }else{
	                    needSplash = false;
	                }
				}

				// 启动应用
				if(isFirstWebview){
					mStreamAppManager.startFirstWebappNoSplash(appid, firstWebUrl);
				}else if(needSplash) {
					showSplashPage(appid);
				}else{
					mStreamAppManager.startStreamApp(appid, false);
				}
			}
		} else {
			if(isFirstWebview){
				mStreamAppManager.startFirstWebappNoSplash(appid, firstWebUrl);
			}else{
				mStreamAppManager.startStreamApp(appid, false);
			}
			if(null!=info)info.runtimes++;
		}
		// The pending-update flag is cleared on every path so the same check does not repeat on
		// the next launch.
		PlatformUtil.removeBundleData("pdr", appid + "_smart_update_need_update");
		return ret;
	}
	public void removeDownloadAppTaskByID(String appid){
		// Does nothing until the download service has been bound.
		if(null==mServiceOperator)return;
		mServiceOperator.removeTask(appid);
	}
	/**
	 * 检查用户是否开启测试版内测模式。
	 * @param forceDialog 是否是强制测试模式。
	 * @param appId 应用appId。
	 * @param intent 启动应用的intent。
	 * @return
	 */
	public boolean checkStreamApp(final boolean forceDialog, final String appId, final Intent intent, final boolean closeSplash){
    	boolean isDownloaded = StreamAppHelper.ensureAppCached(appId);
		if (isDownloaded) {// 检测测试版和生产版是否需要切换
			StreamAppInfo info = this.mStreamAppManager.getAppAllByAppid(appId);
			final String name = (null != info) ? info.name : "";
			final boolean isTest = BaseInfo.checkAppIsTest(appId);
			if ((isTest && !forceDialog) || (!isTest && forceDialog)) {// 测试版和非测试版版本直接切换
				// The prompt marker is cleared before asking, so it is set again by whichever
				// button is pressed.
				PlatformUtil.removeBundleData("pdr", "test_runing" + appId);

				AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
				builder.setMessage(isTest?"当前使用测试版，是否切换到正式版？":"当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Confirming the switch deletes the local copy so the other build
						// downloads; when switching to test, initMainActivity is then called with
						// bTest true.
						AppStreamUtils.deleteAppStream(sInstance, sInstance.that,
								mStreamAppManager, appId, name, true);
						BaseInfo.sAppIsTests.remove(appId);
						PlatformUtil.setBundleData("pdr", "test_runing" + appId, "popped");
						if(forceDialog){
							BaseInfo.createAppTestFile(appId);
							BaseInfo.sAppIsTests.put(appId, "__am=t");
						}
						if(closeSplash && intent != null){
							initMainActivity(intent, appId, true);
						}else{
							startApplicationUnStoreup(appId, intent);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						PlatformUtil.setBundleData("pdr", "test_runing" + appId, "popped");
						// Cancelling keeps the current build; a current test build is re-marked as
						// test so later checks still see it.
						if(isTest){
							BaseInfo.createAppTestFile(appId);
							BaseInfo.sAppIsTests.put(appId, "__am=t");
						}
						if(closeSplash && intent != null){
							initMainActivity(intent, appId, false);
						}else{
							startApplicationUnStoreup(appId, intent);
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return false;
			}
		}
		// Forced test mode marks the app as test; an uncached app that has never been prompted
		// gets the unreviewed-build warning instead of starting.
		if(forceDialog){//强制测试模式
			BaseInfo.createAppTestFile(appId);
			BaseInfo.sAppIsTests.put(appId, "__am=t");
			if(TextUtils.isEmpty(PlatformUtil.getBundleData("pdr", "test_runing" + appId)) && !isDownloaded){
				showTestDialog(appId, intent, closeSplash);// 显示未经审核的弹窗信息
				return false;
			}
		}
		// Without an intent the caller starts the app itself, as startApplicationUnStoreup(id,
		// isAM) does.
		if(closeSplash && intent != null){
			initMainActivity(intent, appId, false);
		}
		return true;
	}
	/**
	 * 显示测试版本弹窗。
	 * @param appId
	 * @param intent
	 * @param closeSplash
	 */
	public void showTestDialog(final String appId, final Intent intent, final boolean closeSplash){
		final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
		dialog.setCanceledOnTouchOutside(false);

		final CheckBox checkbox = new CheckBox(that);
		checkbox.setText("信任此应用，不再提示");
		checkbox.setTextColor(Color.RED);
		String msg = "当前应用为开发者测试版本，未经审核，可能存在安全隐患";
		dialog.setMessage(msg);
		// The checkbox is inset 20dp from the left of the dialog content.
		int padding = StreamAppHelper.dpToPx(that, 20);
		dialog.setView(checkbox, padding, 0, 0, 0);
		DialogInterface.OnClickListener clocklistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.cancel();
					dialog.dismiss();
					if(intent!=null) {
						finish();
					}
				}else if(which == DialogInterface.BUTTON_NEUTRAL){

				}else if(which == DialogInterface.BUTTON_POSITIVE){
					// Both "popped" and "__am=t" leave the "test_runing" bundle entry non-empty,
					// which is what checkStreamApp tests before prompting again.
					PlatformUtil.setBundleData("pdr", "test_runing" + appId, "popped");
					if(checkbox.isChecked()){
						PlatformUtil.setBundleData("pdr", "test_runing" + appId, "__am=t");
					}
					if(closeSplash && intent != null){
						initMainActivity(intent, appId, false);
					}else{
						startApplicationUnStoreup(appId, intent);
					}
					dialog.dismiss();
				}
			}
		};
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(android.R.string.cancel), clocklistener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(android.R.string.ok), clocklistener);
		dialog.show();
	}
	/**
	 * 启动未下载应用。
	 * @param id
	 * @param isAM
	 */
	public void startApplicationUnStoreup(final String id, final boolean isAM) {
		// checkStreamApp gets a null intent, so it never calls initMainActivity itself; when it
		// returns false a dialog continues the launch via startApplicationUnStoreup(appId, null).
		if(checkStreamApp(isAM, id, null, true)){
			startApplicationUnStoreup(id);
		}
	}

	/**
	 * checkStreamApp返回false时调用：此时正在显示的弹窗会自行启动应用，这里无需处理。
	 * @param activity
	 * @param appid
	 */
	public void handleStreamAppStart(Activity activity, String appid) {
	}
	
	/**
	 * 参数为appid,跳转到子应用
	 * @param nAppid
	 */
	public void startApplicationUnStoreup(String nAppid) {
		sendStartupStatistics(that, nAppid);
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		// The static currentAppId is set before starting so download callbacks can match this app.
		StreamAppManager.currentAppId = nAppid;

		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && info == null) {
			String pathName = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(pathName);
			mStreamAppManager.startStreamApp(nAppid, false);
		} else if (info == null) {
			showSplashPage(nAppid);
			mServiceOperator.downloadApp(nAppid);

		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isDownloaded) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);

				showSplashPage(nAppid);
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				info.installState = 3;
				startAppWithSmartUpdate(nAppid, null);
			}
		}
	}


	/**
	 * 参数为appid,跳转到子应用
	 * @param nAppid
	 */
	public void startApplicationUnStoreup(String nAppid, String url) {
		if(!TextUtils.isEmpty(url)){
			getIntent().putExtra("url", url);
		}
		sendStartupStatistics(that, nAppid);
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		StreamAppManager.currentAppId = nAppid;
		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && info == null) {
			String pathName = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(pathName);
			mStreamAppManager.startStreamApp(nAppid, false);
		} else if (info == null) {
			showSplashPage(nAppid);
			if(mServiceOperator != null){
				mServiceOperator.downloadApp(nAppid);
			}
		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isDownloaded) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);

				showSplashPage(nAppid);
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				info.installState = 3;
				startAppWithSmartUpdate(nAppid, null);
			}
		}
	}

	/**
	 * 参数为appid,跳转到子应用
	 * @param nAppid
	 */
	public void startApplicationByRichUrl(String nAppid, String richUrl) {
		if(!TextUtils.isEmpty(richUrl)){
			getIntent().putExtra("direct_page", richUrl);
			getIntent().putExtra("__start_first_web__", true);
		}
		sendStartupStatistics(that, nAppid);
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		StreamAppManager.currentAppId = nAppid;
		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && info == null) {
			String pathName = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(pathName);
			mStreamAppManager.startStreamApp(nAppid, false);
			if(!bHasAppList){
				finish();
			}
		} else if (info == null) {
			showSplashPage(nAppid);
			if(mServiceOperator != null){
				mServiceOperator.downloadApp(nAppid);
			}
		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isDownloaded) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);

				showSplashPage(nAppid);
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				info.installState = 3;
				// A false result means no service was newly bound, so a single-app launch can
				// finish; a true result keeps the activity and only moves it back when the start
				// source is 6.
				if(!startAppWithSmartUpdate(nAppid, null)){
					if(!bHasAppList){
						finish();
					}
				}else{
					if(6 == getIntent().getIntExtra("__start_from__", -1)) {
						moveTaskToBack(false);
						overridePendingTransition(0,0);
					}
				}
			}
		}
	}

	/**
	 * 参数为appid,跳转到子应用
	 * @param nAppid
	 */
	public void startApplicationByArguments(String nAppid, String arguments) {
		if(!TextUtils.isEmpty(arguments)){
			getIntent().putExtra("__extras__", arguments);
		}
		sendStartupStatistics(that, nAppid);
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		StreamAppManager.currentAppId = nAppid;
		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && info == null) {
			String pathName = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(pathName);
			mStreamAppManager.startStreamApp(nAppid, false);
			if(!bHasAppList){
				finish();
			}
		} else if (info == null) {
			showSplashPage(nAppid);
			if(mServiceOperator != null){
				mServiceOperator.downloadApp(nAppid);
			}
		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isDownloaded) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);

				showSplashPage(nAppid);
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				info.installState = 3;
				if(!startAppWithSmartUpdate(nAppid, null)){
					if(!bHasAppList){
						finish();
					}
				}else{
					if(6 == getIntent().getIntExtra("__start_from__", -1)) {
						moveTaskToBack(false);
						overridePendingTransition(0,0);
					}
				}
			}
		}
	}
	/**
	 * scheme启动流应用，拓展scheme启动应用时不在先清除原有参数。
	 * @param nAppid
	 * @param intentscheme
	 */
	public void startApplicationScheme(String nAppid, Intent intentscheme) {
		if(intentscheme!=null){//scheme
			getIntent().setData(intentscheme.getData());//下面两句话是scheme启动同时携带参数，
			getIntent().putExtras(intentscheme);
		}
		sendStartupStatistics(that, nAppid);
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		StreamAppManager.currentAppId = nAppid;
		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && info == null) {
			String pathName = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(pathName);
			mStreamAppManager.startStreamApp(nAppid, false);
			if(!bHasAppList){
				finish();
			}
		} else if (info == null) {
			showSplashPage(nAppid);
			if(mServiceOperator != null){
				mServiceOperator.downloadApp(nAppid);
			}
		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isDownloaded) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
				
				showSplashPage(nAppid);
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				info.installState = 3;
				if(!startAppWithSmartUpdate(nAppid, null)){
					if(!bHasAppList){
						finish();
					}
				}else{
					if(6 == getIntent().getIntExtra("__start_from__", -1)) {
						moveTaskToBack(false);
						overridePendingTransition(0,0);
					}
				}
			}
		}
	}

	/**
	 * 参数为appid,跳转到子应用
	 * @param nAppid
	 */
	public void startApplicationUnStoreupT(String nAppid, Intent intent) {
		if(intent!=null){
			getIntent().putExtras(intent);
		}
		sendStartupStatistics(that, nAppid);
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		StreamAppManager.currentAppId = nAppid;
		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && info == null) {
			String pathName = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(pathName);
			mStreamAppManager.startStreamApp(nAppid, false);
		} else if (info == null) {
			showSplashPage(nAppid);
			if(mServiceOperator != null){
				mServiceOperator.downloadApp(nAppid);
			}
		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (!isDownloaded) {
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
				
				showSplashPage(nAppid);
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			} else {
				info.installState = 3;
				startAppWithSmartUpdate(nAppid, null);
			}
		}
	}

	/**
	 * Used by the dialog callbacks; ignores an empty appid and sends no startup statistics. A
	 * known app starts only when it is both cached and marked installState 3; any other known
	 * state is downloaded again with installState 2, showing the first webview or the splash page
	 * meanwhile.
	 */
	public void startApplicationUnStoreup(String nAppid, Intent intent) {
		if(TextUtils.isEmpty(nAppid)){
			return ;
		}
		if(BaseInfo.checkAppIsTest(nAppid)){
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}

		boolean startFirstWebView =false;
		String firstWebUrl = null;
		if(intent != null){
			startFirstWebView = intent.getBooleanExtra("__start_first_web__", false);
			firstWebUrl = intent.getStringExtra("__first_web_url__");
		}
		boolean isDownloaded = StreamAppHelper.ensureAppCached(nAppid);
		StreamAppManager.currentAppId = nAppid;
		StreamAppInfo info = mStreamAppManager.getAppAllByAppid(nAppid);
		if (info == null) {
			if(startFirstWebView) {
				mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
			}else{
				showSplashPage(nAppid);
			}
			mServiceOperator.downloadApp(nAppid);
		} else {
			info.installData = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if(info.installState == 3 && isDownloaded){
				startAppWithSmartUpdate(nAppid, firstWebUrl);
			}else{
				Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
				if(startFirstWebView) {
					mStreamAppManager.startFirstWebappNoSplash(nAppid, firstWebUrl);
				}else{
					showSplashPage(nAppid);
				}
				info.installState = 2;
				mServiceOperator.downloadApp(nAppid);
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, so UpdateCheckTask results are handled
	 * there. A base update with code 0 and a URL starts a ResourceDownloadTask; each listed app
	 * gets its sitemap written and an update download started.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {
				case REQUEST_WAP2APPS_UPDATE_SUCCESS://wap2app请求更新列表成功，需要开启基座下载和应用下载
					if(null != msg.obj && msg.obj instanceof UpdateCheckResponse){
						final UpdateCheckResponse releaseInfo = (UpdateCheckResponse) msg.obj;
						//更新引擎
						UpdateCheckResponse.UpdateStatus basemodel = releaseInfo.getBaseStatus();
						if(basemodel != null && basemodel.getCode() == 0 && !TextUtils.isEmpty(basemodel.getUrl())){
							//开启基座下载service
							new ResourceDownloadTask(getApplicationContext(), basemodel.getUrl()).start();
						}
						ArrayList<UpdateCheckResponse.UpdateItem> apps = releaseInfo.getApps();
						if(null != apps && apps.size() > 0){
							//更新应用
							for(UpdateCheckResponse.UpdateItem updateItem : apps){
								if(!TextUtils.isEmpty(updateItem.getSiteMap())){
									FileWriter siteMapWriter = null;
								// 更新 siteMap 文件
									try {
										String siteMapFilePath = AppStreamUtils.getSiteMapFilePath(updateItem.getAppId());
										File file = new File(siteMapFilePath);
										if (!file.exists()) {
											file.getParentFile().mkdirs();
											file.createNewFile();
										}
										// FileWriter replaces any existing sitemap content with
										// the server's copy.
										siteMapWriter = new FileWriter(file);
										siteMapWriter.write(updateItem.getSiteMap());
										if (siteMapWriter != null){
											siteMapWriter.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}finally{
										if(siteMapWriter!=null){
											try {
												siteMapWriter.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// Apps currently running are skipped, so only apps not in use are
								// updated.
								HashSet<String> mBusyIds = AppActivityMgr.getInstance(that).getRunningAppId();
								if(mBusyIds == null || mBusyIds.isEmpty() || !mBusyIds.contains(updateItem.getAppId())){
									// Package type "wgt" (any case) is passed as 0, every other
									// type as 1.
									new AppDownloadTask(getApplicationContext(),updateItem.getAppId(),updateItem.getDownloadUrl(),"wgt".equalsIgnoreCase(updateItem.getPackageType())?0:1).startUpdate();
								}
							}
						}
					}
	        	break;
	        default:
	            break;
	        }    
	    }

	};

	boolean bStarted = false;
	/**
	 * Called when an app download finishes. In single-app mode it saves the app info (stream-app
	 * mode) or registers push, then finishes the activity. In list mode it waits 200 ms on
	 * mHandler, saves the info, and sends the task back if the finished app is the current one
	 * launched with start source 6.
	 */
	public void downloadApplicationSucceed(final String appId) {
		Log.i("ylyl", "AppDownLoad Sucess "+appId);
		StreamAppHelper.logTimestamp("AppDownLoad Sucess id:"+appId);
		// Marks the current intent so later handling does not re-run the new-intent path for this
		// download.
		that.getIntent().putExtra("exec_new_intent", false);
		if(!bHasAppList){
			StreamAppHelper.logTimestamp("Start App no applist:"+appId);

			if(BaseInfo.isStreamApp(that)){
				StreamAppManager.getInstance().saveAppInfo(appId);
			}else{
				mStreamAppManager.registerPush(appId);
			}
			finish();
		} else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					StreamAppHelper.logTimestamp("Start App has applist:"+appId);
					boolean isCurrApp = false;
					if(StreamAppManager.currentAppId !=null&&StreamAppManager.currentAppId.equals(appId)){
						isCurrApp = true;
					}
					StreamAppManager.getInstance().saveAppInfo(appId);
					if(isCurrApp && 6== StreamAppMainActivity.this.getIntent().getIntExtra("__start_from__", -1)){
						// The start-source extra is removed so the move to the back happens only
						// once.
						StreamAppMainActivity.this.getIntent().removeExtra("__start_from__");

						StreamAppMainActivity.this.moveTaskToBack(false);
						StreamAppMainActivity.this.overridePendingTransition(0,0);
					}

				}
			}, 200);
		}
		Log.v("StreamApp", "Start APP Byid:"+appId);
	}

	/**
	 * 应用下载失败后的处理：上报下载失败统计数据并发送下载失败广播
	 * @param reason
	 * @param appId		失败的应用appid
	 */
	public void downloadApplicationFailed(String reason, String appId) {
		StreamAppHelper.logTimestamp("downloadApplicationFailed");
		try {
			mServiceOperator.getDownloadService().commitPointData(appId, null, null, 4, 
					"&pn=" + (DeviceInfo.sPackageName == null?AndroidResources.packageName:DeviceInfo.sPackageName)
					, "");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		//发送下载失败广播
		Intent intent = new Intent("ACTION_APP_DOWNLOAD_FAILED");
		// setPackage limits the broadcast to receivers in this application.
		intent.setPackage(getPackageName());
		intent.putExtra("appid", appId);
		intent.putExtra("__name__", reason);
		sendBroadcast(intent);
	}

	protected void onNewIntent_Super(Intent intent) {

	}

	/**
	 * setIntent makes getIntent() return the new intent, which the start methods read;
	 * loadSubentryAppId is not run again here.
	 */
	protected void onNewIntent_StreamApp(Intent intent) {
		StreamAppHelper.logTimestamp("onNewIntent-- ");
		setIntent(intent);
		initAppId(intent);
	}

	@Override
	public void onNewIntentImpl(Intent intent) {
		// The stream-app handling runs before the base class sees the intent.
		onNewIntent_StreamApp(intent);
		super.onNewIntentImpl(intent);
	}

	/**
	 * Returns early once the activity is destroyed (mHandler or sInstance null). Each entry with
	 * an appid sets sortIndex from "sortindex" (empty by default) and is passed to
	 * shortInstalldeData even when no installed info exists; any exception stops the remaining
	 * entries silently.
	 */
	public void installedFresh(JSONArray jsarr) {
		if (null == mHandler || null == sInstance) return;
		if (jsarr != null) {
			JSONObject app;
			try {
				for (int i = 0; i < jsarr.length(); i++) {
					app = jsarr.getJSONObject(i);
					String appid = app.optString("appid");
					if (!TextUtils.isEmpty(appid)) {
						StreamAppInfo info = mStreamAppManager.getAppInstalledByAppid(appid);
						if (null != info) {
							info.sortIndex = app.optString("sortindex", "");
						}
						mStreamAppManager.shortInstalldeData(appid, info);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void showSplashPage(String id) {
		// In list mode the splash page is started as interflow.
		boolean isInterflow = bHasAppList;
		mStreamAppManager.startStreamappSplash(id, null, null, isInterflow);
		StreamAppHelper.logTimestamp("showSplashPage By Appid"+id);
	}

	/**
	 * Only single-app mode finishes the activity; bFullScreen is not used.
	 */
	public static void closeSplashPage(boolean bFullScreen) {
		if (sInstance != null && !sInstance.bHasAppList) {
			sInstance.finish();
		}
	}

	public boolean onKeyDown_Super(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back finishes the activity in single-app mode, but the key is still passed to the base
	 * class.
	 */
	public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !bHasAppList) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown_StreamApp(keyCode, event);
	}

	protected void onDestroy_Super() {
		super.onDestroy();
	}

	/**
	 * Calls the base onDestroy itself, which is why onDestroy does not. Unbinds the operator,
	 * saves and disposes the manager, and resets the list-mode flag and sInstance so a later
	 * launch starts fresh.
	 */
	protected void onDestroy_StreamApp() {
		Logger.e("IAN", "StreamAppMainActivity onDestroy_StreamApp");

		super.onDestroy();
		try {
			// Failures while unregistering are ignored so the rest of the teardown still runs.
			if (null != mServiceOperator)mServiceOperator.unregister();
		} catch (Exception e) {
		}
		if(mStreamAppManager != null){
			mStreamAppManager.saveCurrentAppData();
			mStreamAppManager.dispose();
		}
		bHasAppList = true;
		sInstance = null;
		bStarted = false;
	}

	@Override
	public void onDestroy() {
		Logger.e("IAN", "StreamAppMainActivity onDestroy");
		// Only list mode clears the image memory cache.
		if(bHasAppList && imageLoader != null){
			imageLoader.clearMemoryCache();
		}
		onDestroy_StreamApp();
		StreamAppManager.currentAppId = null;
		if (null != mHandler) {
			// Drops pending work, such as the 200 ms runnable from downloadApplicationSucceed; the
			// handler is then nulled, which makes installedFresh return early.
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	public String getIconUrl(String appid) {
		// Returns null until the download service has been bound.
		if (null != mServiceOperator) {
			return mServiceOperator.getIconUrl(appid);
		}
		return null;
	}

	protected void initDaemonService() {
		// The daemon service runs only in stream-app mode.
		if (BaseInfo.isStreamApp(that)) {
			startService(new Intent(that, DaemonService.class));//启动保护服务
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences sp2 = PlatformUtil.getOrCreateBundle("pdr");
		String appid = sp2.getString("record_run_short_cut", "");
		if(!TextUtils.isEmpty(appid) && mStreamAppManager != null){
			StreamAppInfo info = mStreamAppManager.getAppInstalledByAppid(appid);
			if(info != null){
	            String imagePath = DataInterface.
	            		getIconImageUrl(appid, StreamAppHelper.getScreenWidth(that));
	            if(!TextUtils.isEmpty(imagePath) && imageLoader != null){
		            Bitmap iconBitmap = imageLoader.loadImageSync(imagePath);

		            String cName = this.getClass().getName();
		            // In the helper mode reported by BaseInfo, the shortcut opens
		            // StreamAppListFakeActivity instead of this class.
		            if(BaseInfo.isForQihooHelper(that)){
		            	cName = "io.dcloud.appstream.StreamAppListFakeActivity";
		            }
			        ShortCutUtil.createShortcutToDeskTop(that, appid, info.name, iconBitmap, cName, null, false);
					sp2.edit().remove("record_run_short_cut").commit();
					ShortCutUtil.runShortCutToast(that);
	            }
			}
		}
		// The clipboard is checked only in list mode and only when no shortcut request was
		// pending.
		if(TextUtils.isEmpty(appid) && bHasAppList) {
			checkClipBoard(true);
		}
	}

	/**
	 * Checked before showing the clipboard prompt and cleared when that dialog is dismissed.
	 */
	boolean bClipboardDialogShown = false;//剪贴板口令弹窗的显示状态

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkClipBoard(boolean showDialog) {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboardManager != null){
			ClipData clip = clipboardManager.getPrimaryClip();
			int count = clip!=null?clip.getItemCount():0;
			if(count>0){
				CharSequence content = clip.getItemAt(0).coerceToText(that);
				if(!TextUtils.isEmpty(content) && content.toString().startsWith("streamapp://") &&
						!bClipboardDialogShown){
					String appId = StreamAppHelper.parseAppIdFromCommand(content.toString());
					if(!TextUtils.isEmpty(appId)){
						// The clipboard is cleared as soon as an appid is found, even when no
						// dialog is shown, so the same command is offered only once.
						clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));//清除剪切板
						if(showDialog){
							final AlertDialog dialog = new AlertDialog.Builder(that).create();
							dialog.setTitle("提示");
							dialog.setCanceledOnTouchOutside(false);
							dialog.setMessage("检测到剪贴板里有流应用口令，是否打开？");
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									bClipboardDialogShown = false;
								}
							});
							final String appid = appId;
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which==DialogInterface.BUTTON_NEUTRAL){

									}else if(which==DialogInterface.BUTTON_NEGATIVE){

									}else if(which==DialogInterface.BUTTON_POSITIVE){
										// The start is deferred through MessageHandler rather than
										// run inside the click callback.
										MessageHandler.sendMessage(new MessageHandler.IMessages(){
											@Override
											public void execute(Object msg) {
												StreamAppManager.recordSpecialApp(StreamAppManager.streamAppCommandKey, appid);
												startApplicationUnStoreup(appid);
											}
										},null);
									}
									dialog.dismiss();
								}
							};
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if(keyCode ==	KeyEvent.KEYCODE_BACK){
										dialog.dismiss();
									}
									return false;
								}});
							dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"取消", listener);
							dialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", listener);
							dialog.show();
						}
					}
				}
			}
		}

	}


	/**
	 * Mirrors initAppId's precedence: non-empty "appid" extra, then the shortcut appid, then the
	 * data URI via StreamAppHelper. When all fail it returns whatever the last step produced,
	 * possibly null or empty.
	 */
	private String getAppIdFromIntent(Intent intent){
		String appid=null;
		if(intent!=null){
			if (intent.hasExtra("appid")) {
				appid = intent.getStringExtra("appid");
        		if(!TextUtils.isEmpty(appid)){
        			return appid;
        		}
            }
			if(intent.getBooleanExtra("from_short_cut_start", false) && intent.hasExtra("short_cut_appid")){
				appid = intent.getStringExtra("short_cut_appid");
        		if(!TextUtils.isEmpty(appid)){
        			return appid;
        		}
			}
			if(intent.getData()!=null){
		    	appid=StreamAppHelper.getAppIdFromIntent(intent);
		    	if(!TextUtils.isEmpty(appid)){
		    	}
			}
		}
		return appid;
	}

	//请求wap2apps的更新数据
	protected void requestWap2AppsUpdateData() {
		        //流应用模式且intent未指定appid时才启动
		        if(BaseInfo.isStreamApp(that) && TextUtils.isEmpty(getAppIdFromIntent(getIntent()))){
		        	//提交后台任务检查应用更新
					ThreadPool.self().addThreadTask(new UpdateCheckTask(that, mHandler));
				}
	}

    /**
     * Holds only the application context and a weak reference to the handler, so a pending check
     * does not keep the activity alive, and a reply arriving after the handler is gone is dropped.
     */
    static class UpdateCheckTask implements Runnable {
    	private Context appContext = null;
    	private WeakReference<Handler> handlerRef = null;

		public UpdateCheckTask(Context ctx, Handler handler) {
			appContext = ctx.getApplicationContext(); // 记录application context
			handlerRef = new WeakReference<Handler>(handler);
		}

		@Override
		public void run() {
			int nPxWidth  = appContext.getResources().getDisplayMetrics().widthPixels;
			int nPxHeight = appContext.getResources().getDisplayMetrics().heightPixels;
			String baseTpl = AppStreamUtils.getBaseTemplate();
			String basePlusVer = null;
			try {
				basePlusVer = appContext.getPackageManager().
						getPackageInfo(appContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Pair<String, String> data = collectAppManifests();
			if(data != null){
				if(!TextUtils.isEmpty(data.first) && !"[]".equals(data.first)){
					try {
						String request = "?apps=" + URLEncoder.encode(data.first, "utf-8") 
								+ "&plus_version=" + basePlusVer 
								+ "&width=" + nPxWidth + "&height=" + nPxHeight + "&tv=" + baseTpl + "&__am=r";
						requestUpdateList(request);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				//测试版本
				if(!TextUtils.isEmpty(data.second) && !"[]".equals(data.second)){
					try {
						String request = "?apps=" + URLEncoder.encode(data.second, "utf-8") 
								+ "&plus_version=" + basePlusVer 
								+ "&width=" + nPxWidth + "&height=" + nPxHeight + "&tv=" + baseTpl + "&__am=t";
						requestUpdateList(request);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Appends the query to the base service URL plus "check/update/list/v2"; an empty body or
		 * a failed parse sends nothing.
		 */
		private void requestUpdateList(String data){
			if (!TextUtils.isEmpty(data)) {
				byte[] result = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() +"check/update/list/v2" + data);
				if(result != null && result.length > 0){
					// The response bytes are decoded with the platform default charset.
					String resultData = new String(result);
					if(!TextUtils.isEmpty(resultData)){
						final UpdateCheckResponse resInfo = UpdateCheckResponse.parse(resultData);
						if (null != resInfo && null != handlerRef.get()) {
							Message m = Message.obtain();
							m.obj = resInfo;
							m.what = REQUEST_WAP2APPS_UPDATE_SUCCESS;
							handlerRef.get().sendMessage(m);
						}
					}
				}
			}
		}

		/**
		 * 收集已安装应用的manifest及sitemap版本信息，按正式版和测试版分成两组。
		 *
		 * @return
		 */
		private Pair<String, String> collectAppManifests(){
			//应用列表
			JSONArray list = null;
			JSONArray tlist = null;
			File file = new File(BaseInfo.sBaseFsAppsPath);
			if(file.exists()){
				list = new JSONArray();
				tlist = new JSONArray();
				String[] apps = file.list();
				JSONObject richInfo = null;
				InputStream is = null;
				File fmanifest = null;
				String appid = null;
				//判断是否是正式版
				boolean isGenuine = true;
				for(String app : apps){
					if ("cnc3ejE5".equals(app)) {
						continue;
					}
					byte[] bManiData = null;
					fmanifest = new File(BaseInfo.sBaseFsAppsPath
									+ File.separator + app + File.separator + "www"
									+ File.separator
									+ "manifest.json");
					richInfo = null;
					appid = null;
					isGenuine = true;
					if (fmanifest.exists()) {
						try {
							is = new UnicodeInputStream(new FileInputStream(fmanifest), Charset.defaultCharset().name());
							bManiData = IOUtil.getBytes(is);
							IOUtil.close(is);
							// handleEncryption returns null for a plain manifest, in which case
							// the raw bytes are decoded directly.
							String szManifest = BaseInfo.handleEncryption(appContext, bManiData);
							boolean encryption = szManifest!=null;
							if(!encryption){
								szManifest=new String(bManiData);
							}
							if(!TextUtils.isEmpty(szManifest)){
								JSONObject manifest = new JSONObject(szManifest);
								if(manifest != null){
									if(manifest.has("id")){
										appid = manifest.getString("id");
									}
									// Only wap2app manifests produce an entry here; other apps
									// appear only if they have a sitemap.
									if(BaseInfo.isWap2AppAppid(appid)){
										richInfo = new JSONObject();
										richInfo.put("appid", appid);
										if(manifest.has("version")){
											JSONObject versionJSON = manifest.getJSONObject("version");
											if(versionJSON.has("name")){
												richInfo.put("version", versionJSON.getString("name"));
											}
										}
										// lre is 1 when the manifest had to be decrypted, 0
										// otherwise.
										richInfo.put("lre", encryption?1:0);
										//是否是纯正版
										isGenuine = AppStreamUtil.isAppStreamGenuine(appid)||BaseInfo.isWap2AppAppid(appid);

										JSONObject plusObj = JSONUtil.getJSONObject(manifest, "plus");
										if(plusObj != null){
											JSONObject streamObj = JSONUtil.getJSONObject(plusObj, "stream");
											if(streamObj != null){
												isGenuine = streamObj.optBoolean("competent", isGenuine);
											}
										}
									}
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e){
							e.printStackTrace();
						} finally{
							IOUtil.close(is);
						}
					}
					// Migrating first lets a sitemap still at the old location be read from the
					// new path below.
					this.migrateSiteMapFile(app);
					//读取sitemap的版本
					File siteMapFile = new File(AppStreamUtils.getSiteMapFilePath(app));
					if (siteMapFile.exists()) {
						try {
							is = new UnicodeInputStream(new FileInputStream(siteMapFile), Charset.defaultCharset().name());
							byte[] sitemapData = IOUtil.getBytes(is);
							IOUtil.close(is);
							String sitemapJSON = new String(sitemapData);
							if (!TextUtils.isEmpty(sitemapJSON)) {
								JSONObject siteMap = new JSONObject(sitemapJSON);
								if (null != siteMap) {
									if (siteMap.has("version")) {
										// A directory with a sitemap but no wap2app manifest gets
										// an entry holding only "sv".
										if (richInfo == null) {
											richInfo = new JSONObject();
										}
										richInfo.put("sv", siteMap.optString("version"));// 添加sitemap的版本信息
									}
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							IOUtil.close(is);
						}
					}
					// isGenuine is reset to true for each directory, so sitemap-only entries land
					// in the release list.
					if(richInfo!=null){
						if(isGenuine){
							list.put(richInfo);
						}else{
							tlist.put(richInfo);
						}

					}
				}
				if(list.length()>0 || tlist.length()>0){
					return new Pair<String, String>(list.toString(), tlist.toString());
				}
			}
			return null;
		}

		/**
		 * 将旧路径下的sitemap文件迁移到新的sitemap目录
		 * @param appid
		 */
		private void migrateSiteMapFile(String appid) {
			try {
				if(!TextUtils.isEmpty(appid)) {
					File originSmFile = new File(AppStreamUtils.getOldSiteMapFilePath(appid));
					if (originSmFile.exists()) {
						File dbSmFileDir = new File(AppStreamUtils.getSiteMapFileDirectoryPath(appid));
						if (!dbSmFileDir.exists()) {
							dbSmFileDir.mkdirs();
						}

						File dbSmFile = new File(AppStreamUtils.getSiteMapFilePath(appid));
						if(!dbSmFile.exists()) {
							if(dbSmFile.createNewFile()) {
								originSmFile.renameTo(dbSmFile);
							}
						}else {
							originSmFile.renameTo(dbSmFile);
						}
					}
				}
			}catch(Exception e){

			}
		}
	}
	public void streamBaseNeedUpdate(String v, int s) {

	}

	/**
	 * Set by initImageLoaders and used by onResume and onDestroy; stays null until onCreate runs.
	 */
	ImageLoader imageLoader;
}
