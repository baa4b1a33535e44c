package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.BaseInfo;

import java.io.File;

/**
 * Where an app's files are: BaseInfo.sBaseFsAppsPath + appid.
 */
public class AppidUtils {

	/** The app folder, without a trailing "/". */
	public static String getAppFilePathByAppid(String appid) {
		return BaseInfo.sBaseFsAppsPath + appid;
	}

	public static String getWWWFilePathByAppid(String appid) {
		return getAppFilePathByAppid(appid) + "/www";
	}

	/**
	 * The appid of a file inside an app folder (the folder name right under the apps path), or
	 * null for a file elsewhere.
	 */
	public static String getAppidByFilepath(String filePath) {
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		String root = BaseInfo.sBaseFsAppsPath;
		if (root == null || !filePath.startsWith(root)) {
			return null;
		}
		String rest = filePath.substring(root.length());
		int end = rest.indexOf('/');
		// With an apps path of "/data/apps/", "/data/apps/A1/www/x" gives "A1". The apps path
		// itself gives "", not null.
		return end < 0 ? rest : rest.substring(0, end);
	}

	/**
	 * Forgets what is kept for an app outside its folder: its "pdr" keys and its cached copy.
	 */
	public static void clearData(String appid) {
		SP.removeBundleData("pdr", appid + "LAUNCHTYPE");
		SP.removeBundleData("pdr", appid + "_no_splash_at_server");
		SP.removeBundleData("pdr", appid + "_smart_update_need_update");
		// The cached copy lives under sCacheFsAppsPath and is deleted with all its contents.
		StorageUtils.delete(new File(BaseInfo.sCacheFsAppsPath + appid));
	}
}
