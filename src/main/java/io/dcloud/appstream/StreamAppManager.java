/*
 * Keeps the list of stream apps, launches them, and records which ones are installed. Entries live
 * in an AppInfoStore of pending and installed items and are saved as JSON to boutiqueAppList.info
 * under baseDir. On the read path, the constructor queues loadAppList, which calls parseAppList;
 * that method then starts checkSDStreamapps to find app folders on disk that are not yet recorded
 * and asks the server about them. Installs go through saveAppInfo, and file writes are queued on
 * ThreadPool. Every launch builds an Intent from the main activity's intent in createIntent and
 * passes it to startActivityWithCleanup, which tells the callbacks and then removes one-shot
 * launch extras. The static instance, currentAppId and specialAppMap are shared across callers.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest constructed object is published through getInstance, and a later construction
 * replaces it.
 */
public class StreamAppManager {
    private static StreamAppManager instance;
    /**
     * The keys scheme, qrCode and streamAppCommand index specialAppMap, and getRecordSpecialAppId
     * checks them in that order of priority.
     */
    public static String schemeExtraKey = "scheme";
    public static String qrCodeExtraKey = "qrCode";
    public static String streamAppCommandKey = "streamAppCommand";
    /**
     * Set in the constructor by appending the file name straight onto baseDir, so baseDir must end
     * with a path separator.
     */
    private String boutiqueAppListPath = "";
    /**
     * Stays null until parseAppList or loadManifestApp creates it. While it is null, the lookups
     * return null and saveAppInfo writes through saveInstalledApp instead of the cache.
     */
    private AppInfoStore appCache = null;
    /**
     * Top-level JSON keys of the saved file. installedKey maps appid to an installed entry, and
     * listKey holds an array of pending entries.
     */
    private String installedKey = "Installeds";
    private String listKey = "list";
    private StreamAppMainActivity mainActivity;
    private String baseDir;
    /**
     * Static. Within this class the only write is startStreamApp setting it to null.
     */
    public static String currentAppId;
    /**
     * Created on the first registration. A copy-on-write list lets saveAppInfo's pool thread
     * iterate while other threads register or unregister.
     */
    private CopyOnWriteArrayList<StreamAppManagerCallback> callbacks;

    /**
     * With isReadList set, the list is read asynchronously, so the cache can still be null or
     * empty when the constructor returns. The instance is published only after the fields are set.
     */
    StreamAppManager(StreamAppMainActivity ctx, String _basedir, boolean isReadList) {
        baseDir = _basedir;
        mainActivity = ctx;
        boutiqueAppListPath = baseDir + "boutiqueAppList.info";
        if (isReadList) {
            loadAppList();
        }
        instance = this;
    }

    public static StreamAppManager getInstance() {
        return instance;
    }

    public void setCurrentContext(StreamAppMainActivity current) {
        mainActivity = current;
    }

    public Activity getCurrentContext() {
        return mainActivity;
    }

    /**
     * Looks only at pending entries. getAppInstalledByAppid looks only at installed ones, and
     * getAppAllByAppid tries installed first and then pending.
     */
    public StreamAppInfo getAppInfoByAppid(String appid) {
        StreamAppInfo appitem = null;
        if (appCache != null) {
            appitem = appCache.getPending(appid);
        }
        return appitem;
    }

    public StreamAppInfo getAppInstalledByAppid(String appid) {
        StreamAppInfo appitem = null;
        if (appCache != null) {
            appitem = appCache.getApp(appid);
        }
        return appitem;
    }

    /**
     * Returns null, not an empty list, when no cache exists yet.
     */
    public ArrayList<StreamAppInfo> getInstalledAppList() {
        ArrayList<StreamAppInfo> appitems = null;
        if (appCache != null) {
            appitems = appCache.getAppList();
        }
        return appitems;
    }

    public StreamAppInfo getAppAllByAppid(String appid) {
        StreamAppInfo appitem = getAppInstalledByAppid(appid);
        if (appitem == null) {
            appitem = getAppInfoByAppid(appid);
        }
        return appitem;
    }

