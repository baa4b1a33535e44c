/*
 * Bound Android service that lets other processes read the host app's status as JSON and ask it to
 * launch a stream app. Each onBind hands out a new binder whose calls delegate to buildStatusJson
 * or launchStreamApp on this service. Both paths read shared static state from BaseInfo: the
 * last-run app id, the running app ids and the base version. The launch path turns a query string
 * into Intent extras before it starts the chosen activity.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtectService extends Service {
    /**
     * getInfo and getApps return the same status JSON; startStreamApp forwards its three arguments
     * unchanged to launchStreamApp.
     */
    private class MyBinder extends IService.Stub{

        @Override
        public String getInfo() {
            return buildStatusJson();
        }

        public String getApps() {
            return buildStatusJson();
        }

        @Override
        public void startStreamApp(String appid, String name, String query) throws RemoteException {
			launchStreamApp(appid, name, query);
        }
    }
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public void onCreate()
    {
        // Device paths are initialised before super.onCreate, so they are ready before any client
        // can bind.
        DeviceInfo.initPath(getApplicationContext());
        super.onCreate();
    }

    /**
     * Builds {ret:0, ver, pname, vb, active, unactive}. For example, with sRunningApp ["a","b"]
     * and sLastRunApp "b", active is {"appid":"b"} and unactive is [{"appid":"a"}]. If the version
     * lookup fails, ver is the empty string. A JSONException stops the build partway, so only the
     * fields already put are returned.
     */
    public String buildStatusJson(){
        JSONObject obj = new JSONObject();

        try {
            obj.put("ret", 0);
            String versionName = "";
            try {
                versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            obj.put("ver", versionName);
            obj.put("pname", getApplicationContext().getPackageName());
            obj.put("vb", BaseInfo.sBaseVersion);

            JSONObject active = new JSONObject();
            // With no last-run app, active is still present as an empty object.
            if (!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
                active.put("appid", BaseInfo.sLastRunApp);
            }
            obj.put("active", active);

            JSONArray unactive = new JSONArray();
            if(BaseInfo.sRunningApp != null){
                for(String appid : BaseInfo.sRunningApp) {
                    if(!appid.equals(BaseInfo.sLastRunApp)) {
                        JSONObject item = new JSONObject();
                        item.put("appid", appid);
                        unactive.put(item);
                    }
                }
            }
            obj.put("unactive", unactive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Nothing is launched when appid is null or empty.
     */
    private void launchStreamApp(String appid, String name, String query){
        if(TextUtils.isEmpty(appid))
            return;

        Intent intent = new Intent();
        if(!TextUtils.isEmpty(name))
            intent.putExtra("__name__", name);
        // NEW_TASK is needed because a Service context has no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The helper check decides whether the target activity lives in another package or in this
        // app's own package.
        if(BaseInfo.isForQihooHelper(getApplicationContext())) {
            intent.setClassName("com.qihoo.appstore", "io.dcloud.appstream.StreamAppListFakeActivity");
        }
        else {
            intent.setClassName(getApplicationContext().getPackageName(), "io.dcloud.appstream.StreamAppMainActivity");
        }

        String launcher = "scheme";
        if(!TextUtils.isEmpty(query)){
            String []paramSets = query.split("&");
            for (String paramSet : paramSets) {
                // The limit of 2 splits only on the first '=', so a value may itself contain '='.
                // Pairs with no value or an empty value are skipped.
                String[] param = paramSet.split("=", 2);
                if(param.length < 2 || param[1].length() == 0)
                    continue;

                // Keys are matched case-insensitively. For example, "LAUNCHER=push&__am=t" sets
                // launcher to "push" and __am to true.
                if (param[0].equalsIgnoreCase("extras")) {
                    intent.putExtra("__extras__", param[1]);
                } else if (param[0].equalsIgnoreCase("__sc")) {
                    // Only none, auto and force are passed on; any other __sc value adds no extra.
                    if (TextUtils.equals("none", param[1])) {
                        intent.putExtra("__sc", "none");
                    } else if (TextUtils.equals("auto", param[1])) {
                        intent.putExtra("__sc", "auto");
                    } else if (TextUtils.equals("force", param[1])) {
                        intent.putExtra("__sc", "force");
                    }
                } else if (param[0].equalsIgnoreCase("__am")) {
                    // __am is true only for the exact value "t", so "true" or "T" give false.
                    intent.putExtra("__am", TextUtils.equals(param[1], "t"));
                } else if (param[0].equalsIgnoreCase("__adurl")) {
                    try {
                        // The URL is percent-decoded, and the flag to open it first is set only
                        // after decoding succeeds.
                        intent.putExtra("__first_web_url__", URLDecoder.decode(param[1], "UTF-8"));
                        intent.putExtra("__start_first_web__", true);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (param[0].equalsIgnoreCase("launcher")) {
                    launcher = param[1];
                }
            }
        }
        // Defaults to "scheme"; when launcher appears more than once, the last non-empty value
        // wins.
        intent.putExtra("__launcher__", launcher);

        intent.putExtra("appid", appid);
        getApplicationContext().startActivity(intent);
    }
}
