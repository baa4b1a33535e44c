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
     * Converts dp to pixels and truncates the result: 10 dp at density 2.75 gives 27, not 27.5.
     */
    public static int dpToPx(Activity activity, int i) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) (((float) i) * displayMetrics.density);
    }

    /**
     * True only when the cache copy already has a non-empty manifest.json. If only the base copy
     * is complete (non-empty manifest plus the flag file), it is copied into the cache and this
     * call still returns false; a later call finds the cached copy. Any exception also gives
     * false.
     */
    public static boolean ensureAppCached(String str) {
        boolean z;
        try {
            String str2 = BaseInfo.sCacheFsAppsPath + str + "/www/";
            if (new File(str2).exists()) {
                File file = new File(str2 + "/manifest.json");
                z = (!file.exists() || file.length() <= 0) ? false : true;
            } else {
                String str3 = BaseInfo.sBaseFsAppsPath;
                File file2 = new File(str3 + str + "/www/manifest.json");
                File file3 = new File(str3 + str + "/flag_complete.flag");
                if (file2.exists() && file2.length() > 0 && file3.exists()) {
                    DHFile.copyFile(str3 + str + "/www/", BaseInfo.sCacheFsAppsPath + str + "/www/", false, true);
                    DHFile.copyFile(str3 + str + "/flag_complete.flag", BaseInfo.sCacheFsAppsPath + str + "/flag_complete.flag", false, true);
                    DHFile.copyFile(str3 + str + "/appstream.json", BaseInfo.sCacheFsAppsPath + str + "/appstream.json", false, true);
                    final String str4 = str3;
                    final String str5 = str;
                    // The base copy is deleted only after all three copies are made. Deletion runs
                    // on its own thread so the caller does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(str4 + str5 + "/www/");
                                DHFile.deleteFile(str4 + str5 + "/flag_complete.flag");
                                DHFile.deleteFile(str4 + str5 + "/appstream.json");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                z = false;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            z = false;
        }
        return z;
    }

    public static String getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return String.valueOf(displayMetrics.widthPixels);
    }

    public static void logTimestamp(String str) {
        // Logged in whole seconds, not milliseconds.
        Long valueOf = Long.valueOf(System.currentTimeMillis() / 1000);
        Logger.d("StreamApp_TimerLine", str + " TMSTP: " + valueOf.toString());
    }

    public static String getAppName(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        return activity.getApplicationInfo().loadLabel(packageManager).toString();
    }

    /**
     * A null input gives null. If reading the stream fails, the result is "".
     */
    public static String decodeUnicodeText(String str) {
        ByteArrayInputStream byteArrayInputStream;
        if (str == null) {
            return null;
        }
        String str2 = "";
        try {
            byteArrayInputStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            byteArrayInputStream = null;
        }
        if (byteArrayInputStream != null) {
            try {
                str2 = new String(IOUtil.getBytes(new UnicodeInputStream(byteArrayInputStream, Charset.defaultCharset().name())));
            } catch (IOException e2) {
                e2.printStackTrace();
                Logger.e("parseConfig error=" + e2.getMessage());
            }
        }
        return str2;
    }

    /**
     * Takes the text after the first "s/", cut at "?" when one is present, then cut at the first
     * "/". For example, "s/ABC/index.html?k=v" gives "ABC".
     */
    public static String getAppIdFromUrl(String str) {
        int indexOf = str.indexOf("?");
        int indexOf2 = str.indexOf("s/");
        String substring = indexOf > 0 ? str.substring(indexOf2 + "s/".length(), indexOf) : str.substring("s/".length() + indexOf2);
        indexOf = substring.indexOf("/");
        if (indexOf > 0) {
            substring = substring.substring(0, indexOf);
        }
        return substring;
    }

    /**
     * The app id in clipboard command text such as "streamapp://.../s/ABC/...", by the same rule
     * as getAppIdFromUrl. Text with no "s/" gives null.
     */
    public static String parseAppIdFromCommand(String str) {
        if (str == null || str.indexOf("s/") < 0) {
            return null;
        }
        return getAppIdFromUrl(str);
    }

    public static String extractAmFlag(Intent intent, String str) {
        try {
            // Removes only the first "__am=t" and leaves the surrounding "&" separators in place.
            if (str.contains("__am=t")) {
                int indexOf = str.indexOf("__am=t");
                str = str.substring(0, indexOf) + str.substring("__am=t".length() + indexOf);
                intent.putExtra("__am", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String extractAppNameParam(Intent intent, String str) {
        try {
            if (str.contains("__appname=")) {
                int indexOf = str.indexOf("__appname=");
                int length = indexOf + "__appname=".length();
                int indexOf2 = str.indexOf("&", length);
                // The value ends at the first "&" after it, or runs to the end. Unlike the other
                // value parameters, it is not URL-decoded.
                int end = (indexOf2 == -1 || indexOf2 < length) ? str.length() : indexOf2;
                String substring = str.substring(length, end);
                intent.putExtra("__name__", substring);
                // String.replace removes every occurrence of this text, not only the one that was
                // read.
                str = str.replace("__appname=" + substring + (indexOf2 == -1 ? "" : "&"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Only the first mode matched, in this order, is taken. Any other "__sc=" text stays in the
     * string.
     */
    public static String extractScMode(Intent intent, String str) {
        try {
            if (str.contains("__sc=none")) {
                int indexOf = str.indexOf("__sc=none");
                str = str.substring(0, indexOf) + str.substring("__sc=none".length() + indexOf);
                intent.putExtra("__sc", "none");
            } else if (str.contains("__sc=force")) {
                int indexOf = str.indexOf("__sc=force");
                str = str.substring(0, indexOf) + str.substring("__sc=force".length() + indexOf);
                intent.putExtra("__sc", "force");
            } else if (str.contains("__sc=auto")) {
                int indexOf = str.indexOf("__sc=auto");
                str = str.substring(0, indexOf) + str.substring("__sc=auto".length() + indexOf);
                intent.putExtra("__sc", "auto");
            } else if (str.contains("__sc=query")) {
                int indexOf = str.indexOf("__sc=query");
                str = str.substring(0, indexOf) + str.substring("__sc=query".length() + indexOf);
                intent.putExtra("__sc", "query");
            } else if (str.contains("__sc=tipOnce")) {
                int indexOf = str.indexOf("__sc=tipOnce");
                str = str.substring(0, indexOf) + str.substring("__sc=tipOnce".length() + indexOf);
                intent.putExtra("__sc", "tipOnce");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String extractScqMode(Intent intent, String str) {
        try {
            if (str.contains("__scq=none")) {
                int indexOf = str.indexOf("__scq=none");
                str = str.substring(0, indexOf) + str.substring("__scq=none".length() + indexOf);
                intent.putExtra("__scq", "none");
            } else if (str.contains("__scq=queryOnce")) {
                // checked before "__scq=query", which is a prefix of it
                int indexOf = str.indexOf("__scq=queryOnce");
                str = str.substring(0, indexOf) + str.substring("__scq=queryOnce".length() + indexOf);
                intent.putExtra("__scq", "queryOnce");
            } else if (str.contains("__scq=query")) {
                int indexOf = str.indexOf("__scq=query");
                str = str.substring(0, indexOf) + str.substring("__scq=query".length() + indexOf);
                intent.putExtra("__scq", "query");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String extractDirectPage(Intent intent, String str, String str2) {
        if (str.contains("__direct_page=")) {
            int indexOf = str.indexOf("__direct_page=");
            int length = indexOf + "__direct_page=".length();
            int indexOf2 = str.indexOf("&", length);
            try {
                String substring = str.substring(length, (indexOf2 == -1 || indexOf2 < length) ? str.length() : indexOf2);
                // If decoding fails, both the string and the direct_page extra stay unchanged.
                intent.putExtra("direct_page", URLDecoder.decode(substring, "UTF-8"));
                // For wap2app app ids, the first web page is also requested, in the same way
                // __adurl requests it.
                if (BaseInfo.isWap2AppAppid(str2)) {
                    intent.putExtra("__start_first_web__", true);
                }
                str = str.replace("__direct_page=" + substring + (indexOf2 == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    public static String extractAdUrl(Intent intent, String str) {
        if (str.contains("__adurl=")) {
            int indexOf = str.indexOf("__adurl=");
            int length = indexOf + "__adurl=".length();
            int indexOf2 = str.indexOf("&", length);
            try {
                String substring = str.substring(length, (indexOf2 == -1 || indexOf2 < length) ? str.length() : indexOf2);
                intent.putExtra("__first_web_url__", URLDecoder.decode(substring, "UTF-8"));
                intent.putExtra("__start_first_web__", true);
                str = str.replace("__adurl=" + substring + (indexOf2 == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    public static String extractLaunchPath(Intent intent, String str) {
        if (str.contains("__launch_path=")) {
            int indexOf = str.indexOf("__launch_path=");
            int length = indexOf + "__launch_path=".length();
            int indexOf2 = str.indexOf("&", length);
            try {
                String substring = str.substring(length, (indexOf2 == -1 || indexOf2 < length) ? str.length() : indexOf2);
                intent.putExtra("__launch_path__", URLDecoder.decode(substring, "UTF-8"));
                str = str.replace("__launch_path=" + substring + (indexOf2 == -1 ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Returns null and leaves the intent unchanged when the data has no "s/". When there is no
     * "?", the app id is the text after "s/" up to the first "/".
     */
    public static String parseStreamIntent(Intent intent) {
        String dataString = intent.getDataString();
        int indexOf = dataString.indexOf("?");
        String str = null;
        int indexOf2 = dataString.indexOf("s/");
        if (indexOf2 >= 0) {
            String query;
            if (indexOf > 0) {
                query = dataString.substring(indexOf + 1);
                str = getAppIdFromUrl(dataString.substring(indexOf2, indexOf + 1));
            } else {
                query = "";
                str = dataString.substring("s/".length() + indexOf2);
                int slashIndex = str.indexOf("/");
                if (slashIndex > 0) {
                    str = str.substring(0, slashIndex);
                }
            }
            // Each step removes its parameter from the query and stores it as an extra. Whatever
            // is left goes back into the data URI.
            String extractAdUrl = extractAdUrl(intent, extractScqMode(intent, extractScMode(intent, extractAmFlag(intent, query))));
            String extractDirectPage = extractDirectPage(intent, extractAdUrl, str);
            String remaining = extractAppNameParam(intent, extractLaunchPath(intent, extractDirectPage));
            intent.setData(Uri.parse(dataString.substring(0, indexOf2) + remaining));
            intent.putExtra("__start_from__", 6);
        }
        return str;
    }

    /**
     * Uses the same app id rule as parseStreamIntent but does not modify the intent.
     */
    public static String getAppIdFromIntent(Intent intent) {
        String dataString = intent.getDataString();
        int indexOf = dataString.indexOf("?");
        int indexOf2 = dataString.indexOf("s/");
        String str = null;
        if (indexOf2 >= 0) {
            str = indexOf > 0 ? getAppIdFromUrl(dataString.substring(indexOf2, indexOf + 1)) : dataString.substring("s/".length() + indexOf2);
            indexOf = str.indexOf("/");
            if (indexOf > 0) {
                str = str.substring(0, indexOf);
            }
        }
        return str;
    }

    public static void initGeolocationInjection(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        // The default comes from the device check. A value stored from an earlier server reply
        // overrides it.
        BaseInfo.injectionGeolocationJS = !MobilePhoneModel.checkDeviceHtml5Geo();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("html5Geo", 0);
        if (sharedPreferences.contains("injectionGeolocationJS")) {
            BaseInfo.injectionGeolocationJS = sharedPreferences.getBoolean("injectionGeolocationJS", false);
        }
        long j = sharedPreferences.getLong("html5GeoRequestTime", 0);
        boolean z = false;
        // The first call records the time and queries the server at once. Later calls query once
        // 86400000 ms (24 h) have passed since the recorded time.
        if (0 == j) {
            z = true;
            // apply() exists from API 9 on. Older versions fall back to commit(), which blocks.
            if (Build.VERSION.SDK_INT >= 9) {
                sharedPreferences.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).apply();
            } else {
                sharedPreferences.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).commit();
            }
        } else {
            long currentTimeMillis = System.currentTimeMillis() - j;
            // query the server again at most once a day
            if (currentTimeMillis >= 86400000) {
                z = true;
            }
        }
        if (z) {
            ThreadPool.self().addThreadTask(new GeoLocationTask(applicationContext));
        }
    }

    /**
     * Keeps only the application context, so a queued task does not hold on to an Activity.
     */
    static class GeoLocationTask implements Runnable {
        private Context context;

        public GeoLocationTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            HashMap hashMap = new HashMap();
            hashMap.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            StringBuffer stringBuffer = new StringBuffer();
            // Only the manufacturer name is URL-encoded, and only for the Google brand. The other
            // values go into the form body unchanged.
            stringBuffer.append("vd=").append(Build.BRAND.equals(MobilePhoneModel.GOOGLE) ? PdrUtil.encodeURL(Build.MANUFACTURER) : Build.BRAND).append("&");
            stringBuffer.append("md=").append(Build.MODEL).append("&");
            stringBuffer.append("os=").append(Build.VERSION.SDK_INT).append("&");
            stringBuffer.append("osN=").append(Build.VERSION.RELEASE).append("&");
            stringBuffer.append("romv=").append(MobilePhoneModel.getDeviceRomVersionName());
            try {
                // The build properties part is optional. If reading it fails, the rest of the body
                // is still sent.
                String buildPropertiesLimit = BuildProperties.getInstance().getBuildPropertiesLimit(this.context);
                if (!TextUtils.isEmpty(buildPropertiesLimit)) {
                    stringBuffer.append("&buildProperties=").append(buildPropertiesLimit);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(stringBuffer)) {
                byte[] httpPost = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "device/location", stringBuffer.toString(), hashMap);
                // A null or empty response leaves the current setting unchanged.
                if (httpPost != null && httpPost.length > 0) {
                    try {
                        // Invalid JSON throws before this assignment, so nothing changes. A reply
                        // without the key sets false.
                        BaseInfo.injectionGeolocationJS = new JSONObject(new String(httpPost)).optBoolean("injectionGeolocationJS");
                        Intent intent = new Intent();
                        intent.setAction("SERVER_SEND_BROAD_CAST");
                        // Restricting the broadcast to this package keeps other apps from
                        // receiving it.
                        intent.setPackage(this.context.getPackageName());
                        intent.putExtra("FLAG", 3001);
                        intent.putExtra("injectionGeolocationJS", BaseInfo.injectionGeolocationJS);
                        this.context.sendBroadcast(intent);
                        // Persisting the server's value lets the next initGeolocationInjection
                        // call start from it.
                        SharedPreferences sharedPreferences = this.context.getSharedPreferences("html5Geo", 0);
                        if (Build.VERSION.SDK_INT >= 9) {
                            sharedPreferences.edit().putBoolean("injectionGeolocationJS", BaseInfo.injectionGeolocationJS).apply();
                        } else {
                            sharedPreferences.edit().putBoolean("injectionGeolocationJS", BaseInfo.injectionGeolocationJS).commit();
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }
}
