/*
 * Drives the streamed download of one app at a time, from its description file to its page files
 * and zip packages. setCurrentApp starts the flow: a wap2app appid gets an index zip download, and
 * any other appid has its JSON loaded from disk or downloaded. The JSON is parsed into
 * AppTask/PageTask/FileTask objects, and the current page's files or zips are queued on the
 * DownloadTaskManager singleton. Download callbacks update file, page and app states, and each
 * page or app that reaches state 1 or 2 is reported through
 * AppStreamUtils.sendDownloadFinishBroadcast. The fields currentApp and currentPage are shared by
 * nearly every method, so the JSON step has to run before page-level calls such as
 * downloadCurrentPage.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.appstream.AppStreamEvents;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.DownloadLogger;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

/**
 * Holds the current app and page for one Context; of its methods only scheduleResourcesTasks and
 * onResourceDownloaded are synchronized on the instance.
 */
public class AppStreamTaskManager {
    private static final String TAG = AppStreamTaskManager.class.getSimpleName();
    /**
     * Used for every broadcast and every addTask/scheduleTasks call; the Context parameters of the
     * scheduling methods are only passed along to URL building.
     */
    private Context context;
    /**
     * Set by loadAppJson when a JSON file parses or matches the current appid. Cleared when the
     * JSON file is missing, when setCurrentApp switches to another appid, or when removeApp
     * removes this app.
     */
    private AppTask currentApp;
    /**
     * Set in onJsonGeneratedWithCode to the app's current page and cleared with currentApp when
     * the JSON file is missing; downloadCurrentPage dereferences it directly, so it must be set
     * first.
     */
    private PageTask currentPage;
    /**
     * Appids whose index page success triggers a silent launch; onPageStatusChanged consumes each
     * entry once and removes it.
     */
    ArrayList<String> silentLaunchAppids = new ArrayList<>();

    public AppStreamTaskManager(Context context) {
        this.context = context;
    }

    /**
     * 添加 appid 任务
     */
    public void setCurrentApp(String appid, String launchType, String from) {
        // Before another appid takes over, the former app's pages are set to PRIORITY_MAX and its
        // unfinished files are re-sent to updateTasks, so queued downloads no longer carry the old
        // app's priorities.
        if (currentApp != null) {
            String currentAppid = currentApp.getAppId();
            if (!currentAppid.equals(appid)) {
                DownloadLogger.debug("AppStreamTaskManager#setCurrentApp : reset former app task priority");
                setAppTaskPriority(currentApp, AppStreamUtils.PRIORITY_MAX);
                currentApp = null;
            }
        }

        DownloadLogger.debug("AppStreamTaskManager#setCurrentApp appid=" + appid);
        // Runs even when the appid is unchanged; loadAppJson then reuses the existing currentApp
        // instead of parsing the JSON again.
        scheduleJsonTask(appid, launchType, context, from);
    }

    public void removeApp(String appid) {
        // The app is parsed fresh from disk rather than taken from currentApp, so its tasks are
        // removed even when it is not current.
        String jsonPath = AppStreamUtils.getJsonFilePath(appid);
        if (currentApp != null && currentApp.getAppId().equals(appid)) {
            currentApp = null;
        }
        AppTask app = AppStreamUtils.parseAppJson(jsonPath, appid);
        if (app != null) {
            // Only files not yet in state 1 become TaskInfo entries, so removeTasks receives just
            // the pending downloads.
            List<DownloadTaskManager.TaskInfo> resources = buildDownloadTasks(app.getFiles());
            if (!resources.isEmpty()) {
                DownloadLogger.debug("AppStreamTaskManager#removeAppTask");
                DownloadTaskManager.getInstance().removeTasks(resources);
            }
        }
    }

