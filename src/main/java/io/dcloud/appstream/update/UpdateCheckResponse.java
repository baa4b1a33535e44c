package io.dcloud.appstream.update;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of base+"check/update/list/v2". Format:
 * <pre>
 * {
 *   "base": {"code": 0, "url": "&lt;base update download url&gt;"},
 *   "apps": [
 *     {"appid": "&lt;id&gt;", "sitemap": {...}, "url": "&lt;download url&gt;", "package": "wgt"}
 *   ]
 * }
 * </pre>
 * base.code 0 means a base update is available at base.url. For each app, "sitemap" is the new
 * sitemap (an object, or the same JSON as a string), "url" the package to download and "package"
 * "wgt" for a full package (anything else is a patch). Every key may be missing: "base" gives no
 * status, "apps" an empty list, "sitemap" null, other keys "" or 0.
 */
public class UpdateCheckResponse {
    /**
     * Null when the reply has no base object.
     */
    private UpdateStatus baseStatus;
    /**
     * Never null; empty when the reply has no apps.
     */
    private ArrayList<UpdateItem> apps = new ArrayList<UpdateItem>();

    /** Returns null when the text is not a JSON object. */
    public static UpdateCheckResponse parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            UpdateCheckResponse res = new UpdateCheckResponse();
            JSONObject base = obj.optJSONObject("base");
            if (base != null) {
                // A base without code gets -1, so it never reads as an update; a missing url
                // becomes "".
                res.baseStatus = new UpdateStatus(base.optInt("code", -1), base.optString("url"));
            }
            JSONArray list = obj.optJSONArray("apps");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    // Entries that are not objects are skipped, so apps may be shorter than the
                    // array.
                    JSONObject app = list.optJSONObject(i);
                    if (app != null) {
                        UpdateItem item = new UpdateItem();
                        item.appId = app.optString("appid");
                        // Both a missing key and JSON null give null; an object becomes its JSON
                        // text, e.g. {"a":1}, and a string is kept as it is.
                        item.siteMap = app.isNull("sitemap") ? null : app.opt("sitemap").toString();
                        item.downloadUrl = app.optString("url");
                        // Missing appid, url or package keys read as "" through optString.
                        item.packageType = app.optString("package");
                        res.apps.add(item);
                    }
                }
            }
            return res;
        } catch (JSONException e) {
            // Text that is not a JSON object gives null rather than an empty response, so callers
            // must check for it.
            e.printStackTrace();
        }
        return null;
    }

    public UpdateStatus getBaseStatus() {
        return baseStatus;
    }

    public ArrayList<UpdateItem> getApps() {
        return apps;
    }

    public static class UpdateStatus {
        private int code;
        private String url;

        UpdateStatus(int code, String url) {
            this.code = code;
            this.url = url;
        }

        /** 0 when an update is available. */
        public int getCode() {
            return code;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class UpdateItem {
        private String appId;
        private String siteMap;
        private String downloadUrl;
        private String packageType;

        public String getAppId() {
            return appId;
        }

        /** The sitemap as raw JSON text, or null when the reply has none. */
        public String getSiteMap() {
            return siteMap;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        /** "wgt" for a full package; anything else is a patch. */
        public String getPackageType() {
            return packageType;
        }
    }
}
