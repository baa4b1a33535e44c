/*
 * Downloads an app's install.wgt into the app directory, unpacks it into the app's www path,
 * writes a completion marker and broadcasts the outcome. downloadZipApp checks the marker first
 * and broadcasts success without queueing when it is present. The callback made for each task
 * treats state 2 as a failed download and unpacks on any other state. An unpack error deletes the
 * partial install and the package and broadcasts state 2. On success it writes the marker and
 * broadcasts state 1. For the preload tag it also stores a silent launch type and creates a
 * desktop shortcut, using the manifest name and a downloaded icon.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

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
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.DownloadLogger;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.json.JSONObject;

/**
 * 下载应用的安装包并解压
 *
 */
public class ZipFileTaskManager {
    /**
     * Used for broadcasts, display metrics, manifest decryption and shortcut creation.
     */
    private Context context;

    public ZipFileTaskManager(Context context){
        this.context = context;
    }

    /**
     * 添加下载应用任务
     * @param appId
     * @param priority
     */
    public void downloadZipApp(final String appId, String url, int priority, final String tag){
        // The task is built before the marker check and is simply dropped when the app is already
        // complete.
        DownloadTaskManager.TaskInfo addtask = new DownloadTaskManager.TaskInfo();
        addtask.url = url;
        String filePath = AppidUtils.getAppFilePathByAppid(appId)+"/install.wgt";
        addtask.name = filePath;
        addtask.priority = priority;
        addtask.type = tag;
        addtask.callback = createZipCallback(appId,tag);


        String installPath = AppidUtils.getWWWFilePathByAppid(appId);
        // The marker checked here is the one the callback writes with putDirResourceCompleteFile
        // after a successful unpack, so a half-finished unpack never counts as complete.
        final boolean isAppResourceComplete = StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appId), appId);
        // 已经下载并解压完成时直接发送下载完成广播
        if (isAppResourceComplete) {
            DownloadLogger.log("ZipFileTaskManager find zip dir complete flag. Don't schedule the task : "+url);
            // Unlike SimpleFileTaskManager, this broadcast carries the install directory rather
            // than the package path, the appId, and 1 in place of 0.
            AppStreamUtils.sendDownloadFinishBroadcast(context,url,installPath,appId,tag,1,1);
        }else {
            DownloadTaskManager.getInstance().addTask(context,addtask);
        }

    }

    /**
     * 取消应用下载
     * @param url
     * @param priority
     */
    public void cancelZipDownload(final String url,int priority){
        DownloadTaskManager.TaskInfo updatetask = new DownloadTaskManager.TaskInfo();
        updatetask.url = url;
        updatetask.priority = priority;
        DownloadTaskManager.getInstance().updateTask(updatetask);
    }


    /**
     * appId is captured for the paths. The broadcasts use the callback's id argument as the tag,
     * not the captured tag.
     */
    private DownloadListener createZipCallback(final String appId, final String tag){
        return new DownloadListener() {
            @Override
            public void onDownloadFinished(String url, String filepath, String id, int state,int code) {
                DownloadLogger.log("ZipFileTaskManager#zip download finish callback");
                String installPath = AppidUtils.getWWWFilePathByAppid(appId);
                //安装包下载失败
                if (2 == state){
                    AppStreamUtils.sendDownloadFinishBroadcast(context,url,installPath,appId,id,1,state);
                }else{
                    //开始解压缩文件
                    File zipFile = new File(filepath);
                    File installDir = new File(installPath);
                    try {
                        ZipUtils2.unzip(new File(filepath), installPath+"/");
                        // An exact string comparison against the id passed to the callback; only a
                        // match triggers the silent launch setting and the shortcut.
                        if ("StreamAppUpdataPreload ".equals(id)){
                            SP.setBundleData("pdr", appId + "LAUNCHTYPE", "silent");
                            // Runs after unpacking; readAppName falls back to the appid when the
                            // manifest cannot be read.
                            String appName = readAppName(appId);
                            loadIconAndCreateShortcut(appId, appName);
                        }
                    } catch (ZipException e) {
                        StorageUtils.delete(installDir);
                        zipFile.delete();
                        AppStreamUtils.sendDownloadFinishBroadcast(context,url,installPath,appId,id,1,2);
                        DownloadLogger.log("upzip error : ZipException");
                        return;
                    } catch (IOException e) {
                        StorageUtils.delete(installDir);
                        zipFile.delete();
                        AppStreamUtils.sendDownloadFinishBroadcast(context,url,installPath,appId,id,1,2);
                        DownloadLogger.log("upzip error : IOException");
                        return;
                    }

                    DownloadLogger.log("ZipFileTaskManager#callback unzip succeed and put a complete flag");
                    //创建解压缩成功标志文件

                    StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appId));

                    AppStreamUtils.sendDownloadFinishBroadcast(context,url,installPath,appId,id,1,1);
                }
            }

        };
    }


    /**
     * Builds the icon URL from the appId and the screen width in pixels, then starts the image
     * load from a MessageHandler message. A failed load is retried on another host while
     * StringConst.canChangeHost allows it. A finished load creates the shortcut only when the
     * BaseInfo check on context passes; otherwise the bitmap is not used.
     */
    public void loadIconAndCreateShortcut(final String appId, final String appName) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        final String iconUrl = DataInterface.getIconImageUrl(appId, "" + metric.widthPixels);
        MessageHandler.sendMessage(new MessageHandler.IMessages() {

            @Override
            public void execute(Object message) {
                ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // 请求失败，尝试换一个地址尝试
                        if (StringConst.canChangeHost(imageUri)) {
                            String newUrl = StringConst.changeHost(imageUri);
                            // Retries with this same listener, so each further failure can switch
                            // host again while canChangeHost allows it.
                            ImageLoader.getInstance().loadImage(newUrl, this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        if (BaseInfo.isForQihooHelper(context)) {
                            createShortcut(context, appId, appName, loadedImage, "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });
            }

        }, null);

    }

    /**
     * 创建桌面快捷方式
     *
     * @param context                     上下文
     * @param appid                       appid
     * @param shortCutLabel               快捷方式标签
     * @param bitmap                      快捷方式图标
     * @param shortcutShowingActivityConf 启动的activity
     * @param action                      action
     * @param obj                         参数
     */
    private void createShortcut(Context context, String appid, String shortCutLabel,
                                Bitmap bitmap, String shortcutShowingActivityConf, String action, JSONObject obj) {
        // The existing shortcut is matched by label alone, so an app whose name equals an existing
        // shortcut label gets no new shortcut.
        if (ShortCutUtil.hasShortcut(context, shortCutLabel)) {
            Logger.i("alread has shortcut.");
        } else {
            ShortCutUtil.createShortcutToDeskTop(context, appid, shortCutLabel, bitmap, shortcutShowingActivityConf, obj, true);
        }
    }

    /**
     * Reads the manifest bytes through UnicodeInputStream and uses the decrypted text when
     * decryption returns non-null, or else the raw bytes. It returns the JSON "name" field. If the
     * file cannot be opened or the JSON fails to parse, the appid is returned.
     */
    private String readAppName(String appid) {
        String manifestConfig = null;
        String appName = appid;
        FileInputStream fis = null;
        try {
            String manifestPath = StorageUtils.getAppManifestPath(appid);
            fis = new FileInputStream(manifestPath);
            if (fis != null) {
                UnicodeInputStream uis = new UnicodeInputStream(fis, Charset.defaultCharset().name());
                byte[] bb = IOUtil.getBytes(uis);
                // Decodes with the platform default charset; this is kept only when
                // decryptManifest returns null.
                manifestConfig = new String(bb);
                //把这个解密用流解密试试
                String content = decryptManifest(bb);
                if (content != null) {
                    manifestConfig = content;
                }
            }
            try {
                JSONObject jobj = new JSONObject(manifestConfig);
                appName = JSONUtil.getString(jobj, "name");
            } catch (Exception e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("parseConfig error=" + e.getMessage());
        } finally {
            IOUtil.close(fis);
        }
        return appName;
    }

    private String decryptManifest(byte[] content) {
        // A null result tells readAppName to keep the raw manifest text.
        return BaseInfo.handleEncryption(context, content);
    }

}
