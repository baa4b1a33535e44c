package io.dcloud.streamdownload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.streamdownload.utils.DownloadLogger;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;

/**
 * Downloads an update of the base (the installable package of this app) and, once it is on disk,
 * has DownloadService offer it for installation.
 */
public class ResourceDownloadTask {
    private Context context;
    private String url;

    public ResourceDownloadTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void start() {
        // Reads the root again so that the path below uses the current root and its folder exists.
        StorageUtils.initFILE_ROOT();
        DownloadTaskManager.TaskInfo task = new DownloadTaskManager.TaskInfo();
        task.url = url;
        // The file is named by the MD5 of the URL, so the same URL always maps to the same file
        // under base.
        task.name = StorageUtils.FILE_ROOT + "/base/" + Md5Utils.md5(url) + ".apk";
        task.priority = 1;
        task.callback = new DownloadListener() {
            @Override
            public void onDownloadFinished(String url, String filePath, String tag, int status, int code) {
                DownloadLogger.log("ResourceDownloadTask finished status=" + status + " " + url);
                // Only status 1 leads to installation. Any other status is only logged.
                if (status == 1) {
                    // Kept until the installer has been shown (DownloadService removes it).
                    SP.setBundleData("pdr", "install_apk", filePath);
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.setAction("install_apk");
                    intent.setData(Uri.fromFile(new File(filePath)));
                    context.startService(intent);
                }
            }
        };
        DownloadTaskManager.getInstance().addTask(context, task);
    }
}
