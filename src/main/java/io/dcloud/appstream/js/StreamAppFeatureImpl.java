/*
 * Exposes stream-app operations to script callers. Each public method takes the calling web view
 * and a JSON argument array. open builds a fresh launch intent from a JSON options object, and
 * setRestoreState edits the running app's own intent from one. preload copies an
 * already-downloaded app into the cache area and starts a download service in silent mode, and
 * remove deletes an installed id. The free-traffic methods each delegate to the first module
 * returned by loadModules, cast to BaseTrafficFree. onStart stores the instance in a static field
 * so getMgr can hand out its feature manager.
 */
package io.dcloud.appstream.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.constant.IntentConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppFeatureImpl extends StandardFeature {

    /**
     * Set by onStart; getMgr reads it and returns null until onStart has run.
     */
    private static StreamAppFeatureImpl _instance;

    public void open(IWebview pWebview, final JSONArray array) {
        // Runs only when the caller is itself a stream app or the build is not in debug mode;
        // otherwise the call does nothing. The options object must be at array[0], because a
        // missing entry leaves jsonObject null.
        if (pWebview.obtainApp().isStreamApp() || !BaseInfo.ISDEBUG) {
            JSONObject jsonObject = array.optJSONObject(0);
            String appId = jsonObject.optString("appid");
            String extendAction = jsonObject.optString("direct_page");
            String name = jsonObject.optString("title");
            String icon = jsonObject.optString("icon");
            // Turns a relative icon path into an absolute one, resolved against the calling page's
            // full URL.
            icon = pWebview.obtainApp().convert2AbsFullPath(pWebview.obtainFullUrl(), icon);
            String extras = jsonObject.optString("extras");
            String launcher = jsonObject.optString("launcher");
            // appmode defaults to "test" when BaseInfo.checkTestOpenFile reports true and to empty
            // otherwise; only a case-insensitive "test" later sets __am to true.
            String appModel = jsonObject.optString("appmode", BaseInfo.checkTestOpenFile() ? "test" : "");
            String splash = jsonObject.optString("splash");
            JSONObject jsonStyle = jsonObject.optJSONObject("styles");
            String shortcut = jsonObject.optString("shortcut");
            String shortcutQuit=jsonObject.optString("shortcutQuit");
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(shortcut)) {
                intent.putExtra("shortcut", shortcut);
            }
            if (!TextUtils.isEmpty(shortcutQuit)) {
                intent.putExtra("shortcutQuit", shortcutQuit);
            }
            intent.putExtra("__start_from__", 1);
            // Targets the activity class name that BaseInfo.getRunningActivity reports for this
            // package.
            intent.setClassName(pWebview.getContext().getPackageName(), BaseInfo.getRunningActivity(pWebview.getContext()));
            intent.putExtra("appid", appId);
            if (!TextUtils.isEmpty(icon)) {
                intent.putExtra("app_icon", icon);
            }
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("__name__", name);
            }
            if (!TextUtils.isEmpty(extendAction)) {
                intent.putExtra("direct_page", extendAction);
            }
            if (!TextUtils.isEmpty(extras)) {
                intent.putExtra("__extras__", extras);
            }
            // Only "auto" or "default" pass through unchanged; anything else, including a missing
            // key (optString gives empty) or "none", is stored as "auto".
            if (splash != null && !"".equals(splash.trim()) && ("auto".equals(splash) || "default".equals(splash))) {
                intent.putExtra("__splash_mode__", splash);
            } else {
                intent.putExtra("__splash_mode__", "auto");
            }

            // Without a launcher, the origin is recorded as "stream" and from is the caller's app
            // id; a launcher value is URL-encoded with the single-argument overload for both
            // extras.
            intent.putExtra("__launcher__", TextUtils.isEmpty(launcher) ? "stream" : URLEncoder.encode(launcher));
            intent.putExtra("__am", "test".equalsIgnoreCase(appModel));
            intent.putExtra("from", TextUtils.isEmpty(launcher) ? pWebview.obtainApp().obtainAppId() : URLEncoder.encode(launcher));
            // Keeps the caller's app id even when from carries the launcher instead.
            intent.putExtra("__from_stream_open_flag__", pWebview.obtainApp().obtainAppId());
            // launch_path is copied out of styles as its own extra, and the whole styles object is
            // also kept as a JSON string.
            if (jsonStyle != null) {
                intent.putExtra("__launch_path__", jsonStyle.optString("launch_path"));
                intent.putExtra("__from_stream_open_style__", jsonStyle.toString());//记录第一次打开流应用携带的样式
            }
            array.optString(1);
            // One-shot listener for the "app_open" message: the callback only unregisters itself
            // and does nothing with obj.
            FeatureMessageDispatcher.registerListener(new FeatureMessageDispatcher.StrongMessageListener("app_open") {

                @Override
                public void onReceiver(Object obj) {
                    FeatureMessageDispatcher.unregisterListener(this);
                }
            });
            // Asks the app manager to handle event 20 with the activity, the intent and the app
            // id; the result must be a Boolean. When it reports false, the intent is started here
            // directly.
            if (!((Boolean) mFeatureMgr.processEvent(IMgr.MgrType.AppMgr, 20, new Object[]{pWebview.getActivity(), intent, appId}))) {
                Activity activity = pWebview.getActivity();
                // From a MultiProcessBaseActivity, the intent is redirected to
                // OpenStreamAppTransferActivity in the same package and started from that
                // activity; otherwise it goes to the running-activity class through the web view's
                // context.
                if (activity instanceof MultiProcessBaseActivity) {
                    intent.setClassName(activity.getPackageName(), "io.dcloud.appstream.OpenStreamAppTransferActivity");
                    activity.startActivity(intent);
                } else {
                    pWebview.getContext().startActivity(intent);
                }
                // Zero for both animation resources suppresses the window transition.
                pWebview.getActivity().overridePendingTransition(0, 0);
            }

        }
    }


    /**
     * 更新应用 Intent 中用于恢复的启动参数（启动路径、样式、extras、启动图设置）。
     */
    public void setRestoreState(IWebview pWebview, JSONArray array) {

        // Edits the current app's own intent in place. Launch path and style are always cleared
        // first, so omitting styles removes them, while extras are replaced only when the key is
        // present.
        JSONObject jsonObject = array.optJSONObject(0);
        JSONObject jsonStyle = jsonObject.optJSONObject("styles");
        Intent webAppIntent = pWebview.obtainApp().obtainWebAppIntent();
        webAppIntent.removeExtra("__launch_path__");
        webAppIntent.removeExtra("__from_stream_open_style__");
        if (jsonStyle != null) {
            if (jsonStyle.has("launch_path")) {
                webAppIntent.putExtra("__launch_path__", jsonStyle.optString("launch_path"));
            }
            webAppIntent.putExtra("__from_stream_open_style__", jsonStyle.toString());//记录第一次打开流应用携带的样式
        }
        if (jsonObject.has("extras")) {
            // Clears the argument extras that IntentConst keeps for this app id before storing the
            // new extras string.
            IntentConst.removeArgs(webAppIntent,pWebview.obtainApp().obtainAppId());
            webAppIntent.putExtra("__extras__", jsonObject.optString("extras"));
        }
        // autoclose and timeout are written only when present, so absent keys leave any earlier
        // values on the intent.
        JSONObject jsonSplash = jsonObject.optJSONObject("splashscreen");
        if (jsonSplash != null) {
            if (jsonSplash.has("autoclose")) {
                webAppIntent.putExtra("__from_stream_open_autoclose__",
                        jsonSplash.optBoolean("autoclose"));
            }
            if (jsonSplash.has("timeout")) {
                webAppIntent.putExtra("__from_stream_open_timeout__",
                        jsonSplash.optInt("timeout"));
            }
        }

        // Splash mode is always cleared and set again only if splash is given; unlike open, the
        // value is stored without checking that it is auto or default.
        webAppIntent.removeExtra("__splash_mode__");
        if (jsonObject.has("splash")) {
           webAppIntent.putExtra("__splash_mode__", jsonObject.optString("splash"));
        }
    }

    /**
     * Deletes the id at array[0] from StreamAppManager's installed list; a missing entry makes
     * getString throw, and that error is printed and ignored.
     */
    public void remove(IWebview pWebview, JSONArray array) {
        try {
            String streamId = array.getString(0);
            StreamAppManager.getInstance().deleteInstalledAppID(streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the stream app named by array[0], then starts the download service for it. It
     * returns early for an empty id, for the caller's own id, or when the cache copy already has a
     * non-empty manifest.json.
     */
    public void preload(IWebview pWebview, JSONArray array) {
        try {
            String streamId = array.getString(0);
            if (streamId == null || "".equals(streamId.trim()) || streamId.equals(pWebview.obtainApp().obtainAppId())) {
                return;
            }
            String cacheStreamPath = BaseInfo.sCacheFsAppsPath + streamId + "/www/";
            File cdir = new File(cacheStreamPath);
            // If the cache www folder exists but has no usable manifest, nothing is copied and the
            // download service still runs.
            if (cdir.exists()) {
                File f = new File(cacheStreamPath + "/manifest.json");
                if (f.exists() && f.length() > 0) {
                    return;
                }
            } else {
                String fsAppsPath = BaseInfo.sBaseFsAppsPath;

                File manifest = new File(fsAppsPath + streamId + "/www/manifest.json");
                File flag_complete = new File(fsAppsPath + streamId + "/flag_complete.flag");

                // Copies from the base apps path only when its manifest is non-empty and
                // flag_complete.flag exists; www, the flag and appstream.json all go into the
                // matching cache path.
                if (manifest.exists() && manifest.length() > 0 && flag_complete.exists()) {
                    DHFile.copyFile(fsAppsPath + streamId + "/www/", BaseInfo.sCacheFsAppsPath + streamId + "/www/", false, true);
                    DHFile.copyFile(fsAppsPath + streamId + "/flag_complete.flag", BaseInfo.sCacheFsAppsPath + streamId + "/flag_complete.flag", false, true);
                    DHFile.copyFile(fsAppsPath + streamId + "/appstream.json", BaseInfo.sCacheFsAppsPath + streamId + "/appstream.json", false, true);
                    // The originals are deleted on a background thread after the copies;
                    // appstream.json is copied but not deleted.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(fsAppsPath + streamId + "/www/");
                                DHFile.deleteFile(fsAppsPath + streamId + "/flag_complete.flag");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

            // Reached unless an early return fired. The service class comes from
            // DCloudAdapterUtil, and its extras are mode "silent" and the app id.
            Intent serviceIntent = new Intent(pWebview.getActivity(), DCloudAdapterUtil.getDownloadServiceClass());
            serviceIntent.putExtra("mode", "silent");
            serviceIntent.putExtra("appid", streamId);
            pWebview.getActivity().startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        // Records this instance for getMgr, then asks the first loaded module to run
        // checkTrafficFreeInterface.
        super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
        setInstance(this);

        ArrayList<BaseFeature.BaseModule> baseModuleArrayList = loadModules();
        // Every free-traffic method follows this pattern: if loadModules returns at least one
        // module, the first one is used as a BaseTrafficFree; with none, the call is skipped.
        if (baseModuleArrayList != null && baseModuleArrayList.size() > 0) {
            ((BaseTrafficFree) baseModuleArrayList.get(0)).checkTrafficFreeInterface();
        }
    }


    private static void setInstance(StreamAppFeatureImpl helper) {
        _instance = helper;
    }

    /**
     * Gives static access to the feature manager of the last started instance; it is null before
     * onStart.
     */
    public static AbsMgr getMgr() {
        return _instance != null ? _instance.mFeatureMgr : null;
    }

    public void freetrafficRequest(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> baseModuleArrayList = loadModules();
        if (baseModuleArrayList != null && baseModuleArrayList.size() > 0) {
            ((BaseTrafficFree) baseModuleArrayList.get(0)).freetrafficRequest(pWebview, array);
        }
    }

    public void freetrafficBind(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> baseModuleArrayList = loadModules();
        if (baseModuleArrayList != null && baseModuleArrayList.size() > 0) {
            ((BaseTrafficFree) baseModuleArrayList.get(0)).freetrafficBind(pWebview, array);
            // After binding, the module is also registered with FreetrafficMgr; freetrafficInfo
            // does the same, but request, release and isValid do not.
            FreetrafficMgr.getInstance().register((BaseTrafficFree) baseModuleArrayList.get(0));
        }
    }

    public void freetrafficRelease(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> baseModuleArrayList = loadModules();
        if (baseModuleArrayList != null && baseModuleArrayList.size() > 0) {
            ((BaseTrafficFree) baseModuleArrayList.get(0)).freetrafficRelease(pWebview, array);
        }
    }

    public void freetrafficInfo(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> baseModuleArrayList = loadModules();
        if (baseModuleArrayList != null && baseModuleArrayList.size() > 0) {
            ((BaseTrafficFree) baseModuleArrayList.get(0)).freetrafficInfo(pWebview, array);
            FreetrafficMgr.getInstance().register((BaseTrafficFree) baseModuleArrayList.get(0));
        }
    }

    /**
     * Reports true when no module is loaded.
     */
    public boolean freetrafficIsValid(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> baseModuleArrayList = loadModules();
        if (baseModuleArrayList != null && baseModuleArrayList.size() > 0) {
            return ((BaseTrafficFree) baseModuleArrayList.get(0)).freetrafficIsValid(pWebview, array);
        }
        return true;
    }


    /**
     * 上报基座活跃度统计
     */
    public void activate(IWebview pWebview, JSONArray array) {

        // Passes the activity handler for the web view's activity, the app id and the URL-encoded
        // app version name to TestUtil.PointTime.commitActivate.
        TestUtil.PointTime.commitActivate(DCloudAdapterUtil.getIActivityHandler(pWebview.getActivity()),pWebview.obtainApp().obtainAppId(), PdrUtil.encodeURL(pWebview.obtainApp().obtainAppVersionName()));
    }
}
