/*
 * Downloads an app's update package, either a full archive or a patch, and applies it to the app's
 * installed files once the app is not running. startUpdate builds the package path from the app
 * directory and an MD5 of the update URL. If no usable file is there, it records the app in
 * pendingUpdates and asks AppStreamUpdateManager to download the file, with this task as the
 * listener; otherwise it calls onUpdateFileDownload at once. That callback clears the pending
 * entry and calls applyUpdate, which picks full or patch handling and broadcasts only when the
 * update succeeded.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipException;

public class AppDownloadTask implements AppStreamUpdateManager.UpdateFileDownloadListener {
    /**
     * 全量更新
     */
    public final static int TYPE_ALL = 0;
    /**
     * 增量更新
     */
    public final static int TYPE_PATCH = 1;
    /**
     * 记录等待升级的应用appid与对应的更新包下载地址
     */
    public static HashMap<String, String> pendingUpdates = new HashMap<String, String>();
    private Context context;
    private String appId;
    private int updateType;
    private String updateUrl;
    /**
     * Set only by startUpdate; onUpdateFileDownload does nothing while this is empty, so a
     * callback before startUpdate applies nothing.
     */
    private String updateFilePath;

    public AppDownloadTask(Context context, String appId, String updateUrl, int updateType) {
        this.context = context;
        this.appId = appId;
        this.updateUrl = updateUrl;
        this.updateType = updateType;
    }

    public void startUpdate() {
        // Example: with app directory P and URL hash H, TYPE_ALL gives P/H_update.wgt and any
        // other type gives P/H_update.wgtu; the same URL always maps to the same file, so a
        // finished earlier download is reused.
        if (updateType == TYPE_ALL) {
            // 全量更新文件
            updateFilePath = AppidUtils.getAppFilePathByAppid(appId) + "/" + Md5Utils.md5(updateUrl) + "_update.wgt";
        } else {
            updateFilePath = AppidUtils.getAppFilePathByAppid(appId) + "/" + Md5Utils.md5(updateUrl) + "_update.wgtu";
        }

        File updateFile = new File(updateFilePath);
        // A zero-length file is treated as missing, so an empty leftover file is downloaded again
        // rather than applied.
        if (!updateFile.exists() || updateFile.length() == 0) {
            pendingUpdates.put(appId, updateUrl);
            AppStreamUpdateManager.downloadUpdateFile(context, updateUrl, updateFilePath, this);
        } else {
            if (updateFile.exists() && 0 < updateFile.length()) {
                onUpdateFileDownload();
            }
        }

    }

    @Override
    public void onUpdateFileDownload() {
        // Removed before the checks below, so the entry is cleared even when the update is held
        // back because the app is running.
        pendingUpdates.remove(appId);
        if (!TextUtils.isEmpty(updateFilePath)) {
            File updateFile = new File(updateFilePath);
            HashSet<String> runningAppId = AppActivityMgr.getInstance(context).getRunningAppId();
            // A null or empty running set counts as nothing running; if the app is running, the
            // downloaded file stays on disk and a later startUpdate finds and applies it.
            if (updateFile.exists() && (runningAppId == null || runningAppId.isEmpty() || !runningAppId.contains(appId))){
                applyUpdate(appId, updateFilePath, updateType);
            }
        }
    }

    /**
     * 应用下载好的更新包
     *
     * @param appId
     */
    public static boolean applyUpdate(String appId, String updateFilePath, int updateType) {
        boolean result = false;
        try{
            if (updateType == TYPE_ALL) {
                result = applyFullUpdate(appId, updateFilePath);
            } else if (TYPE_PATCH == updateType) {
                result = applyPatchUpdate(appId, updateFilePath);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if (result) {
                AppStreamUpdateManager.sendAppUpdateBroadcast(appId);
            }
        }
        return result;
    }

    /**
     * 应用增量更新文件
     *
     * @param appId
     * @param updateFilePath
     * @return
     */
    private static boolean applyPatchUpdate(String appId, String updateFilePath) {
        File srcFile = new File(updateFilePath);
        String updateDir = AppidUtils.getAppFilePathByAppid(appId) + "/updateDir/";
        String installPath = AppidUtils.getWWWFilePathByAppid(appId);
        InputStream is = null;
        XmlUtil.DHNode rootNode = null;
        try {
            ZipUtils.upZipFile(srcFile, updateDir);
            Object updateXmlFile = DHFile.createFileHandler(updateDir + BaseInfo.WGTU_UPDATE_XML);
            is = DHFile.getInputStream(updateXmlFile);
            XmlUtil.DHNode doc = XmlUtil.XML_Parser(is);
            if (doc != null) {
                XmlUtil.getAttributeValue(doc, "appid");
                rootNode = XmlUtil.getElement(doc, "remove");
            }
        } catch (Exception e) {
            return false;
        } finally {
            IOUtil.close(is);
        }
        // 复制文件到安装目录下
        DHFile.copyFile(updateDir + "www/", installPath);
        ArrayList<XmlUtil.DHNode> removes = XmlUtil.getElements(rootNode, "item");
        if (removes != null && !removes.isEmpty()) {
            int size = removes.size();
            for (int i = 0; i < size; i++) {
                String path = installPath + "/" + XmlUtil.getAttributeValue(removes.get(i), "path");
                // Example: with install path /d/www and item path "../x", the canonical target
                // /d/x does not start with /d/www/, so the item is skipped.
                if (!isInsideDir(installPath, path)) {
                    continue;
                }
                try {
                    // A failed delete is only logged; the loop goes on and the method still
                    // returns true.
                    DHFile.deleteFile(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        srcFile.delete();
        StorageUtils.delete(new File(updateDir));
        return true;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The added separator stops /d/www2 from matching
     * base /d/www, and a target equal to the base itself gives false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 更新解压
     *
     * @param appId
     * @param updateFilePath
     * @return
     */
    private static boolean applyFullUpdate(String appId, String updateFilePath) {
        boolean ret = false;
        File srcFile = new File(updateFilePath);
        String installPath = AppidUtils.getWWWFilePathByAppid(appId);
        // 先解压到旁边的目录，解压成功后才替换已安装的文件
        String unzipPath = installPath + "_update";
        try {
            ZipUtils.upZipFile(srcFile, unzipPath);
            StorageUtils.delete(new File(installPath));
            ret = new File(unzipPath).renameTo(new File(installPath));
            srcFile.delete();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Removes any partial extraction left after a failure; after a successful rename this
        // directory no longer exists.
        StorageUtils.delete(new File(unzipPath));
        return ret;
    }
}
