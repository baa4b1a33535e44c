/*
 * Binds the host screen to the IDownloadService download service and acts on the results it
 * broadcasts. attachActivity registers one receiver and keeps the activity. onServiceConnected
 * stores the service stub, may start the single app's download, and then runs the one deferred
 * task. downloadApp saves itself as that task while no service is bound. Otherwise it queues a wgt
 * file, opens cached pages or an already cached app, or schedules a full app task. The receiver
 * sends each flag to a handler. Failures of the current app within 5 seconds of its recorded start
 * time in startTimes are retried through retryDownload; later failures are reported to the
 * activity.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DownloadServiceOperator implements ServiceConnection {
    private static final String TAG = DownloadServiceOperator.class.getSimpleName();
    private StreamAppMainActivity activity;
    private BroadcastReceiver receiver;
    /**
     * 下载服务
     */
    private IDownloadService downloadService = null;

    private int pendingFlags = 0;

    /**
     * 自动更新服务
     */
    private StreamApp_Updataer updater = new StreamApp_Updataer();
    /**
     * Read when the service connects without an app list: needsRemoval makes it drop the running
     * task and the installed copy of singleAppId first, and is then cleared.
     */
    public String singleAppId = null;
    public boolean needsRemoval = false;

    /**
     * 连接状态标记
     * volatile 使得多个线程互相可见
     */
    public volatile boolean connected = false;
    /** 服务连接后需要执行的任务 */
    private Runnable pendingTask = null;

    private String pendingAppIdA = null;
    private String pendingAppIdB = null;


    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.e("IAN","StreamApp_ServiceOperator onServiceDisconnected    "+this.toString());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.e("IAN","StreamApp_ServiceOperator onServiceConnected   "+this.toString());
        Logger.d("downloadmanager", "ServiceOperator onServiceConnected msSingleAppID="+singleAppId);
        downloadService = IDownloadService.Stub.asInterface(service);
        // Only when the activity shows a single app and no app list does connecting start that
        // app's download.
        if (!activity.bHasAppList) {
            if (needsRemoval) {
                removeTask(singleAppId);
                AppStreamUtils.removeInstalledApplication(activity.mStreamAppManager.renameInstalledApplication(singleAppId));
                needsRemoval = false;
            }
            downloadApp(singleAppId);
        }
        /** 后台任务未执行，则执行后台任务 */
        if (pendingTask != null) {
            // By now downloadService is set, so a deferred downloadApp call runs to completion
            // instead of deferring itself again.
            pendingTask.run();
            pendingTask = null;
        }
    }

    public IDownloadService getDownloadService() {
        return downloadService;
    }

    public void unregister() {
        Logger.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
        // Undoes attachActivity's registration and the binding that uses this object as its
        // connection.
        activity.that.unregisterReceiver(receiver);
        activity.that.unbindService(this);
    }

    public void attachActivity(StreamAppMainActivity mainActivity) {
        // The null check makes setup happen once per instance; a later call with another activity
        // neither registers again nor replaces the stored activity.
        if (receiver == null) {
            activity = mainActivity;
            IntentFilter filter = new IntentFilter(mainActivity.that.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
            final String finishAction = mainActivity.getPackageName() + ".WebAppActivityFinish";
            filter.addAction(finishAction);
            filter.addAction("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String flag = null, appid = null;
                    String action = intent.getAction();
                    // The finish broadcast closes the activity only in single-app mode and only if
                    // it is not already finishing.
                    if (finishAction.equals(action)) {
                        if (activity != null && !activity.bHasAppList && !activity.isFinishing())
                        {
                            activity.finish();
                        }
                    } else if ("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK".equals(action)) {
                        appid = intent.getStringExtra("appid");
                        if (!TextUtils.isEmpty(appid)) {
                            // A missing type reads as 0, so it ends the download through
                            // finishDownload; type 1 retries as a user click, which restarts the 5
                            // second window; other types are ignored.
                            int type = intent.getIntExtra("type", 0);
                            if (1 == type) {
                                retryDownload(appid, true);
                            } else if (type == 0) {
                                finishDownload(appid);//下载失败，上报出错率
                            }
                        }
                    } else {
                        flag = intent.getStringExtra("flag");
                        if (flag == null) return; // app-state broadcasts of resources and index.zip carry no flag
                        // A missing status reads as 2, and the handlers treat only 1 as success,
                        // so a broadcast without status counts as a failure.
                        int state = intent.getIntExtra("status", 2);
                        StreamAppHelper.logTimestamp("OnReceive Flag :" + flag + ";status=" + state);
                        Logger.e("IAN","mMyBroadcastReceiver Flag " + flag+";status="+state);
                        // The three main-page flags share one handler; the rest go to the handler
                        // matching their flag.
                        if (flag.compareTo("wap2app_index") == 0 || flag.compareTo("appstream") == 0 || flag.compareTo("StreamAppWgt") == 0) {
                            handleMainPageResult(intent);
                        } else {
                            if (flag.compareTo("BaseUpdata") == 0) {
                                handleBaseUpdataResult(intent);
                            } else if (flag.compareTo("appList") == 0) {
                                handleAppListResult(intent);

                            } else if (flag.compareTo("appstreamjson") == 0) {
                                handleStreamJsonResult(intent);

                            } else if (flag.compareTo("icon") == 0) {
                                handleIconResult(intent);

                            } else if (flag.compareTo("StreamDownloadWap2appIndex") == 0) {
                                String nAppid = intent.getStringExtra("appid");
                                downloadApp(nAppid);
                            }  else if (flag.compareTo("StreamAppUpdata") == 0) {
                                handleAppDownloadResult(intent);
                            }
                        }
                    }
                }
            };
            // only this app (DownloadService in any of its processes, the host's screens) may send these
            activity.that.registerReceiver(receiver, filter, mainActivity.getPackageName() + ".permission.STREAM_APP_BROADCAST", null);
        }
    }

    /**
     * 删除正在进行的任务
     *
     * @param id
     */
    public void removeTask(String id) {
        // Reads the field once into a local so the null check and the call use the same reference;
        // a RemoteException is only printed.
        IDownloadService service = downloadService;
        try {
            if (service != null) {
                service.removeAppTask(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the launch intent asks to start the first web page, carries direct_page, the
     * id is a wap2app id, and its site map file is missing; downloadApp then does nothing.
     */
    private boolean shouldSkipDownload(String nAppid) {
        Intent intent = activity.getIntent();
        boolean bStartFirstWeb = intent.getBooleanExtra("__start_first_web__", false);

        boolean hasDirectPage = intent.hasExtra("direct_page") && BaseInfo.isWap2AppAppid(nAppid);
        if (bStartFirstWeb && hasDirectPage) {
            String siteMapPath = AppStreamUtils.getSiteMapFilePath(nAppid);
            File file = new File(siteMapPath);
            if (!file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param nAppid
     */
    public void downloadApp(final String nAppid) {
        // One Runnable slot: a second call before the service connects replaces the first deferred
        // one.
        if (downloadService == null) {
            pendingTask = new Runnable() { public void run() { downloadApp(nAppid); } };
            return;
        }
        if (shouldSkipDownload(nAppid)) {
            return;
        }
        // Status 2 is set before any branch; finishDownload sets it back to 0.
        AppStatus.setAppStatus(nAppid, 2);
        StreamAppHelper.logTimestamp("Down load App: " + nAppid);
        boolean bNeedDownload = true;
        // With an app list and known info, download mode 1 on a non-wap2app id queues only the wgt
        // file; any other mode falls through to scheduleAppTask. With no info, a cached app either
        // fetches its pages or starts directly, and both paths return; an uncached one is
        // scheduled below.
        if (activity.bHasAppList) {
            StreamAppInfo appInfo = activity.mStreamAppManager.getAppInfoByAppid(nAppid);
            if (appInfo != null) {
                int needDownload = NetworkUtils.getDownloadMode(activity, appInfo.size);
                if (needDownload == 1 && !BaseInfo.isWap2AppAppid(nAppid)) {
                    addWgtTask(nAppid);
                    bNeedDownload = false;
                }
            } else {
                if (StreamAppHelper.ensureAppCached(nAppid)) {
                    if (AppStreamEvents.getInstance().shouldDownloadPages(nAppid)) {
                        try {
                            downloadService.downloadPages(nAppid);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    activity.mStreamAppManager.startStreamAppByID(nAppid, false, false);
                    StreamAppHelper.logTimestamp("no applist StartApp By ID:" + nAppid);
                    return;
                }
            }
        }
        try {
            if (bNeedDownload) {

                if (downloadService != null) {
                    Logger.d("download_manager", "start stream.json " + nAppid);
                    if (BaseInfo.useStreamAppStatistic(activity)) {
                        TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                        if (pointTime != null) {
                            pointTime.point(0);
                        }
                    }
                    // Only the first attempt's time is stored, so the 5 second retry window in the
                    // handlers counts from it; only retryDownload with clicked set overwrites it.
                    if (!startTimes.containsKey(nAppid)) {
                        startTimes.put(nAppid, System.currentTimeMillis());
                    }

                    Logger.d("startDownloadAppTaskByID " + nAppid);
                    Intent intent = activity.getIntent();

                    String from = DataInterface.getStreamappFrom(intent);
                    // For wap2app ids the timing point is deleted and started again for this
                    // attempt.
                    if (BaseInfo.isWap2AppAppid(nAppid)) {
                        TestUtil.PointTimeExt.del(nAppid);
                        TestUtil.PointTimeExt.point(nAppid);
                    }
                    // The task carries the launch type and source read from the activity's intent.
                    downloadService.scheduleAppTask(nAppid, BaseInfo.getLaunchType(intent), from);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param nAppid
     */
    public void addWgtTask(String nAppid) {
        // The task is tagged "StreamAppUpdata", the flag the receiver sends to
        // handleAppDownloadResult; a RemoteException is reported right away as a failed download
        // with the app's name.
        String url = null;
        try {
            Intent intent = activity.that.getIntent();
            String from = DataInterface.getStreamappFrom(intent);
            url = DataInterface.getWGTUrl(activity.that, nAppid, BaseInfo.getLaunchType(intent), from);
            downloadService.addWgtFileTask(nAppid, url, 0, "StreamAppUpdata");
        } catch (RemoteException e) {
            activity.downloadApplicationFailed(activity.mStreamAppManager.getAppNameByAppid(nAppid), nAppid);
        }
    }

    /**
     * Maps app id to the epoch milliseconds of its first download attempt. Entries are removed
     * when the stream json succeeds, in finishDownload, and when a main-page result does not
     * belong to the current app.
     */
    public Map<String, Long> startTimes = new HashMap<String, Long>();


    /**
     * Success does nothing; only a failure is logged.
     */
    private void handleIconResult(Intent intent) {
        int state = intent.getIntExtra("status", 2);
        if (state == 1) {
        } else {
            Logger.d("StreamApp", "ICONDownLoad Failed");
        }
    }

    /**
     * @param intent
     */
    private void handleAppDownloadResult(Intent intent) {
        int state = intent.getIntExtra("status", 2);
        int nTaskType = intent.getIntExtra("type", -1);
        String nAppid = intent.getStringExtra("appid");
        if (state == 1) {
            StreamAppHelper.logTimestamp("Start App BY id:" + nAppid);
            activity.downloadApplicationSucceed(nAppid);
        } else {
            String mUrl = intent.getStringExtra("url");
            Logger.d("StreamApp", "Failed File URL" + mUrl);
            // A failure is reported only for the app that is current and only for task type 1; any
            // other failure is logged and dropped.
            if (StreamAppManager.currentAppId != null && StreamAppManager.currentAppId.compareTo(nAppid) == 0) {
                if (1 == nTaskType) {
                    Logger.d("StreamApp", "ProcessWgtTask Failed File URL" + intent.getStringExtra("url"));
                    StreamAppInfo appinfo = StreamAppManager.getInstance().getAppInfoByAppid(nAppid);
                    if (appinfo != null) {
                        activity.downloadApplicationFailed(appinfo.name, nAppid);
                    } else {
                        activity.downloadApplicationFailed(null, nAppid);
                    }
                }
            }
        }
    }

    /**
     * @param intent
     */
    private void handleMainPageResult(Intent intent) {
        int state = intent.getIntExtra("status", 2);
        int nTaskType = intent.getIntExtra("type", -1);
        String nAppid = intent.getStringExtra("appid");
        // A status of 1 with another type falls to the else branch, fails the same type test
        // there, and only clears startTimes.
        if (state == 1 && (nTaskType == 8 ||
                nTaskType == 4 ||
                nTaskType == 5)) {
            StreamAppHelper.logTimestamp("Start App BY id:" + nAppid);
            InvokeExecutorHelper.QihooInnerStatisticUtil.invoke("doEvent", new Class[]{String.class, String.class}, nAppid, "event_add_shortcut");
            Logger.d("download_manager", "download MAIN_PAGE nAppid=" + nAppid);
            activity.downloadApplicationSucceed(nAppid);
        } else {
            String mUrl = intent.getStringExtra("url");
            Logger.d("StreamApp", "Failed File URL" + mUrl);
            if (StreamAppManager.currentAppId != null && StreamAppManager.currentAppId.compareTo(nAppid) == 0
                    && (8 == nTaskType ||
                        4 == nTaskType ||
                        5 == nTaskType)) {
                // With no recorded start the value stays -1, so the elapsed time is huge and the
                // failure is reported. With a start of 10000 ms, a failure at 13000 gives 3000 <
                // 5000 and retries if the app is not installed; one at 16000 gives 6000 and is
                // reported.
                long start = -1;
                if (startTimes.containsKey(nAppid)) {
                    start = startTimes.get(nAppid);
                }
                if (!TestUtil.PointTime.hasStreamAppStatus(activity.that, StreamAppManager.currentAppId, "installed") &&
                        (System.currentTimeMillis() - start < 5000)) {
                    Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask " + (System.currentTimeMillis() - start));
                    retryDownload(nAppid, false);
                } else {
                    Logger.d("StreamApp", "ProcessAppStreamTask Failed File URL" + intent.getStringExtra("url"));
                    StreamAppInfo appinfo = StreamAppManager.getInstance().getAppInfoByAppid(nAppid);
                    if (appinfo != null) {
                        activity.downloadApplicationFailed(appinfo.name, nAppid);
                    } else {
                        activity.downloadApplicationFailed(null, nAppid);
                    }
                }
            } else {
                startTimes.remove(nAppid);
            }
        }
    }

    /**
     * @param intent
     */
    private void handleStreamJsonResult(Intent intent) {
        int state = intent.getIntExtra("status", 2);
        int nTaskType = intent.getIntExtra("type", -1);
        // Only type 2 results are handled; others are ignored.
        if (nTaskType == 2) {
            String nAppid = intent.getStringExtra("appid");

            // A missing code reads as -1, which counts as retriable.
            int code = intent.getIntExtra("code", -1);
            if (state == 1) {
                startTimes.remove(nAppid);
            } else {
                // A failure of an app that is not current does nothing and leaves its start time
                // in startTimes.
                if (StreamAppManager.currentAppId != null && nAppid != null && StreamAppManager.currentAppId.compareTo(nAppid) == 0) {
                    long start = -1;
                    if (startTimes.containsKey(nAppid)) {
                        start = startTimes.get(nAppid);
                    }
                    // 未安装且在 5 秒内失败时重试，错误码 0 和 5 不重试
                    if (!TestUtil.PointTime.hasStreamAppStatus(activity.that, StreamAppManager.currentAppId, "installed") &&
                            (System.currentTimeMillis() - start < 5000) &&
                            code != 0 && code != 5)
                    {
                        Logger.d("ProcessAppStreamJsonTask tryDownloadApp " + (System.currentTimeMillis() - start));
                        retryDownload(nAppid, false);
                    } else {
                        String mUrl = intent.getStringExtra("url");
                        Logger.d("StreamApp", "ProcessAppStreamJsonTask Failed File URL" + mUrl);
                        StreamAppInfo appinfo = StreamAppManager.getInstance().getAppInfoByAppid(nAppid);
                        if (appinfo != null) {
                            activity.downloadApplicationFailed(appinfo.name, nAppid);
                        } else {
                            activity.downloadApplicationFailed(null, nAppid);
                        }
                    }
                }
            }
        }
    }


    private void handleBaseUpdataResult(Intent intent) {
        int state = intent.getIntExtra("status", 2);
        if (state == 1) {
            String filepath = intent.getStringExtra("filepath");
            // Only a successful result carries a file to load; failures are ignored.
            loadUpdateFile(filepath);
        }
    }

    /**
     * appList broadcasts are accepted and ignored.
     */
    private void handleAppListResult(Intent intent) {
    }

    /**
     * @param appid
     */
    public String getIconUrl(String appid) {
        // The icon URL depends on the current screen width.
        return DataInterface.getIconImageUrl(appid, StreamAppHelper.getScreenWidth(activity.that));
    }


    private void loadUpdateFile(String filepath) {
        File file = new File(filepath);
        if (file.exists()) {
            byte[] data = null;
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);

                // The whole file goes into one buffer sized by available(), and the file is
                // deleted once it has been read.
                data = new byte[in.available()];
                in.read(data);
                in.close();
                // 删除文件
                file.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(in);
            }
            String jsonString = null;
            try {
                // The bytes are decoded as UTF-8 and handed with the context to the updater.
                jsonString = new String(data, "UTF-8");
                if (updater != null) {
                    updater.handleUpdateData(jsonString, activity.that);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    String pendingAppId = null;

    /**
     * @param clicked 是否是点击启动事件
     */
    public void retryDownload(String id, boolean clicked) {
        // With statistics enabled, the retry point and the main stream point are each created if
        // absent, and the retry point is marked at step 0.
        if (BaseInfo.useStreamAppStatistic(activity)) {
            if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }
            if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
        }
        // A click resets the start time so a fresh 5 second window of automatic retries begins;
        // automatic retries keep the original time, so they stop once 5 seconds have passed since
        // the first attempt.
        if (clicked) {
            startTimes.put(id, System.currentTimeMillis());
        }
        downloadApp(id);
    }

    public void finishDownload(String appid) {
        // The start time is dropped in every case; the final point, the commit and the status
        // reset only happen when statistics are enabled and the stream point exists.
        startTimes.remove(appid);
        if (BaseInfo.useStreamAppStatistic(activity) && TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
            if (appid != null) {
                TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point();
                if (TestUtil.PointTime.checkCommitEnv(activity, appid, TestUtil.STREAM_APP_POINT)) {
                    try {
                        // The pn parameter uses DeviceInfo.sPackageName, or
                        // AndroidResources.packageName when that is null; any other exception is
                        // silently dropped.
                        getDownloadService().commitPointData0(appid, 2, 1,
                                "&pn=" + (DeviceInfo.sPackageName == null ? AndroidResources.packageName : DeviceInfo.sPackageName));
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                    }
                }
                AppStatus.setAppStatus(appid, 0);
            } else {
                Logger.e("downloadApplicationFailed appid 不能为null的");
            }
        }
        // The splash page is closed on every path, including a null appid.
        StreamAppMainActivity.closeSplashPage(true);
    }

}
