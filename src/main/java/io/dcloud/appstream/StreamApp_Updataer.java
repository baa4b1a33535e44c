package io.dcloud.appstream;

import android.app.Activity;
import android.text.TextUtils;

import io.dcloud.streamdownload.ResourceDownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基座更新：处理下载得到的"BaseUpdata"文件内容。
 * The JSON has the same form as the "base" object of the check/update/list/v2 reply:
 * {"code":0,"url":"<download url>"}, where code 0 means an update is available.
 */
public class StreamApp_Updataer {

    public void handleUpdateData(String json, Activity activity) {
        try {
            JSONObject base = new JSONObject(json);
            String url = base.optString("url");
            // A download needs code 0 and a non-empty url; a missing code reads -1 and a missing
            // url "", so neither alone starts one.
            if (base.optInt("code", -1) == 0 && !TextUtils.isEmpty(url)) {
                //开启基座下载
                new ResourceDownloadTask(activity.getApplicationContext(), url).start();
            }
        } catch (JSONException e) {
            // Text that is not JSON is only logged; nothing is downloaded.
            e.printStackTrace();
        }
    }
}