    /**
     * The entry leaves the cache at once, while the file is rewritten later on the pool. That
     * write saves whatever the cache holds when the task runs.
     */
    public void deleteInstalledAppID(String appid) {
        if (appCache != null) {
            appCache.removeApp(appid);
        }
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                saveAppListTo(boutiqueAppListPath);
            }
        });
    }

    public String getAppNameByAppid(String appid) {
        String retName = null;
        StreamAppInfo item = getAppAllByAppid(appid);
        if (item != null) {
            retName = item.name;
        }
        return retName;
    }

    /**
     * Deletes the splash image, then renames apps/<appid> to the same path with a
     * yyyy-MM-dd-HH.mm.ss timestamp appended directly, with no separator. The splash is deleted
     * even when the rename fails. In that case, for example when the folder is missing, the method
     * returns null.
     */
    public String renameInstalledApplication(String appid) {
        String filepath = null;
        //delete the splash
        DHFile.delete(baseDir + "splash/" + appid + ".png");

        // java.sql.Date is a java.util.Date subclass, so SimpleDateFormat formats it like any
        // other date.
        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        String datepath = datefmt.format(dt);

        String oldpath = baseDir + "apps/" + appid;
        String newpath = baseDir + "apps/" + appid + datepath;
        File file = new File(oldpath);
        if (file != null && file.renameTo(new File(newpath))) {
            filepath = newpath;
        }
        return filepath;
    }

    public void dispose() {
    }

    /**
     * Takes one of two paths. If a pending entry exists, callbacks get that entry and push
     * registration is queued; when the entry is not yet in state 3 it is stamped installed and
     * persisted. If there is no pending entry, the app details are fetched from the server on a
     * pool thread, stamped, passed to the callbacks and then saved.
     */
    public void saveAppInfo(final String appid) {
        final StreamAppInfo appitem = getAppInfoByAppid(appid);
        // The callbacks get the pending entry before its installState is changed further down.
        if (appitem != null && callbacks != null) {
            for (Iterator<StreamAppManagerCallback> iterator = callbacks.iterator(); iterator.hasNext(); ) {
                StreamAppManagerCallback cb = iterator.next();
                cb.onAppInstalled(appitem);
            }
        }
        if (appitem == null) {
            ThreadPool.self().addThreadTask(new Runnable() {
                @Override
                public void run() {
                    byte[] data = null;
                    try {
                        String json;
                        // A network, decoding or parsing failure lands in the catch below, so
                        // nothing is saved or notified for this appid.
                        data = NetTool.httpGetThrows(DataInterface.getDatailUrl(appid));
                        json = StreamAppHelper.decodeUnicodeText(new String(data));
                        StreamAppInfo item = StreamAppInfo.fromJson(appid, json);
                        // installData and localVersion are stamped only on the first switch to 3.
                        // A repeat call keeps the original install time.
                        if (item.installState != 3) {
                            item.installState = 3;
                            item.installData = System.currentTimeMillis();
                            item.localVersion = item.version;
                        }
                        if (callbacks != null) {
                            for (Iterator<StreamAppManagerCallback> iterator = callbacks.iterator(); iterator.hasNext(); ) {
                                StreamAppManagerCallback cb = iterator.next();
                                cb.onAppInstalled(item);
                            }
                        }
                        // With a cache, the entry joins the installed map and the whole list is
                        // rewritten. Without one, saveInstalledApp merges only this entry into the
                        // existing file.
                        if (appCache != null) {
                            appCache.addApp(appid, item, "install");
                            saveAppListTo(boutiqueAppListPath);
                        } else {
                            saveInstalledApp(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Push registration runs for every pending entry, including ones already in state 3.
            registerPush(appid);
            if (appitem.installState != 3) {
                appitem.installState = 3;
                appitem.installData = System.currentTimeMillis();
                appitem.localVersion = appitem.version;
                // Disk writes are always queued on ThreadPool, so the caller's thread does no file
                // I/O.
                if (appCache == null) {
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            saveInstalledApp(appitem);
                        }
                    });
                } else {
                    // The cache is updated before the write is queued, so the queued write
                    // includes this entry.
                    appCache.addApp(appid, appitem, "install");
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            saveAppListTo(boutiqueAppListPath);
                        }
                    });

                }
            }
        }
    }

    /**
     * Builds {listKey: [pending...], installedKey: {appid: installed...}} from the cache. Entries
     * whose toJson is null are left out. With no cache it returns an empty object. A JSONException
     * is printed and the partly built object is still returned.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (appCache != null) {
            try {
                // A positive getIndex takes the place of pendingCount as the number of pending
                // entries written, taken by index from 0. For example, getIndex 20 with
                // pendingCount 35 writes indices 0 to 19. parseAppList sets this index from the
                // first page's list length.
                int count = appCache.getIndex() > 0 ? appCache.getIndex() : appCache.pendingCount();
                StreamAppInfo appitem;
                JSONArray jsonarray = new JSONArray();
                for (int i = 0; i < count; i++) {
                    appitem = appCache.getPendingByIndex(i);
                    if (appitem != null) {
                        JSONObject appitemjson = appitem.toJson();
                        if (appitemjson != null) {
                            jsonarray.put(appitemjson);
                        }
                    }
                }
                json.put(listKey, jsonarray);
                JSONObject installJson = new JSONObject();
                int infocount = appCache.appCount();
                for (int i = 0; i < infocount; i++) {
                    appitem = appCache.getAppByIndex(i);
                    if (appitem != null) {
                        JSONObject appitemjson = appitem.toJson();
                        if (appitemjson != null) {
                            installJson.put(appitem.appId, appitemjson);
                        }
                    }
                }
                json.put(installedKey, installJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Does nothing, and starts no disk scan either, when mainActivity.bHasAppList is false. Each
     * top-level key is handled on its own: installedKey goes to readInstalledApps, listKey is an
     * array of pending entries, current_page and last_page are ignored, and any other key is read
     * as one pending entry whose appid is the key.
     */
    private void parseAppList(JSONObject json, int currentpage) {
        if (!mainActivity.bHasAppList) {
            return;
        }
        if (appCache == null) {
            appCache = new AppInfoStore();
        }

        // Only page 0 resets the cache. Later pages add to what is already there.
        if (appCache.pendingCount() > 0 && currentpage == 0) {
            // clear list
            appCache.clear();
        }
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            try {
                if (key.equals(installedKey)) {
                    readInstalledApps(json.getJSONObject(installedKey));
                } else if (key.equals(listKey)) {
                    JSONArray list = json.optJSONArray(listKey);
                    if (list != null && list.length() > 0) {
                        if (currentpage == 0) {
                            // The page-0 list length is what toJson later uses to cap how many
                            // pending entries it saves.
                            appCache.setIndex(list.length());
                        }
                        // The try block surrounds this whole loop, so one bad element stops the
                        // rest of the array from being read.
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject appjson = list.getJSONObject(i);
                            StreamAppInfo itemData = new StreamAppInfo();
                            itemData.appId = appjson.optString("appid");
                            itemData.name = appjson.optString("name");
                            itemData.summary = appjson.optString("summary");
                            itemData.version = appjson.optString("version");
                            itemData.url = appjson.optString("url");
                            // InstallState and size are read with getInt/getLong, which throw when
                            // the field is missing, so such an entry is skipped. The other fields
                            // fall back to the opt* defaults.
                            itemData.installState = appjson.getInt("InstallState");
                            itemData.storeUp = appjson.optBoolean("StoreUp");
                            itemData.installData = appjson.optLong("installdata");
                            itemData.runtimes = appjson.optLong("runtimes");
                            itemData.lastRunDate = appjson.optString("LastRunDate");
                            itemData.sortIndex = appjson.optString("sortindex");
                            itemData.localVersion = appjson.optString("localVersion");
                            itemData.size = appjson.getLong("size");
                            itemData.iconv = appjson.optInt("iconv", 0);
                            appCache.addPending(itemData.appId, itemData);
                        }
                    }
                } else if (!key.equals("current_page") && !key.equals("last_page")) {
                    // getJSONObject throws for a value that is not an object, and the catch below
                    // then skips that key.
                    JSONObject appjson = json.getJSONObject(key);
                    if (appjson != null) {
                        StreamAppInfo itemData = new StreamAppInfo();
                        itemData.appId = key;
                        itemData.name = appjson.optString("name");
                        itemData.summary = appjson.optString("summary");
                        itemData.version = appjson.optString("version");
                        itemData.url = appjson.optString("url");
                        itemData.installState = appjson.getInt("InstallState");
                        itemData.storeUp = appjson.optBoolean("StoreUp");
                        itemData.installData = appjson.optLong("installdata");
                        itemData.runtimes = appjson.optLong("runtimes");
                        itemData.lastRunDate = appjson.optString("LastRunDate");
                        itemData.sortIndex = appjson.optString("sortindex");
                        itemData.localVersion = appjson.optString("localVersion");
                        itemData.size = appjson.getLong("size");
                        itemData.iconv = appjson.optInt("iconv", 0);
                        appCache.addPending(itemData.appId, itemData);
                    }
                }
            } catch (Exception e) {
                // skip malformed entries
            }
        }
        // Runs after each parse, whatever was parsed, and its work happens on a pool thread.
        checkSDStreamapps(DeviceInfo.sBaseFsRootPath + "apps/");

    }

    /**
     * Expects appCache to exist already, which parseAppList ensures before calling. Each key is an
     * appid. The catch sits inside the loop, so a bad entry, such as one missing InstallState or
     * size, skips only itself.
     */
    private void readInstalledApps(JSONObject installedJson) {
        for (Iterator<String> iterator = installedJson.keys(); iterator.hasNext(); ) {
            final String key = iterator.next();
            try {
                JSONObject appjson = installedJson.getJSONObject(key);
                if (appjson != null) {
                    StreamAppInfo itemData = new StreamAppInfo();
                    itemData.appId = key;
                    itemData.name = appjson.optString("name");
                    itemData.summary = appjson.optString("summary");
                    itemData.version = appjson.optString("version");
                    itemData.url = appjson.optString("url");
                    itemData.installState = appjson.getInt("InstallState");
                    itemData.storeUp = appjson.optBoolean("StoreUp");
                    itemData.installData = appjson.optLong("installdata");
                    itemData.runtimes = appjson.optLong("runtimes");
                    itemData.lastRunDate = appjson.optString("LastRunDate");
                    itemData.sortIndex = appjson.optString("sortindex");
                    itemData.localVersion = appjson.optString("localVersion");
                    itemData.size = appjson.getLong("size");
                    itemData.iconv = appjson.optInt("iconv", 0);
                    appCache.addApp(key, itemData, "read");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The read, decode and parse all run on a pool thread and are treated as page 0, which clears
     * any pending entries already loaded.
     */
    private void loadAppList() {
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                String json = readFile(boutiqueAppListPath);
                json = StreamAppHelper.decodeUnicodeText(json);
                if (json != null) {
                    try {
                        JSONObject listjson = new JSONObject(json);
                        parseAppList(listjson, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Queues a full rewrite of the list file from the current cache.
     */
    public void saveCurrentAppData() {
        //save to file
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                saveAppListTo(boutiqueAppListPath);
            }
        });
    }

    /**
     * Passing null makes writeAppList build the JSON from the cache.
     */
    private boolean saveAppListTo(String path) {
        return writeAppList(path, null);
    }

    /**
     * Overwrites the whole file with the given JSON, or with toJson when json is null. The result
     * is false when appCache is null and true otherwise. I/O exceptions are printed, not thrown.
     */
    private boolean writeAppList(String filepath, JSONObject json) {
        if (appCache != null) {
            if (json == null) {
                json = toJson();
            }
            if (json != null) {
                String buffer = json.toString();
                try {
                    File file = new File(filepath);
                    if (!file.exists()) {
                        // Creates baseDir rather than the file's own parent. The two are the same
                        // for boutiqueAppListPath.
                        File parentFile = new File(baseDir);
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        file.createNewFile();
                    }
                    // Opening the stream truncates the file, and getBytes uses the platform
                    // default charset. readFile reads this text back by trying
                    // BaseInfo.handleEncryption first and then falling back to UTF-8.
                    FileOutputStream fos = new FileOutputStream(file);
                    if (fos != null) {
                        try {
                            fos.write(buffer.getBytes());
                        } finally {
                            fos.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Read-modify-write merge. Other top-level keys and other installed entries are kept, and only
     * this appid's entry is added or replaced. For example, a file holding Installeds {A} and an
     * item B becomes Installeds {A, B}. Any exception returns false.
     */
    private boolean saveInstalledApp(StreamAppInfo appitem) {
        try {
            File file = new File(boutiqueAppListPath);
            if (!file.exists()) {
                File parentFile = new File(baseDir);
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                file.createNewFile();
            }
            // read the existing list before opening the stream truncates the file
            String listjson = readFile(boutiqueAppListPath);
            JSONObject json = new JSONObject();
            // A new or empty file gets an object holding only the installed map with this one
            // entry.
            if (TextUtils.isEmpty(listjson)) {
                JSONObject installedjson = new JSONObject();
                installedjson.put(appitem.appId, appitem.toJson());
                json.put(installedKey, installedjson);
            } else {
                // An unparsable existing file throws here, before the stream is opened, so the file
                // is kept as it was.
                json = new JSONObject(listjson);
                // If the existing file has no installed map, one is created and attached before
                // the entry is put into it.
                JSONObject installedjson = json.optJSONObject(installedKey);
                if (installedjson == null) {
                    installedjson = new JSONObject();
                    json.put(installedKey, installedjson);
                }
                installedjson.put(appitem.appId, appitem.toJson());
            }

            FileOutputStream fos = new FileOutputStream(file);
            if (fos != null) {
                try {
                    fos.write(json.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the whole file in one read sized by available(). The bytes go to
     * BaseInfo.handleEncryption first and are decoded as UTF-8 only if that returns null. A
     * missing file or any exception gives null.
     */
    private String readFile(String filepath) {
        String content = null;
        FileInputStream fis = null;
        try {
            File file = new File(filepath);
            if (file.exists()) {
                fis = new FileInputStream(filepath);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                content = BaseInfo.handleEncryption(mainActivity, buffer);
                if (content == null) {
                    content = new String(buffer, "UTF-8");
                }
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(fis);
        }
        return content;
    }

    /**
     * On a pool thread, each subfolder of filepath except wap2app__template is checked for a
     * manifest through loadManifestApp. Ids not yet installed are POSTed as a form body such as
     * appids=["A","B"] to v2/apps/detail, and the response's list array goes to
     * mainActivity.installedFresh. Any failure in the request or the parse is swallowed.
     */
    public void checkSDStreamapps(final String filepath) {
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                File rootFile = new File(filepath);
                // listFiles returns null when the path is not a readable folder, and then nothing
                // is sent.
                File[] childfiles = rootFile.listFiles();
                JSONArray unInstalledArray = new JSONArray();
                if (childfiles != null) {
                    for (File file : childfiles) {
                        if (file.isDirectory()) {
                            if (!file.getName().equals("wap2app__template")) {
                                loadManifestApp(file, unInstalledArray);
                            }
                        }
                    }
                }
                if (unInstalledArray.length() > 0) {
                    try {
                        byte[] data;
                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                        String stringBuffer = "appids=" + unInstalledArray.toString();
                        data = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/detail", stringBuffer, header);
                        String appstrings = new String(data, "utf-8");
                        JSONObject appsjson = new JSONObject(appstrings);
                        if (appsjson.has(listKey)) {
                            JSONArray applist = appsjson.getJSONArray(listKey);
                            mainActivity.installedFresh(applist);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Reads <folder>/www/manifest.json and uses its id, name and description. Only a non-empty id
     * that is not already installed is added, as an installed entry with state 3 and the current
     * time. Version, url and size keep their defaults until installedFresh supplies server data.
     * This runs on the scan's pool thread, so it can create and change the cache off the main
     * thread.
     */
    private void loadManifestApp(File file, JSONArray unInstalledArray) {
        String manifestfile = file.getPath() + "/www/manifest.json";
        File manifest = new File(manifestfile);
        if (manifest.exists()) {
            String content = readFile(manifestfile);
            try {
                JSONObject appjson = new JSONObject(content);
                String appid = appjson.optString("id");
                if (!TextUtils.isEmpty(appid) && getAppInstalledByAppid(appid) == null) {
                    String name = appjson.optString("name");
                    String summary = appjson.optString("description");
                    StreamAppInfo itemData = new StreamAppInfo();
                    itemData.appId = appid;
                    itemData.name = name;
                    itemData.summary = summary;
                    itemData.installState = 3;
                    itemData.installData = System.currentTimeMillis();
                    itemData.iconv = 0;
                    if (appCache == null) {
                        appCache = new AppInfoStore();
                    }
                    appCache.addApp(appid, itemData, "read");
                    // Only ids newly added here are collected, so the later request is skipped
                    // when every manifest id was already installed.
                    unInstalledArray.put(appid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds or replaces an installed entry tagged "read" without writing the file. It reaches disk
     * only through a later save, and it is ignored when no cache exists.
     */
    public void shortInstalldeData(String appid, StreamAppInfo st) {
        if (appCache != null) {
            appCache.addApp(appid, st, "read");
        }
    }

    /**
     * Static map from launch source key to appid. Entries are kept until getRecordSpecialAppId
     * removes them or removeAllRecordSpecialApp clears the map.
     */
    public static HashMap<String, String> specialAppMap = new HashMap<String, String>();

    /**
     * Records the appid only when StreamAppHelper.ensureAppCached(value) is false.
     */
    public static void recordSpecialApp(String key, String value) {
        if (specialAppMap == null) {
            specialAppMap = new HashMap<String, String>();
        }
        if (!StreamAppHelper.ensureAppCached(value)) {
            specialAppMap.put(key, value);
        }
    }


    /**
     * Removes and returns at most one appid per call, by priority scheme, then qrCode, then
     * streamAppCommand. For example, {qrCode:"A", streamAppCommand:"B"} returns "A" and leaves "B"
     * for the next call. Keys outside these three are never returned. An empty value is removed
     * but null is returned.
     */
    public static String getRecordSpecialAppId() {
        if (specialAppMap != null && !specialAppMap.isEmpty()) {
            String value = null;
            if (specialAppMap.containsKey(schemeExtraKey)) {
                value = specialAppMap.remove(schemeExtraKey);
            } else if (specialAppMap.containsKey(qrCodeExtraKey)) {
                value = specialAppMap.remove(qrCodeExtraKey);
            } else if (specialAppMap.containsKey(streamAppCommandKey)) {
                value = specialAppMap.remove(streamAppCommandKey);
            }
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    public static void removeAllRecordSpecialApp() {
        if (specialAppMap != null) {
            specialAppMap.clear();
        }
    }

    /**
     * Always returns true. No launch failure is reported through the result.
     */
    public boolean startStreamappSplash(String appid, String splashStyle, String url, boolean justDownload) {
        startSplash(appid, splashStyle, url, justDownload);
        return true;
    }

    /**
     * Push registration is optional and queued. The result is always true.
     */
    public boolean startStreamAppByID(String appid, boolean registerPush, boolean justDownload) {
        if (registerPush) {
            registerPush(appid);
        }
        startAppWithDownload(appid, justDownload);
        return true;
    }

    /**
     * The url is passed where the other methods pass an appid, so it becomes the appid extra and
     * the tail of the default data URI.
     */
    public boolean startStreamApp(String url, boolean justDownload) {
        startAppWithDownload(url, justDownload);
        currentAppId = null;
        return true;
    }

    /**
     * A splashStyle sets both app_name and __name__, replacing the name createIntent found.
     * has_stream_splash is true here, and false in startAppWithDownload.
     */
    private void startSplash(String appid, String splashStyle, String url, boolean justDownload) {
        //show splash
        Intent intent = createIntent(getActivityClassName(appid), appid, StorageUtils.getAppSplashByAppid(appid));
        if (!TextUtils.isEmpty(splashStyle)) {
            intent.putExtra("app_name", splashStyle);
            intent.putExtra("__name__", splashStyle);
        }
        if (url != null) {
            intent.putExtra("app_extern", url);
        }
        // Defaults to the main activity's class. The two BaseInfo checks swap in fixed launcher
        // class names, and the first check wins. The same choice is repeated in the other two
        // launch methods.
        String appListActivityClassName = mainActivity.that.getClass().getName();
        if (BaseInfo.isForQihooHelper(mainActivity.that)) {
            appListActivityClassName = "io.dcloud.appstream.StreamAppListFakeActivity";
        } else if (BaseInfo.isPluginForStreamSdk()) {
            appListActivityClassName = "io.dcloud.StreamAppLauncherActivity";
        }
        intent.putExtra("short_cut_class_name", appListActivityClassName);
        intent.putExtra("has_stream_splash", true);
        intent.putExtra("is_stream_app", true);
        startActivityWithCleanup(mainActivity, intent);
        // A zero transition removes the animation between the list and the launched app.
        mainActivity.that.overridePendingTransition(0, 0);
    }

    /**
     * Launches with __start_first_web__ set and no splash flag. The first-web URL is added only
     * when it is non-empty.
     */
    public void startFirstWebappNoSplash(String appid, String firstWebUrl) {
        Intent intent = createIntent(getActivityClassName(appid), appid, StorageUtils.getAppSplashByAppid(appid));
        String appListActivityClassName = mainActivity.that.getClass().getName();
        if (BaseInfo.isForQihooHelper(mainActivity.that)) {
            appListActivityClassName = "io.dcloud.appstream.StreamAppListFakeActivity";
        } else if (BaseInfo.isPluginForStreamSdk()) {
            appListActivityClassName = "io.dcloud.StreamAppLauncherActivity";
        }
        intent.putExtra("short_cut_class_name", appListActivityClassName);
        intent.putExtra("__start_first_web__", true);
        if (!TextUtils.isEmpty(firstWebUrl)) {
            intent.putExtra("__first_web_url__", firstWebUrl);
        }
        intent.putExtra("is_stream_app", true);
        startActivityWithCleanup(mainActivity, intent);
        mainActivity.that.overridePendingTransition(0, 0);
    }

    /**
     * Plain launch that carries the just_download flag.
     */
    private void startAppWithDownload(String appid, boolean justDownload) {
        Intent intent = createIntent(getActivityClassName(appid), appid, StorageUtils.getAppSplashByAppid(appid));
        String appname = getAppNameByAppid(appid);
        if (!TextUtils.isEmpty(appname)) {
            intent.putExtra("__name__", appname);
        }

        String appListActivityClassName = mainActivity.that.getClass().getName();
        if (BaseInfo.isForQihooHelper(mainActivity.that)) {
            appListActivityClassName = "io.dcloud.appstream.StreamAppListFakeActivity";
        } else if (BaseInfo.isPluginForStreamSdk()) {
            appListActivityClassName = "io.dcloud.StreamAppLauncherActivity";
        }
        intent.putExtra("short_cut_class_name", appListActivityClassName);
        intent.putExtra("just_download", justDownload);
        intent.putExtra("has_stream_splash", false);
        intent.putExtra("is_stream_app", true);
        // One-shot flag: the next launch after the list was running gets __start_from__ 5, and
        // clearing the flag keeps later launches from getting it.
        if (StreamAppMainActivity.isMyListRuning) {
            intent.putExtra("__start_from__", 5);
            StreamAppMainActivity.isMyListRuning = false;
        }
        startActivityWithCleanup(mainActivity, intent);
        mainActivity.that.overridePendingTransition(0, 0);
    }

    /**
     * Under the stream SDK plugin, or when BaseInfo.isForQihooBrowser(that) is true, it calls
     * startActivity directly. Otherwise it notifies the callbacks, but only when
     * BaseInfo.isStreamApp is true, and launches through AppActivityMgr. The finally block runs
     * even if starting throws.
     */
    private void startActivityWithCleanup(Activity that, Intent intent) {
        try {
            if (BaseInfo.isPluginForStreamSdk() || BaseInfo.isForQihooBrowser(that)) {
                that.startActivity(intent);
            } else {
                if (BaseInfo.isStreamApp(that.getApplicationContext())) {
                    if (intent != null && intent.hasExtra("appid")) {
                        String appid = intent.getStringExtra("appid");
                        StreamAppInfo item = getAppInstalledByAppid(appid);
                        if (callbacks != null) {
                            for (Iterator<StreamAppManagerCallback> iterator = callbacks.iterator(); iterator.hasNext(); ) {
                                StreamAppManagerCallback cb = iterator.next();
                                if (item != null) {
                                    cb.onInstalledAppStart(item);
                                } else {
                                    cb.onNotInstalledAppStart(appid);
                                }
                            }
                        }
                    }
                }
                AppActivityMgr.getInstance(mainActivity.that).startApp(that, intent);
            }
        } finally {
            if (mainActivity != null) {
                // startApplicationUnStoreup and startApplicationMultiParames stage extras such as
                // __sc, __launch_path__, __name__ and __launcher__ on this intent. Removing them
                // after each launch limits them to a single launch.
                Intent thatIntent = mainActivity.getIntent();
                thatIntent.setData(null);
                thatIntent.removeExtra("qihoo_browser_from");
                thatIntent.removeExtra("__app_is_first_start__");
                thatIntent.removeExtra("__am");
                thatIntent.removeExtra("__sc");
                thatIntent.removeExtra("__scq");
                thatIntent.removeExtra("__first_web_url__");
                thatIntent.removeExtra("__start_first_web__");
                thatIntent.removeExtra("direct_page");
                thatIntent.removeExtra("__launch_path__");
                thatIntent.removeExtra("__name__");
                thatIntent.removeExtra("__launcher__");
                thatIntent.removeExtra("__extras__");
                thatIntent.removeExtra("from_barcode");
                thatIntent.removeExtra("plus.runtime.launcher");
                // Only the value 6 survives. For example, 5 is removed, as is any other value.
                if (6 != thatIntent.getIntExtra("__start_from__", -1)) {
                    thatIntent.removeExtra("__start_from__");
                }
            }
        }
    }

    /**
     * intent must be non-null because hasExtra is called on it. checkStreamApp's result picks the
     * start route. The three extras are staged on the main intent before either route runs.
     * Nothing happens when mainActivity is null.
     */
    public void startApplicationUnStoreup(String appid, Intent intent, boolean justDownload) {
        boolean appDownloaded = false;
        if (mainActivity != null) {
            appDownloaded = mainActivity.checkStreamApp(justDownload, appid, null, false);
            if (intent.hasExtra("__sc")) {
                mainActivity.getIntent().putExtra("__sc", intent.getStringExtra("__sc"));
            }

            if (intent.hasExtra("__scq")) {
                mainActivity.getIntent().putExtra("__scq", intent.getStringExtra("__scq"));
            }

            if (intent.hasExtra("__launch_path__")) {
                mainActivity.getIntent().putExtra("__launch_path__", intent.getStringExtra("__launch_path__"));
            }
            if (appDownloaded) {
                mainActivity.startApplicationUnStoreup(appid);
            } else {
                mainActivity.handleStreamAppStart(mainActivity.that, appid);
            }
        }
    }

    /**
     * Same as the longer overload, with no runtime launcher.
     */
    public void startApplicationMultiParames(String appid, String name, String descriptionUrl, String argument, Intent intent, int startFrom,
                                             String metaQueryString) {
        startApplicationMultiParames(appid, name, descriptionUrl, argument, intent, startFrom, metaQueryString, null);
    }

    /**
     * Stages extras on the main intent, then picks exactly one start route by priority:
     * descriptionUrl, then argument, then intent, then none. startFrom 4 sets from_barcode instead
     * of __start_from__. An empty appid returns before anything is staged, and exceptions from the
     * start routes are swallowed.
     */
    public void startApplicationMultiParames(String appid, String name, String descriptionUrl, String argument, Intent intent, int startFrom,
                                             String metaQueryString, String runtimeLauncher) {
        if (mainActivity != null) {
            if (TextUtils.isEmpty(appid)) {
                return;
            }

            try {
                if (4 == startFrom) {
                    mainActivity.getIntent().putExtra("from_barcode", true);
                    mainActivity.getIntent().removeExtra("__start_from__");
                } else {
                    mainActivity.getIntent().putExtra("__start_from__", startFrom);
                }
                if (metaQueryString != null) {
                    mainActivity.getIntent().putExtra("__launcher__", metaQueryString);
                }
                if (!TextUtils.isEmpty(name)) {
                    mainActivity.getIntent().putExtra("__name__", name);
                }
                if (!TextUtils.isEmpty(runtimeLauncher)) {
                    mainActivity.getIntent().putExtra("plus.runtime.launcher", runtimeLauncher);
                }
                if (!TextUtils.isEmpty(descriptionUrl)) {
                    mainActivity.startApplicationByRichUrl(appid, descriptionUrl);
                } else if (!TextUtils.isEmpty(argument)) {
                    mainActivity.startApplicationByArguments(appid, argument);
                } else if (intent != null) {
                    mainActivity.startApplicationScheme(appid, intent);
                } else {
                    mainActivity.startApplicationUnStoreup(appid);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Registration runs on a pool thread and returns at once. Timestamps are logged around the
     * registerApp call, and its result is only logged.
     */
    public void registerPush(final String appid) {
        StreamAppHelper.logTimestamp("Reg QH Push Th Start:" + appid);
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                StreamAppHelper.logTimestamp("Reg QH Push:" + appid);
                Object ret = InvokeExecutorHelper.QHPushHelper.invoke("registerApp", appid, false);
                StreamAppHelper.logTimestamp("Reg QH Push Statue:" + ret);
            }
        });
    }

    /**
     * Copies the main activity's intent so its extras and data carry over, then points it at
     * className. A data URI is built from the appid only when none is present. setFlags replaces
     * any copied flags with FLAG_ACTIVITY_NEW_TASK.
     */
    private Intent createIntent(String className, String appid, String splashpath) {
        Intent intent = new Intent(mainActivity.that.getIntent());
        intent.setClassName(mainActivity.that, className);
        if (intent.getData() == null) {
            intent.setData(Uri.parse("http://update.streamapps.example/apps/" + appid));
        }
        intent.putExtra("appid", appid);
        String appname = getAppNameByAppid(appid);
        if (!TextUtils.isEmpty(appname)) {
            intent.putExtra("__name__", appname);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_splash_path", splashpath);
        // An app_icon extra already on the copied intent is kept.
        if (!intent.hasExtra("app_icon")) {
            // 流应用添加应用图标
            String iconPath = StorageUtils.getAppIconPath(mainActivity.that, appid);
            intent.putExtra("app_icon", iconPath);
        }

        boolean flag = false;
        // __app_is_first_start__ is true only when the launch is not from a shortcut and
        // ensureAppCached is false. For example, a shortcut launch, or an app already cached,
        // gives false.
        if (!intent.getBooleanExtra("from_short_cut_start", false) && !StreamAppHelper.ensureAppCached(appid)) {
            flag = true;
        }
        intent.putExtra("__app_is_first_start__", flag);
        return intent;
    }

    /**
     * Returns the same activity class for every appid.
     */
    String getActivityClassName(String appid) {
        return "io.dcloud.WebAppActivity";
    }

    /**
     * Duplicates by equals are ignored, so a callback is notified once per event.
     */
    public void registerStreamAppManagerCallBack(StreamAppManagerCallback cb) {
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<StreamAppManagerCallback>();
        }
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    /**
     * Does nothing when no callback was ever registered.
     */
    public void unRegisterStreamAppManagerCallBack(StreamAppManagerCallback cb) {
        if (callbacks != null) {
            callbacks.remove(cb);
        }
    }

    /**
     * onAppInstalled comes from saveAppInfo, sometimes on a pool thread. The two start callbacks
     * come from startActivityWithCleanup, telling apart ids found in the installed map from all
     * others.
     */
    public interface StreamAppManagerCallback {
        void onAppInstalled(StreamAppInfo appItem);

        void onInstalledAppStart(StreamAppInfo appItem);

        void onNotInstalledAppStart(String appid);
    }
}