    /**
     * Returns true only when this call starts a pages zip download. A pages zip counts as present
     * when its file exists with a non-zero length. Otherwise the page whose URL equals pageUrl is
     * looked for, first in currentApp's current page and then in every page of the app.
     */
    public boolean downloadCurrentPage(String pageUrl) {
        boolean result = false;

        // currentPage has to be non-null here; no check guards it.
        PageTask pageTask = currentPage;
        String zipPath = AppStreamUtils.getPagesZipFilePath(pageTask.getAppId());
        File file = new File(zipPath);
        boolean exists = file.exists();
        boolean pagesZipExists = false;
        if (exists && file.length() > 0) {
            pagesZipExists = true;
        }
        if (!TextUtils.isEmpty(pageTask.getPagesZipUrl()) && !pagesZipExists) {
            result = true;
            downloadPagesZip(pageTask, true);
        } else {
            List<PageTask> pages = getCurrentPages();
            // A match that is still downloading returns false (after its priority is raised), so
            // the scan continues. It stops only at a page already in a final state.
            if (currentApp == null || !tryScheduleAppPage(currentApp.getCurrentPage(), pageUrl)) {
                for (PageTask page : pages) {
                    if (tryScheduleAppPage(page, pageUrl)) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The appid argument is not consulted; the result is the root URL of whichever app is current,
     * or null when none is.
     */
    public String getCurrentAppRootUrl(String appid) {
        if (currentApp != null) {
            return currentApp.getRootUrl();
        }
        return null;
    }

    /**
     * Returns true only for a matching page that is already in state 1 or 2; onPageStatusChanged
     * re-broadcasts that state. A matching unfinished page gets priority 1 and each dependency its
     * declared priority plus one, e.g. a dependency declared at 2 becomes 3. The method then
     * returns false.
     */
    private boolean tryScheduleAppPage(PageTask page, String pageUrl) {
        if (!page.getUrl().equals(pageUrl)) {
            return false;
        }
        if (onPageStatusChanged(page)) {
            return true;
        }
        setPageTaskPriority(page, 1);
        for (PageTask dep : page.getDependencyPages()) {
            setPageTaskPriority(dep, dep.getDeclaredPriority() + 1);
        }
        return false;
    }

    /**
     * loadAppJson also makes this app current. updateState(true) recomputes the app state from its
     * files. A finished app (state 1) is broadcast with tag "appstream"; otherwise its remaining
     * files are queued.
     */
    public void resumeDownload(String appid) {
        String jsonPath = AppStreamUtils.getJsonFilePath(appid);
        AppTask appInfo = loadAppJson(jsonPath, appid);
        if (null != appInfo) {
            appInfo.updateState(true);
            if (appInfo.getState() == 1) {
                notifyAppStatus(appInfo, "appstream");
            } else {
                scheduleResourcesTasks(appInfo);
            }
        } else {
            Logger.e("resumeDownload", "appInfo为空，请查看数据信息是否正确");
        }
    }

    /**
     * The new priority is pushed to the queue by rebuilding TaskInfo objects from the page's
     * files; finished files are left out by buildDownloadTasks.
     */
    private void setPageTaskPriority(PageTask page, int priority) {
        page.setPriority(priority);
        List<DownloadTaskManager.TaskInfo> tasks = buildDownloadTasks(page.getFiles());
        if (!tasks.isEmpty()) {
            DownloadTaskManager.getInstance().updateTasks(tasks);
        }
    }

    /**
     * Priority is set on every page, but the tasks sent to updateTasks are built from the app's
     * file list with each file's own getPriority value.
     */
    private void setAppTaskPriority(AppTask app, int priority) {
        for (PageTask page : app.getPages()) {
            page.setPriority(priority);
        }
        List<DownloadTaskManager.TaskInfo> tasks = buildDownloadTasks(app.getFiles());
        if (!tasks.isEmpty()) {
            DownloadTaskManager.getInstance().updateTasks(tasks);
        }
    }

    /**
     * Skips files in state 1 and merges files sharing a URL into one task that keeps the smallest
     * priority. Example: files with the same URL at priorities 3 and 1 yield one task at priority
     * 1. The callback and target path come from the first file seen with that URL.
     */
    private List<DownloadTaskManager.TaskInfo> buildDownloadTasks(List<FileTask> resources) {
        List<DownloadTaskManager.TaskInfo> tasks = new ArrayList<>();
        for (FileTask resource : resources) {
            if (resource.getState() == 1) {
                continue;
            }
            DownloadTaskManager.TaskInfo task = findTaskByUrl(resource.getUrl(), tasks);
            if (task == null) {
                tasks.add(createDownloadTask(resource));
            } else {
                // Only the priority is merged; the later file's path and callback are not attached
                // to the existing task.
                task.priority = Math.min(task.priority, resource.getPriority());
            }
        }
        return tasks;
    }

    /**
     * name is the destination file path; the callback is bound to this specific FileTask.
     */
    private DownloadTaskManager.TaskInfo createDownloadTask(FileTask resource) {
        DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
        task.url = resource.getUrl();
        task.name = resource.getFilePath();
        task.priority = resource.getPriority();
        task.callback = createResourceCallback(resource);
        return task;
    }

    /**
     * When currentPage declares a pages zip URL nothing is queued here, because that zip supplies
     * the page files. The method is synchronized like onResourceDownloaded, so scheduling and
     * callback handling do not interleave on this instance.
     */
    private synchronized void scheduleResourcesTasks(AppTask app) {
        if (currentPage == null || TextUtils.isEmpty(currentPage.getPagesZipUrl())) {
            List<DownloadTaskManager.TaskInfo> tasks = buildDownloadTasks(app.getFiles());
            if (!tasks.isEmpty()) {
                DownloadLogger.debug("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskManager.getInstance().scheduleTasks(context, tasks);
            }
        }
    }

    /**
     * Linear search by URL equality; url must be non-null because it is the receiver of equals.
     */
    private DownloadTaskManager.TaskInfo findTaskByUrl(String url, List<DownloadTaskManager.TaskInfo> items) {
        for (DownloadTaskManager.TaskInfo task : items) {
            if (url.equals(task.url)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns an empty list when no app is current, so callers can loop without a null check.
     */
    private List<FileTask> getCurrentResources() {
        return currentApp != null ? currentApp.getFiles() : new ArrayList<FileTask>();
    }

    private List<PageTask> getCurrentPages() {
        return currentApp != null ? currentApp.getPages() : new ArrayList<PageTask>();
    }


    /**
     * The callback forwards the captured FileTask, but onResourceDownloaded matches resources by
     * URL rather than by this object.
     */
    private DownloadListener createResourceCallback(final FileTask resource) {
        return new DownloadListener() {
            @Override
            public void onDownloadFinished(String url, String filePath, String tag, int state, int errcode) {
                onResourceDownloaded(resource, url, filePath, tag, state, errcode);
            }
        };
    }

    /**
     * Every resource with the URL is updated across the whole app first, then the current page's
     * files are checked again so its extra steps (pages zip, statistics) can run. Being
     * synchronized keeps concurrent callbacks from racing on page and app states.
     */
    private synchronized void onResourceDownloaded(FileTask resource,
                                                   String url,
                                                   String filePath,
                                                   String tag,
                                                   int state,
                                                   int errcode) {
        handleAllAppResourceTask(url, state, tag);
        handleCurrentPageFeatureResource(url, state, errcode, tag);
    }

    /**
     * 更新当前应用全部资源中与 url 对应的资源状态，并刷新所属 page 和 app
     *
     * @param url   下载资源地址
     * @param state 请求状态
     * @param tag   刷新 app 时使用的标识
     */
    private void handleAllAppResourceTask(String url, int state, String tag) {
        // All files are scanned, not just the first match, because several FileTasks can share one
        // URL after buildDownloadTasks merged them.
        for (FileTask resource : getCurrentResources()) {
            if (resource.getUrl().equals(url) && resource.updateState(state)) {
                PageTask page = resource.getPage();
                // Only when the page reaches a final state is the owning app re-evaluated;
                // refreshApp passes currentPage, not this page, to the zip follow-up logic.
                if (tryCompletePage(page)) {
                    AppTask app = page.getAppTask();
                    refreshApp(app, tag);
                }
            }
        }
    }

    private void handleCurrentPageFeatureResource(final String url, final int state, final int errcode,
                                                  final String tag) {
        // Without a current app there is no current page to match against.
        if (currentApp == null) {
            return;
        }
        for (FileTask resource : currentApp.getCurrentPage().getFiles()) {
            if (resource.getUrl().equals(url)) {
                // A non-zero error code is recorded with 3 as the second argument, before and
                // regardless of whether the state update changes anything.
                if (errcode != 0) {
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errcode, 3));
                }
                if (resource.updateState(state)) {
                    PageTask page = resource.getPage();
                    if (tryCompletePage(page)) {
                        AppTask app = page.getAppTask();
                        // When the current page's completion also completes the app, the pages zip
                        // download is started with one retry allowed, and statistic points 3 and 4
                        // are recorded if stream statistics are on.
                        if (refreshApp(app, tag)) {
                            downloadPagesZip(page, true);
                            if (BaseInfo.useStreamAppStatistic(context)) {
                                TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                                if (pointTime != null) {
                                    pointTime.point(3);
                                    pointTime.point(4, 0L);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when updateState(false) reports a change, and in that case the page's
     * final state is broadcast first.
     */
    private boolean tryCompletePage(PageTask page) {
        if (page.updateState(false)) {
            onPageStatusChanged(page);
            return true;
        }
        return false;
    }

    private void createShortcutIfAbsent(Context context,
                                        String appid,
                                        String appName,
                                        Bitmap icon,
                                        String launcherClass,
                                        String prefName,
                                        JSONObject manifest) {
        // The check is by app name only, so an existing shortcut with the same name blocks
        // creation for any appid.
        if (ShortCutUtil.hasShortcut(context, appName)) {
            Logger.i(TAG, "alread has shortcut.");
        } else {
            ShortCutUtil.createShortcutToDeskTop(context, appid, appName, icon, launcherClass, manifest, true);
        }
    }


    public void downloadAppIcon(final String appid, final String appName) {
        final String iconUrl;
        // The icon URL is built from the screen width in pixels, passed as a string.
        iconUrl = DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
        // Loading is posted through MessageHandler instead of running on the caller's thread.
        MessageHandler.sendMessage(new MessageHandler.IMessages() {
            @Override
            public void execute(final Object pArgs) {
                ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String url, View view, FailReason failReason) {
                        // The retry reuses this listener, so each further failure tries changeHost
                        // again as long as canChangeHost accepts the failed URL.
                        if (StringConst.canChangeHost(url)) {
                            String newUrl = StringConst.changeHost(url);
                            ImageLoader.getInstance().loadImage(newUrl, this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String url, View view, Bitmap bitmapCache) {
                        // A shortcut is created only when this BaseInfo check passes; otherwise
                        // the loaded bitmap is not used.
                        if (BaseInfo.isForQihooHelper(context)) {
                            createShortcutIfAbsent(context, appid, appName, bitmapCache, "io.dcloud.appstream.StreamAppListFakeActivity", "",
                                    null);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        }, null);

    }

    /**
     * Falls back to the appid as the name. If the manifest is missing or unreadable, the
     * IOException is logged and appid returned. If the JSON does not parse, that exception is
     * swallowed and appid is returned as well.
     */
    private String readAppName(String appid) {
        String name = appid;
        FileInputStream fis = null;
        try {
            String manifestPath = StorageUtils.getAppManifestPath(appid);
            fis = new FileInputStream(manifestPath);
            String manifest = null;
            if (fis != null) {
                // The bytes are read through UnicodeInputStream with the platform default charset
                // before any decoding.
                byte[] data = IOUtil.getBytes(new UnicodeInputStream(fis,
                        Charset.defaultCharset().name()));
                String rawManifest = new String(data);
                manifest = decodeManifest(data);
                // A null from decodeManifest means the bytes are used as plain text.
                if (manifest == null) {
                    manifest = rawManifest;
                }
            }
            try {
                JSONObject json = new JSONObject(manifest);
                name = JSONUtil.getString(json, "name");
            } catch (Exception e) {

            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("parseConfig error=" + e.getMessage());
        } finally {
            IOUtil.close(fis);
        }
        return name;
    }

    /**
     * Delegates entirely to BaseInfo.handleEncryption with this manager's Context.
     */
    private String decodeManifest(byte[] manifestByte) {
        return BaseInfo.handleEncryption(context, manifestByte);
    }

    /**
     * Broadcasts the page result and returns true when the page is in state 1 or 2, false for any
     * other state. The broadcast type is the main-page constant for the index page and the
     * stream-page constant otherwise.
     */
    private boolean onPageStatusChanged(PageTask page) {
        String appid = page.getAppId();
        String url = page.getUrl();
        String filePath = page.getFilePath();
        int type = AppStreamUtils.CONTRACT_TYPE_STREAM_PAGE;
        if (page.isIndex()) {
            type = AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE;
        }
        if (page.getState() == 1) {
            if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
                //下载成功时 处理静默打开
                if (silentLaunchAppids.contains(appid)) {
                    // Stored in the "pdr" bundle under the key appid + "LAUNCHTYPE".
                    SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
                    downloadAppIcon(appid, readAppName(appid));
                    scheduleResourcesTasks(page.getAppTask());
                    silentLaunchAppids.remove(appid);
                }
                DownloadLogger.debug("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
            }
            DownloadLogger.debug("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl=" + url);
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath,
                    appid, "appstream", type,
                    1);
            return true;
        }
        if (page.getState() == 2) {
            DownloadLogger.debug("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : "
                    + page.getUrl());
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath,
                    appid, "appstream", type,
                    2);
            return true;
        }
        return false;
    }

    /**
     * Uses currentPage, not the page that just finished, for the pages and idle zip decisions in
     * broadcastAppStatus.
     */
    private boolean refreshApp(AppTask appInfo, final String tag) {
        return refreshAppIfReady(appInfo, tag, false, currentPage);
    }

    /**
     * Broadcasts only when updateState(false) reports a change, and returns whether it did.
     */
    private boolean refreshAppIfReady(AppTask appInfo, final String tag, boolean notifyPageZip, PageTask page) {
        if (appInfo.updateState(false)) {
            broadcastAppStatus(appInfo, tag, notifyPageZip, page);
            return true;
        }
        return false;
    }

    /**
     * With a null page broadcastAppStatus skips both zip branches and writes the resource-complete
     * marker for a finished app.
     */
    private void notifyAppStatus(AppTask appInfo, final String tag) {
        broadcastAppStatus(appInfo, tag, false, null);
    }

    /**
     * For state 1: a page with a pages zip URL gets that zip queued; otherwise a page with an idle
     * zip URL gets that one. When neither applies, the tag (or "complete" if the tag is empty) is
     * used and the app directory is marked complete. State 2 is broadcast with the tag unchanged;
     * any other state sends nothing.
     */
    private void broadcastAppStatus(AppTask appInfo,
                                    final String tag, boolean notifyPageZip, PageTask page) {
        String appid = appInfo.getAppId();
        String rootUrl = appInfo.getRootUrl();
        String filePath = AppidUtils.getWWWFilePathByAppid(appInfo.getAppId());
        if (appInfo.getState() == 1) {
            DownloadLogger.debug("AppStreamTaskManager#refreshAppInfo : AppInfo download success : "
                    + appInfo.getRootUrl());
            String bcType;
            if (page != null && !TextUtils.isEmpty(page.getPagesZipUrl())) {
                downloadPagesZip(page, true);
                bcType = tag;
            } else if (page != null && TextUtils.isEmpty(page.getPagesZipUrl())
                    && !TextUtils.isEmpty(page.getIdleZipUrl())) {
                downloadIdleZip(page, true);
                bcType = tag;
            } else {
                if (TextUtils.isEmpty(tag)) {
                    bcType = "complete";
                } else {
                    bcType = tag;
                }
                StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appInfo.getAppId()));
            }
            AppStreamUtils.sendDownloadFinishBroadcast(context, rootUrl, filePath,
                    appid, bcType, AppStreamUtils.CONTRACT_TYPE_STREAM_APP,
                    1);
        } else if (appInfo.getState() == 2) {
            DownloadLogger.debug("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : "
                    + appInfo.getRootUrl());
            AppStreamUtils.sendDownloadFinishBroadcast(context, rootUrl, filePath,
                    appid, tag, AppStreamUtils.CONTRACT_TYPE_STREAM_APP,
                    2);
        }
    }

    /**
     * Falls back to currentPage when pageTask is null, and does nothing when both are null or the
     * page has no pages zip URL. An existing non-empty zip file is processed at once. Otherwise it
     * is queued at priority 1, and a failure with retry set re-queues it once with retry false. A
     * second failure marks the page state 2 and reports the appid; a success processes the zip and
     * reports an empty string.
     */
    public void downloadPagesZip(final PageTask pageTask, final boolean retry) {
        if (pageTask != null || currentPage != null) {
            PageTask page;
            if (pageTask == null) {
                page = currentPage;
            } else {
                page = pageTask;
            }
            final String appid = page.getAppTask().getAppId();
            if (!TextUtils.isEmpty(page.getPagesZipUrl())) {
                String path = AppStreamUtils.getPagesZipFilePath(appid);
                final File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    onPageZipDownloaded(page);
                } else {
                    DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
                    task.url = page.getPagesZipUrl();
                    task.name = AppStreamUtils.getPagesZipFilePath(appid);
                    task.priority = 1;
                    // pageTask 为 null 时，回调中使用当时的 currentPage
                    task.callback = new DownloadListener() {
                        @Override
                        public void onDownloadFinished(String url, String filePath, String tag, int state, int errcode) {
                            if (state == 2) {
                                if (retry) {
                                    if (pageTask == null) {
                                        // When pageTask was null, currentPage is read at callback
                                        // time, so the retry follows whatever page is current
                                        // then.
                                        downloadPagesZip(currentPage, false);
                                    } else {
                                        downloadPagesZip(pageTask, false);
                                    }
                                } else {
                                    if (pageTask == null) {
                                        currentPage.setState(2);
                                        onPageStatusChanged(currentPage);
                                        AppStreamEvents.getInstance().onPagesZipResult(currentPage.getAppId());
                                    } else {
                                        pageTask.setState(2);
                                        onPageStatusChanged(pageTask);
                                        AppStreamEvents.getInstance().onPagesZipResult(pageTask.getAppId());
                                    }
                                }
                            } else {
                                if (pageTask == null) {
                                    onPageZipDownloaded(currentPage);
                                } else {
                                    onPageZipDownloaded(pageTask);
                                }
                                AppStreamEvents.getInstance().onPagesZipResult("");
                            }
                        }
                    };
                    DownloadTaskManager.getInstance().addTask(context, task);
                }
            }
        }
    }

    /**
     * Always passes a null app so the freshly downloaded JSON is loaded from disk. A non-zero
     * error code is logged and recorded with 1 as the second argument.
     */
    private DownloadListener createJsonCallback(final String appid) {
        return new DownloadListener() {
            @Override
            public void onDownloadFinished(String url, String filePath, String tag, int state, int errcode) {
                if (errcode != 0) {
                    DownloadLogger.info("AppStreamTaskManager generateStreamJsonCallback " + appid + " appstream.json failed " + errcode);
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errcode, 1));
                }
                onJsonGeneratedWithCode(null, appid, url, filePath, false, errcode);
            }
        };
    }

    // wap2app index.zip 下载结果广播
    private void sendWap2AppIndexFinish(String appid, String url, String filePath, int state) {
        AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath,
                appid, "wap2app_index", AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP,
                state);
    }

    /**
     * On a download error the downloader's status is kept. On error code 0 the status starts at 2
     * and becomes 1 only if the zip exists, is non-empty and unzips into the app's www directory.
     * In the errcode 0 branch the zip file is deleted afterwards, whether or not unzipping worked.
     */
    private DownloadListener createWap2AppCallback(final String appid, final String launchType,
                                                   final Context context,
                                                   final String from) {
        return new DownloadListener() {
            @Override
            public void onDownloadFinished(String indexUrl, String zipPath, String tag, int status, int errcode) {
                boolean isException = false;
                if (errcode == 0) {
                    status = 2;
                    File zipFile = new File(zipPath);
                    if (zipFile.exists() && zipFile.length() > 0) {
                        try {
                            String targetDir = AppidUtils.getWWWFilePathByAppid(appid) + "/";
                            ZipUtils2.unzip(zipFile, targetDir);
                            status = 1;
                        } catch (IOException e) {
                            e.printStackTrace();
                            isException = true;
                        }
                    }
                    zipFile.delete();
                }
                // Any non-success retries through changeHost while canChangeHost allows it,
                // passing the callback tag as the launch type. Only when no host change is
                // possible is the failure recorded and broadcast.
                if (status != 1 && StringConst.canChangeHost(indexUrl)) {
                    String newUrl = StringConst.changeHost(indexUrl);
                    scheduleWap2AppTask(appid, newUrl, tag, context, from);
                } else {
                    if (status != 1) {
                        DownloadLogger.info("AppStreamTaskManager wap2AppIndexCallback " + appid + " wap2app_index.zip failed " + errcode);
                        // An unzip exception is recorded as code 14 instead of the download error
                        // code.
                        TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(isException ? 14 : errcode, 4));
                    }
                    sendWap2AppIndexFinish(appid, indexUrl, tag, status);
                }
            }
        };
    }

    /**
     * Decides wap2app locally without a network request. For a wap2app appid the bundle data is
     * cleared and the index zip queued at priority 0 with reporting enabled, and a timing point is
     * recorded under the appid. The return value tells scheduleJsonTask to skip the JSON.
     */
    private boolean scheduleWap2AppTask(String appid, String wap2AppIndexUrl, String launchType,
                                        Context context,
                                        String from) {
        // 先做本地判断
        boolean isWap2App = BaseInfo.isWap2AppAppid(appid);
        DownloadLogger.info("AppStreamTaskManager checkAndScheduleWap2AppTask " + appid + ";" + isWap2App);
        if (isWap2App) {
            clearAppBundle(appid);
            String filePath = AppStreamUtils.getWap2AppIndexFilePath(appid);
            DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
            task.url = wap2AppIndexUrl;
            task.name = filePath;
            task.priority = 0;
            task.callback = createWap2AppCallback(appid, launchType, context, from);
            task.type = "wap2app_index";
            task.pointName = appid;
            task.reportPoint = true;
            //记录时间
            TestUtil.PointTimeExt.point(appid);
            DownloadTaskManager.getInstance().addTask(this.context, task);
        }
        return isWap2App;
    }

    /**
     * 清除bundle数据。
     */
    private void clearAppBundle(String appid) {
        AppStreamUtils.deleteAppBundleData(this.context, appid);
    }

    /**
     * The wap2app index URL is computed before the check, even for appids that turn out not to be
     * wap2app.
     */
    private void scheduleJsonTask(String appid, String launchType, Context context, String from) {
        //先检查是否为wap2app
        //wap2app本地直接判读即可，不再发送json请求
        boolean isW2A = scheduleWap2AppTask(appid, AppStreamUtils.getWap2AppIndexUrl(appid, launchType, context, from), launchType, context,
                from);
        if (!isW2A) {
            String json_url = AppStreamUtils.getJsonUrl(appid, launchType, context, from);
            final String json_filePath = AppStreamUtils.getJsonFilePath(appid);
            // A JSON already on disk avoids the download. A finished app is broadcast at once, and
            // an unfinished one continues straight to page scheduling.
            AppTask app = loadAppJson(json_filePath, appid);
            if (app != null) {
                if (app.getState() == 1) {
                    final String rootUrl = app.getRootUrl();
                    String filePath = AppidUtils.getWWWFilePathByAppid(appid);
                    AppStreamUtils.sendDownloadFinishBroadcast(this.context,
                            rootUrl, filePath,
                            appid, "appstream",
                            AppStreamUtils.CONTRACT_TYPE_STREAM_APP,
                            1);
                } else {
                    onJsonGenerated(app, appid, json_url, json_filePath, false);
                }
            } else {
                // Bundle data is cleared only when a fresh JSON has to be downloaded; that
                // download runs at priority 0.
                clearAppBundle(appid);
                DownloadLogger.info("AppStreamTaskManager scheduleJsonTask will download " + appid + " appstream.json");
                DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
                task.url = json_url;
                task.name = json_filePath;
                task.priority = 0;
                task.callback = createJsonCallback(appid);
                task.type = "appstreamjson";
                DownloadTaskManager.getInstance().addTask(this.context, task);
            }
        }
    }

    /**
     * A missing file clears both currentApp and currentPage. For an existing file, a currentApp
     * with the same appid is reused after updateState(true); otherwise the file is parsed. Success
     * makes the result current. Parse failure deletes the file, retrying once after 5 ms, and
     * records code 11 if both deletes fail.
     */
    private AppTask loadAppJson(String jsonPath, String appid) {
        AppTask app = null;
        File file = new File(jsonPath);
        if (!file.exists()) {
            currentApp = null;
            currentPage = null;
        } else {
            DownloadLogger.debug("AppStreamTaskManager#handleJson : find json file");
            app = null;
            if (currentApp != null && currentApp.getAppId().equals(appid)) {
                currentApp.updateState(true);
                app = currentApp;
            }
            if (app == null) {
                app = AppStreamUtils.parseAppJson(jsonPath, appid);
            }
            if (app != null) {
                DownloadLogger.debug("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
                currentApp = app;
            } else if (!file.delete()) {
                DownloadLogger.debug("AppStreamTaskManager#handleJson : 文件删除第一次失败");
                try {
                    Thread.sleep(5);
                    if (!file.delete()) {
                        DownloadLogger.debug("AppStreamTaskManager#handleJson : 文件删除第二次失败");
                        TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(11, 1));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return app;
    }

    /**
     * Passes -1 as the error code; it only reaches the broadcast when the app cannot be loaded.
     */
    private void onJsonGenerated(AppTask app,
                                 String appid, String url, String filePath, boolean supportStaticServer) {
        onJsonGeneratedWithCode(app, appid, url, filePath, supportStaticServer, -1);
    }

    /**
     * Loads the app from disk if none was given. Failure is broadcast with the error code. On
     * success the current page becomes currentPage, and either its index zip or its individual
     * files are queued. Statistic points 1 and 2 mark JSON completion and successful parsing.
     */
    private void onJsonGeneratedWithCode(AppTask app,
                                         String appid, String url, String filePath, boolean supportStaticServer, int errcode) {
        if (BaseInfo.useStreamAppStatistic(context)) {
            Logger.d("download_manager", "over stream.json ");
            TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pointTime != null) {
                pointTime.point(1);
            }
        }
        if (app == null) {
            app = loadAppJson(filePath, appid);
        }
        if (app == null) {
            DownloadLogger.debug("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath,
                    appid, "appstreamjson",
                    AppStreamUtils.CONTRACT_TYPE_STREAM_JSON,
                    2, errcode);
        } else {
            AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath,
                    appid, "appstreamjson",
                    AppStreamUtils.CONTRACT_TYPE_STREAM_JSON,
                    1);
            if (BaseInfo.useStreamAppStatistic(context)) {
                TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                if (pointTime != null) {
                    pointTime.point(2);
                }
            }

            final PageTask page = app.getCurrentPage();
            currentPage = page;

            // With an index zip URL, an existing non-empty zip is used immediately; otherwise it
            // is downloaded at priority 1 and a failure marks the page state 2.
            if (!TextUtils.isEmpty(page.getIndexZipUrl())) {
                String path = AppStreamUtils.getIndexZipFilePath(appid);
                File file = new File(path);
                boolean exists = file.exists();
                if (exists && file.length() > 0) {
                    Log.d("lihua", "存在zip下载");
                    scheduleStartPageResources(page, null);
                } else {
                    DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
                    task.url = page.getIndexZipUrl();
                    task.name = AppStreamUtils.getIndexZipFilePath(appid);
                    task.priority = 1;
                    task.callback = new DownloadListener() {
                        @Override
                        public void onDownloadFinished(String taskUrl, String taskFile, String tag, int status, int errcode) {
                            if (status == 2) {
                                TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errcode, 2));
                                page.setState(2);
                                onPageStatusChanged(page);
                            } else {
                                scheduleStartPageResources(page, tag);
                            }
                        }
                    };
                    DownloadTaskManager.getInstance().addTask(context, task);
                }
            } else {
                // Without an index zip only the current page's unfinished files are queued, not
                // the whole app.
                List<DownloadTaskManager.TaskInfo> tasks = buildDownloadTasks(page.getFiles());
                if (!tasks.isEmpty()) {
                    DownloadLogger.debug("AppStreamTaskManager#scheduleResourcesTasks");
                    DownloadTaskManager.getInstance().scheduleTasks(context, tasks);
                }
            }
        }
    }

    /**
     * Statistic points 3 and 4 bracket the work. extractIndexZip returns the files still to fetch,
     * and an empty list lets the page complete immediately. The app is then refreshed with this
     * page, so its pages or idle zip follow.
     */
    private void scheduleStartPageResources(PageTask page, String tag) {
        if (BaseInfo.useStreamAppStatistic(context)) {
            TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pointTime != null) {
                pointTime.point(3);
            }
        }
        List<FileTask> fileList = page.extractIndexZip();
        if (fileList.size() == 0) {
            if (tryCompletePage(page)) {
                refreshAppIfReady(page.getAppTask(), tag, !TextUtils.isEmpty(page.getPagesZipUrl()), page);
            }
        } else {
            List<DownloadTaskManager.TaskInfo> tasks = buildDownloadTasks(fileList);
            if (!tasks.isEmpty()) {
                DownloadLogger.debug("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskManager.getInstance().scheduleTasks(context, tasks);
            }
        }
        if (BaseInfo.useStreamAppStatistic(context)) {
            TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pointTime != null) {
                pointTime.point(4);
            }
        }
    }

    /**
     * Marks every page file state 1 after extraction so buildDownloadTasks skips them.
     * resumeDownload then re-evaluates the whole app. The page zip result is broadcast with an
     * empty file path, and only after that is the idle zip started.
     */
    private void onPageZipDownloaded(PageTask page) {
        if (page != null) {
            page.extractPagesZip();
            List<FileTask> fileList = page.getFiles();
            for (FileTask fileTask : fileList) {
                fileTask.setState(1);
            }
            resumeDownload(page.getAppId());
            AppStreamUtils.sendDownloadFinishBroadcast(context, page.getPagesZipUrl(), "",
                    page.getAppId(), "stream_page_zip",
                    AppStreamUtils.CONTRACT_TYPE_PAGE_ZIP,
                    1);
            // 首页处理完后，再去下载其他页面zip包
            downloadIdleZip(page, true);
        }
    }

    /**
     * Without an idle zip URL the app directory is marked complete at once. An existing non-empty
     * idle zip leads to no action here. A download failure retries once when retry is set, and a
     * second failure is not reported. A success leads to extraction.
     */
    private void downloadIdleZip(final PageTask pageTask, final boolean retry) {
        if (pageTask != null) {
            final String appid = pageTask.getAppTask().getAppId();
            if (!TextUtils.isEmpty(pageTask.getIdleZipUrl())) {
                String path = AppStreamUtils.getIdleZipFilePath(appid);
                final File file = new File(path);
                if (!file.exists() || file.length() <= 0) {
                    DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
                    task.url = pageTask.getIdleZipUrl();
                    task.name = AppStreamUtils.getIdleZipFilePath(appid);
                    task.priority = 1;
                    task.callback = new DownloadListener() {
                        @Override
                        public void onDownloadFinished(String url, String filePath, String tag, int state, int errcode) {
                            if (state == 2) {
                                if (retry) {
                                    downloadIdleZip(pageTask, false);
                                }
                            } else {
                                extractIdleZip(pageTask);
                            }
                        }
                    };
                    DownloadTaskManager.getInstance().addTask(context, task);
                }
            } else {
                StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageTask.getAppId()));
            }
        }
    }

    /**
     * Unzips into the app's www directory; any IOException, ZipException included, gives state 2.
     * The complete marker is written only on success. The result is broadcast under the page's
     * pages zip URL.
     */
    private void extractIdleZip(PageTask pageTask) {
        if (pageTask != null) {
            AppTask appTask = pageTask.getAppTask();
            if (appTask != null) {
                String path = AppStreamUtils.getIdleZipFilePath(appTask.getAppId());
                int state = 1;
                try {
                    String targetDir = AppidUtils.getWWWFilePathByAppid(appTask.getAppId()) + "/";
                    ZipUtils2.unzip(new File(path), targetDir);
                } catch (ZipException e) {
                    e.printStackTrace();
                    state = 2;
                } catch (IOException e) {
                    e.printStackTrace();
                    state = 2;
                }
                if (state == 1) {
                    StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageTask.getAppId()));
                }
                AppStreamUtils.sendDownloadFinishBroadcast(context, pageTask.getPagesZipUrl(), "",
                        pageTask.getAppId(), "stream_idle_zip",
                        AppStreamUtils.CONTRACT_TYPE_IDLE_ZIP,
                        state);
            }
        }
    }

}
