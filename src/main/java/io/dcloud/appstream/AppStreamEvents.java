package io.dcloud.appstream;

import android.text.TextUtils;

import java.util.HashSet;

/**
 * Remembers, inside this process, the apps whose pages zip failed to download. Such an app is
 * not started from its cache; its pages are fetched again first.
 */
public class AppStreamEvents {
    /**
     * Created on first use under the class lock; the remembered failures last only as long as the
     * process does.
     */
    private static AppStreamEvents instance;
    private final HashSet<String> failedApps = new HashSet<String>();

    public static synchronized AppStreamEvents getInstance() {
        if (instance == null) {
            instance = new AppStreamEvents();
        }
        return instance;
    }

    /**
     * Called with the appid when its pages zip failed, and with "" when the pages zip came
     * through. The download service fetches one pages zip at a time, so a success clears every
     * remembered failure.
     */
    public synchronized void onPagesZipResult(String appid) {
        // Null or empty is the success signal and clears everything: failures of A and B followed
        // by "" leave none.
        if (TextUtils.isEmpty(appid)) {
            failedApps.clear();
        } else {
            // A repeated failure of one app is kept only once.
            failedApps.add(appid);
        }
    }

    /** True when the pages zip of this app failed and has not come through since. */
    public synchronized boolean shouldDownloadPages(String appid) {
        // A null appid never counts as failed.
        return appid != null && failedApps.contains(appid);
    }
}
