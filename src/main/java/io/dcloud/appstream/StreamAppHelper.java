/*
 * Static helpers for launching streamed apps: they check and move an app's cached www files, parse
 * a stream launch URI into an app id plus intent extras, and fetch a per-device flag for injecting
 * geolocation script. parseStreamIntent is the main path. It takes the app id from the text after
 * "s/", then passes the query string through a chain of extract methods. Each of these removes one
 * known "__" parameter from the query and records it as an intent extra, and the intent data is
 * then rewritten with what remains. initGeolocationInjection loads a stored flag from the
 * "html5Geo" preferences into BaseInfo.injectionGeolocationJS and may schedule GeoLocationTask,
 * which asks the server for the flag, then applies, broadcasts and stores the answer.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.BuildProperties;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppHelper {
    /**
     * Scales dp by the default display's density and truncates toward zero; for example 10 dp at
     * density 2.75 gives 27 px.
     */
    public static int dpToPx(Activity activity, int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Returns true only when the app's www directory already exists under the cache path and holds
     * a non-empty manifest.json. If it is absent there but the base path has a non-empty manifest
     * and a completion flag, the www tree, the flag and appstream.json are copied into the cache.
     * That call still returns false, so only a later call reports the app as cached. Any exception
     * also gives false.
     */
    public static boolean ensureAppCached(String appId) {
        boolean cached;
        try {
            String cacheWwwPath = BaseInfo.sCacheFsAppsPath + appId + "/www/";
            if (new File(cacheWwwPath).exists()) {
                File file = new File(cacheWwwPath + "/manifest.json");
                cached = file.exists() && file.length() > 0;
            } else {
                String basePath = BaseInfo.sBaseFsAppsPath;
                File manifest = new File(basePath + appId + "/www/manifest.json");
                File completeFlag = new File(basePath + appId + "/flag_complete.flag");
                if (manifest.exists() && manifest.length() > 0 && completeFlag.exists()) {
                    DHFile.copyFile(basePath + appId + "/www/", BaseInfo.sCacheFsAppsPath + appId + "/www/", false, true);
                    DHFile.copyFile(basePath + appId + "/flag_complete.flag", BaseInfo.sCacheFsAppsPath + appId + "/flag_complete.flag", false, true);
                    DHFile.copyFile(basePath + appId + "/appstream.json", BaseInfo.sCacheFsAppsPath + appId + "/appstream.json", false, true);
                    // Deletion of the base copies starts only after all three copies have
                    // returned, and runs on its own thread so this call does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(basePath + appId + "/www/");
                                DHFile.deleteFile(basePath + appId + "/flag_complete.flag");
                                DHFile.deleteFile(basePath + appId + "/appstream.json");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                // Also reached when nothing was found to move, so a missing app and a just-moved
                // app look the same to the caller.
                cached = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cached = false;
        }
        return cached;
    }

    /**
     * Width of the default display in pixels, as a decimal string.
     */
    public static String getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return String.valueOf(displayMetrics.widthPixels);
    }

    public static void logTimestamp(String message) {
        // Whole seconds since the epoch; the milliseconds are dropped.
        long seconds = System.currentTimeMillis() / 1000;
        Logger.d("StreamApp_TimerLine", message + " TMSTP: " + seconds);
    }

    /**
     * Label of this application as resolved through the package manager.
     */
    public static String getAppName(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        return activity.getApplicationInfo().loadLabel(packageManager).toString();
    }

    /**
     * Null gives null. The text is encoded as UTF-8 bytes and read back through UnicodeInputStream
     * with the platform default charset name, and the bytes become a String in the default
     * charset. A read failure is logged and yields the empty string.
     */
    public static String decodeUnicodeText(String text) {
        ByteArrayInputStream byteArrayInputStream;
        if (text == null) {
            return null;
        }
        String decoded = "";
        try {
            byteArrayInputStream = new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            byteArrayInputStream = null;
        }
        if (byteArrayInputStream != null) {
            try {
                decoded = new String(IOUtil.getBytes(new UnicodeInputStream(byteArrayInputStream, Charset.defaultCharset().name())));
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("parseConfig error=" + e.getMessage());
            }
        }
        return decoded;
    }

    public static String getAppIdFromUrl(String url) {
        int queryStart = url.indexOf("?");
        int prefixStart = url.indexOf("s/");
        String appId = queryStart > 0 ? url.substring(prefixStart + "s/".length(), queryStart) : url.substring("s/".length() + prefixStart);
        int slashIndex = appId.indexOf("/");
        if (slashIndex > 0) {
            appId = appId.substring(0, slashIndex);
        }
        return appId;
    }

    /**
     * The app id in clipboard command text such as "streamapp://.../s/ABC/...", by the same rule
     * as getAppIdFromUrl. Text with no "s/" gives null.
     */
    public static String parseAppIdFromCommand(String command) {
        if (command == null || command.indexOf("s/") < 0) {
            return null;
        }
        return getAppIdFromUrl(command);
    }

    /**
     * Cuts the first "__am=t" out of the query and sets the boolean extra "__am"; the "&" around
     * it stays, so "a=1&__am=t&b=2" becomes "a=1&&b=2". Exceptions are printed and the query is
     * returned as it stood.
     */
    public static String extractAmFlag(Intent intent, String query) {
        try {
            if (query.contains("__am=t")) {
                int start = query.indexOf("__am=t");
                query = query.substring(0, start) + query.substring("__am=t".length() + start);
                intent.putExtra("__am", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Stores the raw value under the extra "__name__" and removes "__appname=value" together with
     * its trailing "&" if it has one, so "__appname=Foo&x=1" becomes "x=1".
     */
    public static String extractAppNameParam(Intent intent, String query) {
        try {
            if (query.contains("__appname=")) {
                int start = query.indexOf("__appname=");
                int valueStart = start + "__appname=".length();
                int valueEnd = query.indexOf("&", valueStart);
                // The value ends at the first "&" after it, or runs to the end. Unlike the other
                // value parameters, it is not URL-decoded.
                int end = (valueEnd == -1 || valueEnd < valueStart) ? query.length() : valueEnd;
                String value = query.substring(valueStart, end);
                intent.putExtra("__name__", value);
                // replace removes every occurrence of this exact text. When the parameter is last,
                // the "&" before it stays: "x=1&__appname=Foo" becomes "x=1&".
                query = query.replace("__appname=" + value + (valueEnd == -1 ? "" : "&"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Checks the five "__sc=" values in a fixed order and handles only the first one found. Its
     * text is cut out and its value is saved as the string extra "__sc". Matching is by substring,
     * so only the known text is cut and any characters after it stay in the query.
     */
    public static String extractScMode(Intent intent, String query) {
        try {
            if (query.contains("__sc=none")) {
                int start = query.indexOf("__sc=none");
                query = query.substring(0, start) + query.substring("__sc=none".length() + start);
                intent.putExtra("__sc", "none");
            } else if (query.contains("__sc=force")) {
                int start = query.indexOf("__sc=force");
                query = query.substring(0, start) + query.substring("__sc=force".length() + start);
                intent.putExtra("__sc", "force");
            } else if (query.contains("__sc=auto")) {
                int start = query.indexOf("__sc=auto");
                query = query.substring(0, start) + query.substring("__sc=auto".length() + start);
                intent.putExtra("__sc", "auto");
            } else if (query.contains("__sc=query")) {
                int start = query.indexOf("__sc=query");
                query = query.substring(0, start) + query.substring("__sc=query".length() + start);
                intent.putExtra("__sc", "query");
            } else if (query.contains("__sc=tipOnce")) {
                int start = query.indexOf("__sc=tipOnce");
                query = query.substring(0, start) + query.substring("__sc=tipOnce".length() + start);
                intent.putExtra("__sc", "tipOnce");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Same scheme as extractScMode for the "__scq" extra, with three values. Only the first match
     * in the order shown is taken.
     */
    public static String extractScqMode(Intent intent, String query) {
        try {
            if (query.contains("__scq=none")) {
                int start = query.indexOf("__scq=none");
                query = query.substring(0, start) + query.substring("__scq=none".length() + start);
                intent.putExtra("__scq", "none");
            } else if (query.contains("__scq=queryOnce")) {
                // checked before "__scq=query", which is a prefix of it
                int start = query.indexOf("__scq=queryOnce");
                query = query.substring(0, start) + query.substring("__scq=queryOnce".length() + start);
                intent.putExtra("__scq", "queryOnce");
            } else if (query.contains("__scq=query")) {
                int start = query.indexOf("__scq=query");
                query = query.substring(0, start) + query.substring("__scq=query".length() + start);
                intent.putExtra("__scq", "query");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * The text after "__direct_page=" up to the next "&" is URL-decoded as UTF-8 into the extra
     * "direct_page". For an appId that BaseInfo treats as wap2app, "__start_first_web__" is also
     * set. The undecoded text is what gets removed, so it matches the query exactly. For example
     * "__direct_page=a%2Fb&x=1" gives "a/b" and leaves "x=1".
     */
    public static String extractDirectPage(Intent intent, String query, String appId) {
        if (query.contains("__direct_page=")) {
            int start = query.indexOf("__direct_page=");
            int valueStart = start + "__direct_page=".length();
            int valueEnd = query.indexOf("&", valueStart);
            try {
                String value = query.substring(valueStart, (valueEnd == -1 || valueEnd < valueStart) ? query.length() : valueEnd);
                // Decoding runs before putExtra, so a decoding failure jumps to the catch with no
                // extra set and the query unchanged.
                intent.putExtra("direct_page", URLDecoder.decode(value, "UTF-8"));
                if (BaseInfo.isWap2AppAppid(appId)) {
                    intent.putExtra("__start_first_web__", true);
                }
                query = query.replace("__direct_page=" + value + (valueEnd == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return query;
    }

    /**
     * Same scheme as extractDirectPage. The decoded value goes into "__first_web_url__", and
     * "__start_first_web__" is set whatever the app id.
     */
    public static String extractAdUrl(Intent intent, String query) {
        if (query.contains("__adurl=")) {
            int start = query.indexOf("__adurl=");
            int valueStart = start + "__adurl=".length();
            int valueEnd = query.indexOf("&", valueStart);
            try {
                String value = query.substring(valueStart, (valueEnd == -1 || valueEnd < valueStart) ? query.length() : valueEnd);
                intent.putExtra("__first_web_url__", URLDecoder.decode(value, "UTF-8"));
                intent.putExtra("__start_first_web__", true);
                query = query.replace("__adurl=" + value + (valueEnd == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return query;
    }

    /**
     * Same scheme again: the decoded value goes into "__launch_path__". A decoding failure leaves
     * both the intent and the query unchanged.
     */
    public static String extractLaunchPath(Intent intent, String query) {
        if (query.contains("__launch_path=")) {
            int start = query.indexOf("__launch_path=");
            int valueStart = start + "__launch_path=".length();
            int valueEnd = query.indexOf("&", valueStart);
            try {
                String value = query.substring(valueStart, (valueEnd == -1 || valueEnd < valueStart) ? query.length() : valueEnd);
                intent.putExtra("__launch_path__", URLDecoder.decode(value, "UTF-8"));
                query = query.replace("__launch_path=" + value + (valueEnd == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return query;
    }

    /**
     * Returns the app id and, as side effects, moves the recognised parameters into extras,
     * replaces the intent data and sets "__start_from__" to 6. With no "s/" the intent is left
     * untouched and null is returned. The intent must carry data, since getDataString is
     * dereferenced at once.
     */
    public static String parseStreamIntent(Intent intent) {
        String dataString = intent.getDataString();
        int queryStart = dataString.indexOf("?");
        String appId = null;
        int prefixStart = dataString.indexOf("s/");
        if (prefixStart >= 0) {
            String query;
            if (queryStart > 0) {
                // The query is everything after the first "?".
                query = dataString.substring(queryStart + 1);
                appId = getAppIdFromUrl(dataString.substring(prefixStart, queryStart + 1));
            } else {
                query = "";
                appId = dataString.substring("s/".length() + prefixStart);
                int slashIndex = appId.indexOf("/");
                if (slashIndex > 0) {
                    appId = appId.substring(0, slashIndex);
                }
            }
            // The parameters are removed in this order: __am, __sc, __scq, __adurl, then
            // __direct_page, __launch_path and __appname. Each step takes the query the previous
            // step returned.
            String withoutAdUrl = extractAdUrl(intent, extractScqMode(intent, extractScMode(intent, extractAmFlag(intent, query))));
            String withoutDirectPage = extractDirectPage(intent, withoutAdUrl, appId);
            String remaining = extractAppNameParam(intent, extractLaunchPath(intent, withoutDirectPage));
            intent.setData(Uri.parse(dataString.substring(0, prefixStart) + remaining));
            intent.putExtra("__start_from__", 6);
        }
        return appId;
    }

    /**
     * Applies the same app id rule as parseStreamIntent but leaves the intent unchanged; it
     * returns null when the data has no "s/".
     */
    public static String getAppIdFromIntent(Intent intent) {
        String dataString = intent.getDataString();
        int queryStart = dataString.indexOf("?");
        int prefixStart = dataString.indexOf("s/");
        String appId = null;
        if (prefixStart >= 0) {
            appId = queryStart > 0 ? getAppIdFromUrl(dataString.substring(prefixStart, queryStart + 1)) : dataString.substring("s/".length() + prefixStart);
            int slashIndex = appId.indexOf("/");
            if (slashIndex > 0) {
                appId = appId.substring(0, slashIndex);
            }
        }
        return appId;
    }

    /**
     * The flag starts as the negation of the device's HTML5 geolocation check and is then replaced
     * by a value stored from an earlier server reply. A stored request time of 0 means none was
     * recorded, so the time is saved now and a request is made. Otherwise a request is made once
     * 86400000 ms (24 hours) have passed. The time is written only when none was recorded, so
     * later calls measure from that first time.
     */
    public static void initGeolocationInjection(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        BaseInfo.injectionGeolocationJS = !MobilePhoneModel.checkDeviceHtml5Geo();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("html5Geo", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("injectionGeolocationJS")) {
            BaseInfo.injectionGeolocationJS = sharedPreferences.getBoolean("injectionGeolocationJS", false);
        }
        long requestTime = sharedPreferences.getLong("html5GeoRequestTime", 0);
        boolean shouldRequest = false;
        if (0 == requestTime) {
            shouldRequest = true;
            // apply, which writes in the background, exists from API 9; older versions fall back
            // to commit, which writes synchronously.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                sharedPreferences.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).apply();
            } else {
                sharedPreferences.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).commit();
            }
        } else {
            long elapsed = System.currentTimeMillis() - requestTime;
            // query the server again at most once a day
            if (elapsed >= 86400000) {
                shouldRequest = true;
            }
        }
        if (shouldRequest) {
            // The task runs on the shared thread pool, so the network call does not block the
            // caller.
            ThreadPool.self().addThreadTask(new GeoLocationTask(applicationContext));
        }
    }

    /**
     * Posts form-encoded device fields to "device/location" under the base service URL. On a
     * non-empty JSON reply it sets BaseInfo.injectionGeolocationJS from "injectionGeolocationJS"
     * and broadcasts it within this package with FLAG 3001. It then saves the value in the
     * "html5Geo" preferences, where initGeolocationInjection reads it on later starts. A null or
     * empty reply changes nothing, and malformed JSON fails before any state is changed.
     */
    static class GeoLocationTask implements Runnable {
        private Context context;

        public GeoLocationTask(Context context) {
            // The application context is kept so that the queued task holds no reference to an
            // activity.
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            HashMap headers = new HashMap();
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            StringBuffer stringBuffer = new StringBuffer();
            // For Google-branded builds the manufacturer is sent, URL-encoded. The brand, model,
            // release and ROM fields are appended without encoding.
            stringBuffer.append("vd=").append(Build.BRAND.equals(MobilePhoneModel.GOOGLE) ? PdrUtil.encodeURL(Build.MANUFACTURER) : Build.BRAND).append("&");
            stringBuffer.append("md=").append(Build.MODEL).append("&");
            stringBuffer.append("os=").append(Build.VERSION.SDK_INT).append("&");
            stringBuffer.append("osN=").append(Build.VERSION.RELEASE).append("&");
            stringBuffer.append("romv=").append(MobilePhoneModel.getDeviceRomVersionName());
            try {
                // The build properties are appended only when non-empty, and a failure to read
                // them only skips this field.
                String buildPropertiesLimit = BuildProperties.getInstance().getBuildPropertiesLimit(this.context);
                if (!TextUtils.isEmpty(buildPropertiesLimit)) {
                    stringBuffer.append("&buildProperties=").append(buildPropertiesLimit);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(stringBuffer)) {
                byte[] response = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "device/location", stringBuffer.toString(), headers);
                if (response != null && response.length > 0) {
                    try {
                        // optBoolean gives false when the key is missing, so a reply without it
                        // turns injection off.
                        BaseInfo.injectionGeolocationJS = new JSONObject(new String(response)).optBoolean("injectionGeolocationJS");
                        Intent intent = new Intent();
                        intent.setAction("SERVER_SEND_BROAD_CAST");
                        intent.setPackage(this.context.getPackageName());
                        intent.putExtra("FLAG", 3001);
                        intent.putExtra("injectionGeolocationJS", BaseInfo.injectionGeolocationJS);
                        this.context.sendBroadcast(intent);
                        SharedPreferences sharedPreferences = this.context.getSharedPreferences("html5Geo", Context.MODE_PRIVATE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            sharedPreferences.edit().putBoolean("injectionGeolocationJS", BaseInfo.injectionGeolocationJS).apply();
                        } else {
                            sharedPreferences.edit().putBoolean("injectionGeolocationJS", BaseInfo.injectionGeolocationJS).commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
