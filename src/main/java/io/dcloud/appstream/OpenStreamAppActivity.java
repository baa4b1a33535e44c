/*
 * Works out which stream app a launch intent refers to, then either starts that app from the local
 * cache or shows its splash page and downloads it through a bound download service. On creation,
 * control runs from onCreate_StreamApp through loadSubentryAppId and initAppId into checkStreamApp
 * or initMainActivity, then into startAppAfterUpdateCheck or one of the startApplicationUnStoreup
 * overloads. A re-delivered intent goes through initAppId again with isOnCreate false. The static
 * sOpenInstance and the inherited bHasAppList, mServiceOperator and mStreamAppManager are shared
 * across these steps, and dialogs for test-build and release-build switching can pause the flow
 * until a button is pressed.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.service.DaemonService;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with StreamAppManager as the callback in initAppId. The callback methods at the
 * end of the class have empty bodies here.
 */
public class OpenStreamAppActivity extends StreamAppMainActivity implements StreamAppManager.StreamAppManagerCallback {

    /**
     * Uses the superclass's simple name, so log lines are tagged "StreamAppMainActivity" rather
     * than with this class's name.
     */
    public static final String TAG = StreamAppMainActivity.class.getSimpleName();
    /**
     * Set together with the inherited sInstance during creation. closeSplashPage uses it, and so
     * does the delete call in checkStreamApp's switch dialog.
     */
    private static StreamAppMainActivity sOpenInstance = null;
    public static boolean isMyListRuning = false;
    private ImageLoader imageLoader2;
    /**
     * These three scheme flags are reset in onCreate and onDestroy. showTestDialog's buttons read
     * them and clear them, and each set flag runs its matching handle or remove hook.
     */
    public boolean isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
    public boolean isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
    public boolean isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
    public ArrayList<String> mDwIconUrl = null;
    public AlertDialog mErrorAlert = null;
    private HashMap<String, Integer> mAppIdCounts = new HashMap<String, Integer>();
    public int mDiscoveryDataCurrentPage = -1;
    public int mDiscoveryDataLastPage = -1;
    private Handler mHandler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }

    };
    boolean mFlag = false;

    @Override
    protected void onCreate_Super(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate_StreamApp(Bundle savedInstanceState) {
        Log.i("Main_Tag", "onCreate_StreamApp");
        // Path and logger setup also run unconditionally a few lines below, and onGranted repeats
        // them. onDenied finishes the activity.
        PermissionUtil.usePermission(this, false, "STORAGE", new PermissionUtil.Request() {
            @Override
            public void onGranted(String tempName) {
                DeviceInfo.initPath(that);
                Logger.initLogger(OpenStreamAppActivity.this.that);
            }

            @Override
            public void onDenied(String tempName) {
                finish();
            }
        });
        StreamAppHelper.logTimestamp("OnCreate");
        AndroidResources.initAndroidResources(that);
        BaseInfo.parseControl(null, null);
        Log.i("version",BaseInfo.sBaseVersion);
        DeviceInfo.initPath(that);
        Logger.initLogger(that);
        // Both static references point at this activity from here on, so closeSplashPage and the
        // dialog callbacks act on the latest instance created.
        sOpenInstance = sInstance = this;
        Intent intent = that.getIntent();

        that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        InvokeExecutorHelper.QHPushHelper.invoke("create", new Class<?>[]{Context.class}, that);
        that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // loadSubentryAppId must run before initAppId. It writes the appid and shortcut extras into
        // the launch intent, and initAppId reads them from the same Intent object fetched above.
        initImageLoaders();
        loadSubentryAppId();
        initAppId(intent, true);
    }

    /**
     * Reads a one-shot hand-off file holding JSON with "appid" and an optional "shortCut" flag and
     * copies them into the launch intent. Any failure (missing file key, bad JSON, I/O) is
     * swallowed, and the intent keeps whatever extras were already written.
     */
    private void loadSubentryAppId() {
        try {
            // Starts from the manifest meta-data value. If the hand-off file exists, its "appid"
            // replaces this value. getString throws when the key is absent, and that is caught at
            // the bottom of the method.
            String appId = AndroidResources.getMetaValue("Subentry_appid");
            String appid_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
            File appid_file = new File(appid_path);
            boolean shortCutStart = false;
            if (appid_file.exists()) {
                FileInputStream in = new FileInputStream(appid_file);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                String json = new String(buffer, "UTF-8");
                in.close();
                JSONObject jsonObj = new JSONObject(json);
                appId = jsonObj.getString("appid");
                shortCutStart = jsonObj.optBoolean("shortCut", false);
                //如果用短链接启动
                if (!TextUtils.isEmpty(appId)) {
                    //删除文件，防止文件未删除
                    appid_file.delete();
                    that.getIntent().putExtra("appid", appId);
                    if (shortCutStart) {
                        that.getIntent().putExtra("from_short_cut_start", true);
                        that.getIntent().putExtra("short_cut_appid", appId);
                    }
                }
            }
            //从 Subentry 入口启动时按快捷方式启动处理
            if (!TextUtils.isEmpty(appId) && that.getComponentName()
                    .getClassName().equals(getPackageName() + ".Subentry")) {
                that.getIntent().putExtra("from_short_cut_start", true);
                that.getIntent().putExtra("short_cut_appid", appId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the app id by priority: short_cut_appid when from_short_cut_start is set, otherwise
     * the "appid" extra, otherwise the id parsed from the data URI. With isOnCreate it sets up the
     * manager, and without it (a re-delivered intent) it records a scheme id. It then routes as
     * follows: a normal id goes to checkStreamApp, a shortcut id goes straight to initMainActivity
     * without the test/release check, and no id goes to initMainActivity with null.
     */
    protected void initAppId(Intent intent, boolean isOnCreate) {
        boolean isFromShortCut = intent.getBooleanExtra("from_short_cut_start", false);
        String nAppid = intent.getStringExtra("appid");
        if (isFromShortCut) {
            nAppid = intent.getStringExtra("short_cut_appid");
            // Tags the intent with source value 2. initMainActivity treats only value 6 specially,
            // so a shortcut start is never moved to the back there.
            intent.putExtra("__start_from__", 2);
        }

        // The URI is parsed only when no extra supplied an id. This includes a shortcut flag whose
        // short_cut_appid is missing.
        if (nAppid == null) {
            if (intent.getData() != null) {
                nAppid = StreamAppHelper.parseStreamIntent(intent);
                // Only a re-delivered intent records its scheme id under schemeExtraKey. A first
                // creation does not.
                if (!isOnCreate) {
                    if (!TextUtils.isEmpty(nAppid)) {
                        StreamAppManager.recordSpecialApp(StreamAppManager.schemeExtraKey, nAppid);
                    }
                }
            }
        }

        if (isOnCreate) {
            // Reuses the existing manager singleton and points it at this activity, or creates one
            // rooted at STREAMAPP_KEY_ROOTPATH. Either way this activity is registered as its
            // callback.
            if (StreamAppManager.getInstance() == null) {
                mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
            } else {
                mStreamAppManager = StreamAppManager.getInstance();
                mStreamAppManager.setCurrentContext(this);
            }
            mStreamAppManager.registerStreamAppManagerCallBack(this);
        }

        //开始打开某个应用
        if (isOnCreate && !TextUtils.isEmpty(nAppid)) {
            // When a concrete id is known at creation, bHasAppList is cleared. initMainActivity
            // then builds a fresh download operator and shows the splash page, and closeSplashPage
            // later finishes this activity.
            bHasAppList = false;
        }
        if (!TextUtils.isEmpty(nAppid)) {
            sendStartupStatistics(that, nAppid);
        }

        if (!isFromShortCut && !TextUtils.isEmpty(nAppid)) {
            // Test mode comes from the "__am" extra and defaults to BaseInfo.checkTestOpenFile().
            // For example, "__am" true with a cached release build makes checkStreamApp show the
            // switch dialog.
            checkStreamApp(intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile()), nAppid, intent, true);
        } else if (isFromShortCut && !TextUtils.isEmpty(nAppid)) {
            // A shortcut to a known test build is marked "__am=t" in sAppIsTests before starting,
            // and no switch dialog is shown.
            if (BaseInfo.checkAppIsTest(nAppid)) {
                BaseInfo.sAppIsTests.put(nAppid, "__am=t");
            }
            initMainActivity(intent, nAppid, false);
        } else {//无参
            initMainActivity(intent, nAppid, false);
        }
    }

    /**
     * Both loader setups run before getInstance, so imageLoader and imageLoader2 end up as the
     * same singleton.
     */
    private void initImageLoaders() {
        ImageLoaderUtil.initImageLoader(that);
        ImageLoaderUtil.initImageLoaderL(that);
        imageLoader2 = imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so that a new instance starts with no scheme state left
        // pending from an earlier one.
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * 发送流应用启动统计数据
     */
    @Override
    void sendStartupStatistics(final Context context, final String nAppid) {
        // Sends a GET to collect/startup with s=0 plus base data: the app id, and the launch type
        // and source read from the activity's intent when the thread runs. Network errors are
        // printed and dropped, and the caller does not wait for the thread.
        new Thread() {
            public void run() {
                Intent intent = getIntent();
                String streamappFrom = DataInterface.getStreamappFrom(intent);
                String requesUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=0&" + DataInterface.getUrlBaseData(context, nAppid, BaseInfo.getLaunchType(intent), streamappFrom);
                try {
                    NetTool.httpGet(requesUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void initMainActivity(Intent intent, String nAppid, boolean bDownloaded) {
        // When the first-web flag is set, the app is opened at that URL through
        // startFirstWebappNoSplash instead of through the splash page.
        boolean isStartWithFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
        String sFirWebUrl = intent.getStringExtra("__first_web_url__");
        if (!PdrUtil.isEmpty(nAppid)) {
            //点亮流应用
            pointStreamApp(nAppid);
            if (StreamAppHelper.ensureAppCached(nAppid)) {
                // A "rules_msg" extra overrides the normal start. Only the rules web app is
                // launched, whatever StartRulesUrlWebapp returns, and the activity is not finished
                // here.
                if (getIntent().hasExtra("rules_msg")) {
                    StartRulesUrlWebapp(nAppid);
                    return;
                }

                boolean keepActivity = startAppAfterUpdateCheck(nAppid, isStartWithFirstWeb, sFirWebUrl);
                StreamAppHelper.logTimestamp("no applist StartApp By ID:" + nAppid);

                // keepActivity is true only when startAppAfterUpdateCheck created a new operator
                // to fetch a pending update. For example, keepActivity true with "__start_from__"
                // 6 moves the task to the back with no animation, and keepActivity false finishes
                // this activity.
                if (!keepActivity) {
                    finish();
                } else if (6 == intent.getIntExtra("__start_from__", -1)) {
                    moveTaskToBack(false);
                    overridePendingTransition(0, 0);
                }
                return;
            } else {//应用未缓存
                InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", nAppid);
                // With an app list, an existing operator is reused. A new one is built and bound
                // only when none exists yet.
                if (bHasAppList) {
                    //初始化下载器
                    if (mServiceOperator == null) {
                        mServiceOperator = new DownloadServiceOperator();
                        if (nAppid != null) {
                            StreamAppManager.currentAppId = nAppid;
                            mServiceOperator.singleAppId = nAppid;
                            mServiceOperator.needsRemoval = bDownloaded;
                        }
                        Intent serv = new Intent(); // 启动服务
                        serv.setClass(that, DCloudAdapterUtil.getDownloadServiceClass());
                        startService(serv);
                        bindService(serv, mServiceOperator, 0);

                        mServiceOperator.attachActivity(this);
                    }
                    startApplicationUnStoreup(nAppid);
                    return;
                }
            }
        }

        if (!bHasAppList) {
            // a new launch replaces the operator; the old one's binding and receiver go with it
            if (mServiceOperator != null) {
                mServiceOperator.unregister();
            }
            mServiceOperator = new DownloadServiceOperator();
            // needsRemoval mirrors bDownloaded. Within this class it is true only when
            // checkStreamApp's confirm button has just deleted the local copy.
            if (nAppid != null) {
                StreamAppManager.currentAppId = nAppid;
                mServiceOperator.singleAppId = nAppid;
                mServiceOperator.needsRemoval = bDownloaded;
            }
            Intent serv = new Intent(); // 启动服务
            serv.setClass(that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(serv);
            bindService(serv, mServiceOperator, 0);

            mServiceOperator.attachActivity(this);

        } else if (mServiceOperator == null) {
            mServiceOperator = new DownloadServiceOperator();
            Intent serv = new Intent(); // 启动服务
            serv.setClass(that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(serv);
            bindService(serv, mServiceOperator, 0);

            mServiceOperator.attachActivity(this);
        }

        if (!bHasAppList) {
            // Unlike the cached branch above, the rules app ends the method here only when
            // StartRulesUrlWebapp returns true. Otherwise the flow falls through to the first web
            // page or the splash page.
            if (getIntent().hasExtra("rules_msg") && StartRulesUrlWebapp(nAppid)) {
                return;
            }
            if (isStartWithFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppid, sFirWebUrl);
            } else {
                showSplashPage(nAppid);
            }
        }


    }

    @Override
    public void pointStreamApp(String nAppid) {
        int nStreamAppStartTimes = 1;//流应用启动的总次数
        if (BaseInfo.useStreamAppStatistic(that)) {
            if (!PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                // The shared STREAM_APP_POINT timer is created with 7 slots only when absent.
                // tryDownloadApp creates it the same way.
                PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
            if (!PointTime.hasStreamAppStatus(that, nAppid, "download_completed")) {//首次启动
                String type = "stream_app_cache_pages";
                if (!PointTime.hasPointTime(type)) {
                    PointTime.createPointTime(type, 3);
                }
                PointTime.getPointTime(type).point(0, System.currentTimeMillis());

                type = "stream_app_start_times_activate";
                if (!PointTime.hasPointTime(type)) {
                    PointTime.createPointTime(type, 1);
                }
                PointTime.getPointTime(type).point(0, System.currentTimeMillis());

                type = "stream_app_completed";
                if (!PointTime.hasPointTime(type)) {
                    PointTime.createPointTime(type, 3);
                }
                PointTime.getPointTime(type).point(0, System.currentTimeMillis());

                //应用启动次数保存在本地
                String nStartTimesstr = PointTime.getData(that, nAppid, "stream_app_start_times");
                if (!TextUtils.isEmpty(nStartTimesstr)) {
                    try {
                        nStreamAppStartTimes = Integer.parseInt(nStartTimesstr) + 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                PointTime.saveData(that, nAppid, "stream_app_start_times", (nStreamAppStartTimes) + "");
            } else {
                String nStartTimesstr = PointTime.getData(that, nAppid, "stream_app_start_times");
                if (!TextUtils.isEmpty(nStartTimesstr)) {
                    try {
                        nStreamAppStartTimes = Integer.parseInt(nStartTimesstr) + 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    PointTime.saveData(that, nAppid, "stream_app_start_times", (nStreamAppStartTimes) + "");
                }
            }
        }
    }

    /**
     * Starts a cached app after checking the "pdr" bundle for a pending update. With no update
     * pending, or with the update package ready, the app starts and runtimes goes up. With the
     * package not ready, the app is downloaded through an operator. Returns true only when this
     * call had to create that operator.
     */
    private boolean startAppAfterUpdateCheck(String nAppid, boolean isStartWithFirstWeb, String sFirWebUrl) {
        boolean keepActivity = false;
        StreamAppInfo app = mStreamAppManager.getAppAllByAppid(nAppid);
        SharedPreferences spf = PlatformUtil.getOrCreateBundle("pdr");
        // Any non-empty value under the _smart_update_need_update key counts as a pending update.
        if (!TextUtils.isEmpty(spf.getString(nAppid + "_smart_update_need_update", null))) {
            // 存在需要更新状态标记
            boolean flag = spf.getBoolean(nAppid + "_smart_update_packge_success", false);
            if (flag) {
                Logger.i("update", "存在需要更新状态标记 更新包下载完成");
                AppStreamUpdateManager.implementUpdate(nAppid);
                // Both keys are removed after implementUpdate, so the next launch takes the
                // no-update branch.
                PlatformUtil.removeBundleData("pdr", nAppid + "_smart_update_need_update");
                PlatformUtil.removeBundleData("pdr", nAppid + "_smart_update_packge_success");
                if (isStartWithFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppid, sFirWebUrl);
                } else {
                    mStreamAppManager.startStreamApp(nAppid, false);
                }
                if (app != null) {
                    app.runtimes += 1;
                }
            } else {
                Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
                // Stays true unless an operator already exists and checkAppStatus returns 1. In
                // that case the app starts directly without the splash page.
                boolean isShowSplash = true;
                if (mServiceOperator == null) {
                    mServiceOperator = new DownloadServiceOperator();
                    if (nAppid != null) {
                        StreamAppManager.currentAppId = nAppid;
                        mServiceOperator.singleAppId = nAppid;
                        mServiceOperator.needsRemoval = true;
                    }
                    Intent serv = new Intent(); // 启动服务
                    serv.setClass(that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(serv);
                    bindService(serv, mServiceOperator, 0);
                    mServiceOperator.attachActivity(this);
                    // Tells initMainActivity not to finish, so the bound operator keeps an
                    // activity attached.
                    keepActivity = true;
                } else {
                    if (AppStreamUtils.checkAppStatus(nAppid) != 1) {
                        Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
                        mServiceOperator.removeTask(nAppid);
                        if (app != null) {
                            // Within this class, installState 2 goes with starting a download and
                            // 3 with a cached start.
                            app.installState = 2;
                        }
                        // The order is: drop the queued task, rename and remove the installed
                        // copy, then queue a fresh download.
                        AppStreamUtils.removeInstalledApplication(mStreamAppManager.renameInstalledApplication(nAppid));
                        mServiceOperator.downloadApp(nAppid);
                    } else {
                        isShowSplash = false;
                    }
                }
                if (isStartWithFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppid, sFirWebUrl);
                }else {
                    if (isShowSplash) {
                        showSplashPage(nAppid);
                    } else {
                        mStreamAppManager.startStreamApp(nAppid, false);
                    }
                }
            }
        } else {
            if (isStartWithFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppid, sFirWebUrl);
            } else {
                mStreamAppManager.startStreamApp(nAppid, false);
            }
            if (app != null) {
                app.runtimes += 1;
            }
        }
        return keepActivity;
    }

    @Override
    public void removeDownloadAppTaskByID(String nAppid) {
        if (mServiceOperator != null) {
            mServiceOperator.removeTask(nAppid);
        }
    }

    @Override
    public boolean checkStreamApp(final boolean testMode, final String nAppid, final Intent intent, final boolean needDownload) {
        final boolean ensure = StreamAppHelper.ensureAppCached(nAppid);
        if (ensure) {
            final StreamAppInfo app = mStreamAppManager.getAppAllByAppid(nAppid);
            String name = "";
            if (app != null) {
                name = app.name;
            }
            final boolean isTestRun = BaseInfo.checkAppIsTest(nAppid);
            // Acts as an exclusive-or: the dialog appears only when exactly one of the cached test
            // state and the requested testMode is true.
            if ((isTestRun && !testMode) || (!isTestRun && testMode)) {//启动测试版切换到正式版或者启动正式版切换到测试版
                // Clears the "test_runing" marker first. Both buttons then store "popped", so the
                // first-run warning below is not triggered again.
                PlatformUtil.removeBundleData("pdr", "test_runing" + nAppid);
                AlertDialog.Builder tBuilder = DialogUtil.initDialogTheme(that);
                final String name2 = name;
                tBuilder.setMessage(isTestRun ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //删除本地已有的
                                AppStreamUtils.deleteAppStream(sOpenInstance, sOpenInstance.that, mStreamAppManager, nAppid, name2, true);
                                BaseInfo.sAppIsTests.remove(nAppid);
                                PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                                if (testMode) {
                                    BaseInfo.createAppTestFile(nAppid);
                                    BaseInfo.sAppIsTests.put(nAppid, "__am=t");
                                }
                                // When called from startApplicationUnStoreup(String, boolean),
                                // intent is null, so both buttons continue through
                                // startApplicationUnStoreup(nAppid, null).
                                if (needDownload && intent != null) {
                                    initMainActivity(intent, nAppid, true);
                                } else {
                                    startApplicationUnStoreup(nAppid, intent);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                                if (isTestRun) {
                                    BaseInfo.createAppTestFile(nAppid);
                                    BaseInfo.sAppIsTests.put(nAppid, "__am=t");
                                }
                                if (needDownload && intent != null) {
                                    initMainActivity(intent, nAppid, false);
                                } else {
                                    startApplicationUnStoreup(nAppid, intent);
                                }
                            }
                        });
                AlertDialog dialog = tBuilder.create();
                // Outside touches do not dismiss the dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return false;
            }

        }
        // Test mode marks the app as a test build (test file plus "__am=t") whether or not it is
        // cached.
        if (testMode) {//点亮 测试有关
            BaseInfo.createAppTestFile(nAppid);
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
            // The unreviewed-build warning appears only when no "test_runing" value is stored and
            // the app is not cached. For example, a stored "popped" or "__am=t" skips it.
            if (TextUtils.isEmpty(PlatformUtil.getBundleData("pdr", "test_runing" + nAppid)) && !ensure) {//只在第一次运行测试版时提示未经审核
                showTestDialog(nAppid, intent, needDownload);
                return false;
            }
        }
        // With needDownload false this only reports true, and the caller starts the app itself.
        if (needDownload && intent != null) {
            initMainActivity(intent, nAppid, false);
        }
        return true;
    }
    
    @Override
    public void showTestDialog(final String nAppid, final Intent intent, final boolean isOnCreate) {
        final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
        dialog.setCanceledOnTouchOutside(false);
        final CheckBox checkBox = new CheckBox(that);
        checkBox.setText("信任此应用，不再提示");
        checkBox.setTextColor(Color.RED);
        dialog.setMessage("当前应用为开发者测试版本，未经审核，可能存在安全隐患");
        dialog.setView(checkBox, StreamAppHelper.dpToPx(that, 20), 0, 0, 0);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
                // Only the negative and positive buttons are set, so the neutral check never
                // matches a button press.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.cancel();
                    dialog.dismiss();
                    StreamAppManager.removeAllRecordSpecialApp();
                    if (OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                        OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                        OpenStreamAppActivity.this.removeFirstStartFromSchemeUnInitedCommonData();
                    }
                    if (OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                        OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                        OpenStreamAppActivity.this.removeNotFirstStartFromSchemeUnInitedCommonData(nAppid);
                    }
                    OpenStreamAppActivity.this.isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                    if (intent != null) {
                        finish();
                    }
                } else if (which != DialogInterface.BUTTON_NEUTRAL) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                            OpenStreamAppActivity.this.handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(nAppid);
                            OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                        }
                        if (OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                            OpenStreamAppActivity.this.isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                            OpenStreamAppActivity.this.handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(nAppid);
                        }
                        if (OpenStreamAppActivity.this.isCommonDataIsInitStreamBaseNotStartStartAppFromScheme) {
                            OpenStreamAppActivity.this.handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(nAppid);
                            OpenStreamAppActivity.this.isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                        }
                        // "popped" is written first and then overwritten with "__am=t" if the box
                        // is ticked. Either value is non-empty, so checkStreamApp will not show
                        // this warning again.
                        PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                        if (checkBox.isChecked()) {
                            PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "__am=t");
                        }
                        if (isOnCreate && intent != null) {
                            initMainActivity(intent, nAppid, false);
                        } else {
                            startApplicationUnStoreup(nAppid, intent);
                        }
                        dialog.dismiss();
                    }
                }
            }
        };
        // The same listener serves both buttons, which carry the platform's standard cancel and OK
        // labels.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), click);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), click);
        dialog.show();
    }

    /**
     * This and the next four hooks have empty bodies in this class. showTestDialog calls them only
     * when the matching scheme flag is set.
     */
    public void handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(String nAppid) {
    }

    public void handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(String nAppid) {
    }

    public void removeFirstStartFromSchemeUnInitedCommonData() {
    }

    public void handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(String nAppid) {
    }

    public void removeNotFirstStartFromSchemeUnInitedCommonData(String nAppid) {
    }

    @Override
    public void startApplicationUnStoreup(String nAppid, boolean isOnCreate) {
        if (checkStreamApp(isOnCreate, nAppid, null, true)) {
            startApplicationUnStoreup(nAppid);
        }
    }

    @Override
    public void startApplicationUnStoreup(String nAppid) {
        sendStartupStatistics(that, nAppid);
        if (BaseInfo.checkAppIsTest(nAppid)) {//点亮 某个应用为测试版本
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
        }
        boolean ensure = StreamAppHelper.ensureAppCached(nAppid);
        StreamAppManager.currentAppId = nAppid;
        StreamAppInfo mApp = mStreamAppManager.getAppAllByAppid(nAppid);
        if (ensure && mApp == null) {//扫描本地应用目录
            String path = DeviceInfo.sBaseFsRootPath + "apps/";
            mStreamAppManager.checkSDStreamapps(path);
            mStreamAppManager.startStreamApp(nAppid, false);
        } else if (mApp == null) {
            showSplashPage(nAppid);
            if (mServiceOperator != null) {
                mServiceOperator.downloadApp(nAppid);
            }
        } else {
            mApp.installData = System.currentTimeMillis();
            pointStreamApp(nAppid);
            if (!ensure) {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);

                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
                showSplashPage(nAppid);
                mApp.installState = 2;
                mServiceOperator.downloadApp(nAppid);
            } else {
                mApp.installState = 3;
                startAppAfterUpdateCheck(nAppid, false, null);
            }
        }
    }

    @Override
    public void startApplicationUnStoreup(String nAppid, Intent intent) {
        if (BaseInfo.checkAppIsTest(nAppid)) {//点亮 某个应用为测试版本
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
        }
        boolean isStartWithFirstWeb = false;
        String sFirWebUrl = null;
        if (intent != null) {
            isStartWithFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
            sFirWebUrl = intent.getStringExtra("__first_web_url__");
        }
        StreamAppManager.currentAppId = nAppid;
        boolean ensure = StreamAppHelper.ensureAppCached(nAppid);
        StreamAppInfo mApp = mStreamAppManager.getAppAllByAppid(nAppid);
        if (mApp == null) {
            if (isStartWithFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppid, sFirWebUrl);
            } else {
                showSplashPage(nAppid);
            }
            mServiceOperator.downloadApp(nAppid);
        } else {
            mApp.installData = System.currentTimeMillis();
            pointStreamApp(nAppid);
            if (mApp.installState != 3 || !ensure) {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
                if (isStartWithFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppid, sFirWebUrl);
                } else {
                    showSplashPage(nAppid);
                }
                mApp.installState = 2;
                mServiceOperator.downloadApp(nAppid);
            } else {
                startAppAfterUpdateCheck(nAppid, isStartWithFirstWeb, sFirWebUrl);
            }
        }
    }

    @Override
    protected void onNewIntent_Super(Intent data) {
    }

    @Override
    protected void onNewIntent_StreamApp(Intent data) {
        StreamAppHelper.logTimestamp("onNewIntent-- ");
        // setIntent runs before initAppId, so later getIntent() reads such as rules_msg, the
        // launch source and the statistics thread see the new intent.
        setIntent(data);
        initAppId(data, false);
    }

    @Override
    public void onNewIntentImpl(Intent data) {
        super.onNewIntentImpl(data);
    }

    public void applist_fresh() {
    }

    public void requestDiscoveryDataFail() {
    }

    @Override
    public void installedFresh(JSONArray installArray) {
    }

    private void showSplashPage(String nAppid) {
        // Passes whether an app list exists so the manager's splash page can take that into
        // account.
        final boolean hasList = bHasAppList;
        mStreamAppManager.startStreamappSplash(nAppid, null, null, hasList);
        StreamAppHelper.logTimestamp("showSplashPage By Appid" + nAppid);
    }

    /**
     * Finishes the latest instance only when it was opened for a single app with no app list. An
     * instance with a list stays open.
     */
    public static void closeSplashPage(final boolean error) {
        if (sOpenInstance != null) {
            if (!sOpenInstance.bHasAppList) {
                sOpenInstance.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is consumed: it goes to onBackPressed and returns true. Other keys go to the superclass
     * handler. onKeyDown_Super reaches the superclass without passing through here.
     */
    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The flags are reset and the operator unregistered before super.onDestroy. Any exception
        // from unregister is ignored, so super.onDestroy still runs.
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        try {
            if (mServiceOperator != null) {
                mServiceOperator.unregister();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onDestroy_Super() {
        super.onDestroy();
    }

    /**
     * Dismisses any error alert, records a retry point, refreshes or creates the STREAM_APP_POINT
     * timer, and queues the download again. It expects an earlier launch step to have created
     * mServiceOperator.
     */
    public void tryDownloadApp(String nAppid) {
        if (mErrorAlert != null) {
            mErrorAlert.dismiss();
            mErrorAlert = null;
        }

        if (BaseInfo.useStreamAppStatistic(that)) {
            String type = TestUtil.START_STREAM_APP_RETRY;
            if (PointTime.hasPointTime(type)) {
                PointTime.getPointTime(type).point(0);
            } else {
                PointTime.createPointTime(type, 1);
                PointTime.getPointTime(type).point(0);
            }

            if (PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            } else {
                PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
        }
        mServiceOperator.downloadApp(nAppid);
    }

    @Override
    protected void initDaemonService() {
        if (BaseInfo.isStreamApp(that)) {
            Intent serv = new Intent(); // 启动服务
            serv.setClass(that, DaemonService.class);
            startService(serv);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showDiscoveryRequestWaiting() {
    }

    /**
     * Checks, in order, the "appid" extra, short_cut_appid when the shortcut flag is set, and then
     * the data URI. A plain appid wins here, unlike in initAppId. For example, appid "A" with a
     * flagged short_cut_appid "B" returns "A" here, while initAppId uses "B". Returns null for a
     * null intent or when nothing is found.
     */
    public String getAppId4IntentF(Intent intent) {
        if (intent != null) {
            String nAppid = null;
            if (intent.hasExtra("appid")) {
                nAppid = intent.getStringExtra("appid");
            }
            if (!TextUtils.isEmpty(nAppid)) {
                return nAppid;
            }
            boolean isFromShortCut = intent.hasExtra("from_short_cut_start") && intent.getBooleanExtra("from_short_cut_start", false);
            if (isFromShortCut) {
                if (intent.hasExtra("short_cut_appid")) {
                    nAppid = intent.getStringExtra("short_cut_appid");
                }
                if (!TextUtils.isEmpty(nAppid)) {
                    return nAppid;
                }
            }
            if (intent.getData() != null) {
                nAppid = StreamAppHelper.getAppIdFromIntent(intent);
            }
            if (!TextUtils.isEmpty(nAppid)) {
                return nAppid;
            }
        }
        return null;
    }

    /**
     * This and the two callbacks below have empty bodies in this class.
     */
    @Override
    public void onInstalledAppStart(StreamAppInfo app) {

    }

    @Override
    public void onNotInstalledAppStart(String nAppid) {

    }

    @Override
    public void onAppInstalled(StreamAppInfo app) {

    }
}
