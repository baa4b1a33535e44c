/*
 * Queues single-file downloads with DownloadTaskManager and reports each result as a
 * download-finish broadcast through AppStreamUtils. If a file already exists at the target path,
 * success (state 1) is broadcast at once and nothing is queued. Cancelling sends
 * DownloadTaskManager a task that carries only the URL and priority.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.DownloadLogger;

import java.io.File;

public class SimpleFileTaskManager {

    private Context context;

    public SimpleFileTaskManager(Context context){
        this.context = context;
    }


    /**
     * 添加文件下载任务，文件已存在时直接发送下载完成广播
     *
     * @param url
     * @param priority
     */
    public void download(final String url,int priority,String filePath,final String tag){
        // Only existence is checked, so a zero-length file also counts as finished.
        boolean isExist = new File(filePath).exists();
        if(isExist){
            DownloadLogger.log("SimpleFileTaskManager find exist file. Don't schedule the task : "+url);
            AppStreamUtils.sendDownloadFinishBroadcast(context,url,filePath,"",tag,0,1);
        }else{
            DownloadTaskManager.TaskInfo addtask = new DownloadTaskManager.TaskInfo();
            addtask.url = url;
            addtask.name = filePath;
            addtask.priority = priority;
            addtask.type = tag;
            // The callback passes the task's state through unchanged with an empty app id and 0,
            // and it ignores the code argument.
            addtask.callback = createCallback();
            DownloadTaskManager.getInstance().addTask(context,addtask);
        }
    }

    /**
     * 取消应用下载
     * @param url
     * @param priority
     */
    public void cancel(final String url,int priority){
        // Only url and priority are set; the other TaskInfo fields keep their defaults.
        DownloadTaskManager.TaskInfo updatetask = new DownloadTaskManager.TaskInfo();
        updatetask.url = url;
        updatetask.priority = priority;
        DownloadTaskManager.getInstance().updateTask(updatetask);
    }


    private DownloadListener createCallback(){
        return new DownloadListener() {
            @Override
            public void onDownloadFinished(String url, String filepath, String tag, int state, int code) {
                DownloadLogger.log("SimpleFileTaskManager callback url="+url+",status ="+state);
                AppStreamUtils.sendDownloadFinishBroadcast(context,url,filepath,"",tag,0,state);
            }
        };
    }
}
