/*
 * Stand-in for the host runtime's DeviceInfo: the application context and the runtime's file
 * layout. initPath roots everything in the app's files dir:
 *   <files>/            sBaseFsRootPath, StringConst.STREAMAPP_KEY_ROOTPATH
 *   <files>/apps/       BaseInfo.sBaseFsAppsPath (downloaded apps)
 *   <files>/cache/apps/ BaseInfo.sCacheFsAppsPath (the copies apps run from)
 *   <files>/w2a/        BaseInfo.sBaseWap2AppTemplatePath
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

public class DeviceInfo {
	public static Context sApplicationContext;
	public static String sPackageName;
	public static String sBaseFsRootPath;

	public static void initPath(Context context) {
		sApplicationContext = context.getApplicationContext();
		sPackageName = context.getPackageName();
		sBaseFsRootPath = context.getFilesDir().getPath() + "/";
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath;
		BaseInfo.sBaseFsAppsPath = sBaseFsRootPath + "apps/";
		BaseInfo.sCacheFsAppsPath = sBaseFsRootPath + "cache/apps/";
		BaseInfo.sBaseWap2AppTemplatePath = sBaseFsRootPath + "w2a/";
	}
}
