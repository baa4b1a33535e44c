/*
 * Connects the Sonic web-cache runtime to the host: logs go to the app's Logger, cookies go
 * through the WebView CookieManager, and tasks run on new threads. Responses are built as
 * WebResourceResponse objects. Several hooks return fixed answers: an empty user agent, every URL
 * counted as a Sonic URL, the network always reported valid, and no direct host address.
 */
package io.dcloud.common.sonic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import io.dcloud.sonic.SonicRuntime;
import io.dcloud.sonic.SonicSession;
import io.dcloud.common.adapter.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * @Description: Sonic调用客户端功能接口
 */
public class SonicRuntimeImpl extends SonicRuntime {

    public SonicRuntimeImpl(Context context) {
        super(context);
    }

    @Override
    public String getUserAgent() {
        return "";
    }

    @Override
    public String getCurrentUserAccount() {
        return "dcloud-sonic-master";
    }
    
    /**
     * Only INFO and ERROR have their own levels; VERBOSE, DEBUG, WARN and any other value are
     * logged at debug level.
     */
    @Override
    public void log(String tag, int level, String msg) {
        switch (level) {
            case Log.INFO:
                Logger.i(tag, msg);
                break;
            case Log.ERROR:
                Logger.e(tag, msg);
                break;
            default:
            	Logger.d(tag, msg);
                break;
        }
    }
    
    @Override
    public boolean isNetworkValid() {
        return true;
    }
    
    @Override
    public void showToast(CharSequence text, int duration) {
        
    }

    @Override
    public void notifyError(SonicSession session, String url, int errorCode) {
        // do nothing
    }

    @Override
    public boolean isSonicUrl(String url) {
        return true;
    }
    
    /**
     * Returns false without touching the cookie store when url is empty or the list is null or
     * empty. Otherwise it stores each cookie in order and returns true.
     */
    @Override
    public boolean setCookie(String url, List<String> cookies) {
        if (!TextUtils.isEmpty(url) && cookies != null && cookies.size() > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : cookies) {
                cookieManager.setCookie(url, cookie);
            }
            
            return true;
        }
        
        return false;
    }
    
    @Override
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
    
    @Override
    public void postTaskToThread(Runnable task, long delayMillis) {
        // Each task gets its own newly created thread named "SonicThread", started at once.
        new Thread(task, "SonicThread").start();
    }

    @Override
    public File getSonicCacheDir() {
        return super.getSonicCacheDir();
    }

    @Override
    public String getHostDirectAddress(String url) {
        return null;
    }
    
    @Override
    public Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers) {
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, data);
        // setResponseHeaders exists only from API 21, so on older devices the headers map is
        // dropped and only mime type, encoding and data are sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response.setResponseHeaders(headers);
        }
        
        return response;
    }
}
