/*
 * Parses each stream app's appstream.json manifest into an AppTask holding PageTasks and
 * FileTasks, and answers status queries from it: 0 pending, 1 done, 2 failed, and 3 for "not a
 * page". A directory completion marker checked through StorageUtils makes the app and page checks
 * answer 1 without reading the manifest. One parsed AppTask is kept in a static slot and reused
 * while queries name the same appid. Download results go out as a broadcast whose action is the
 * package name plus a fixed suffix. The same class resolves the wap2app template on disk, builds
 * per-app file paths and service URLs, and removes an installed app's files, icon, shortcut and
 * stored keys.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.AppTask;
import io.dcloud.streamdownload.PageTask;
import io.dcloud.streamdownload.FileTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 串流应用工具类
 */
public class AppStreamUtils implements IReflectAble {
	/**
	 * Reads StringConst on every call instead of caching the value, so every URL built below uses
	 * the current base service address.
	 */
	public static String URL_ROOT(){return StringConst.STREAMAPP_KEY_BASESERVICEURL();}
	
	public static final int CONTRACT_TYPE_SINGLE_FILE = 0;
	public static final int CONTRACT_TYPE_ZIP_FILE = 1;
	public static final int CONTRACT_TYPE_STREAM_JSON = 2;
	public static final int CONTRACT_TYPE_STREAM_PAGE = 3;
	public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4;
	
	public final static int CONTRACT_TYPE_STREAM_APP = 5;
	public final static int CONTRACT_TYPE_PAGE_ZIP = 6;
	public final static int CONTRACT_TYPE_IDLE_ZIP = 7;
	public final static int CONTRACT_TYPE_WAP2APP_INDEX_ZIP = 8;
	
	public final static int PRIORITY_MIN = 1;
	/**
	 * parseAppJson gives the idle pseudo-page PRIORITY_MAX and every ordinary page
	 * PRIORITY_NORMAL, while the index page is set to the literal 1, which equals PRIORITY_MIN.
	 */
	public final static int PRIORITY_MAX = 200;
	public final static int PRIORITY_APP_LIST = 0;  // 应用入口
	public final static int PRIORITY_NORMAL = 100;  // 正常页面
	
	// 串流应用下载完成广播通知相关
	public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";
	public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";		// 下载的文件是否完整
	public static final String CONTRACT_INTENT_EXTRA_URL = "url";			// 下载文件的路径
	public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";		// 已下载完成的文件路径
	public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";		// 所属应用ID
	public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";			// 该filepath标识
	public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";			// 请求类型
	public static final String CONTRACT_INTENT_EXTRA_CODE = "code";			// 错误类型
	/**
	 * FAIL and PAGE_FAILED share the value 2, so a receiver cannot tell them apart by status
	 * alone; the check methods below return these same numbers, mostly as bare literals.
	 */
	public static final int CONTRACT_STATUS_UNFINISHED = 0;
	public static final int CONTRACT_STATUS_SUCCESS = 1;
	public static final int CONTRACT_STATUS_FAIL = 2;
	public static final int CONTRACT_STATUS_PAGE_FAILED = 2;
	public static final int CONTRACT_STATUS_NOT_FOUND = 3;
	
	/**
	 * These names are appended to BaseInfo.sBaseWap2AppTemplatePath; the _TEMP folder holds the
	 * previous template while a new copy or unzip fills F_WAP2APP.
	 */
	public static final String F_WAP2APP = "wap2app__template/";
	public static final String F_WAP2APP_ZIP = "wap2app__template.zip";
	public static final String F_WAP2APP_TEMP = "wap2app_temp/";
	public static void sendDownloadFinishBroadcast(Context act, String url, String filePath, String appid, String flag,
			int type, int status) {
		// Passes -1 as the code when the caller has no error code to report.
		sendDownloadFinishBroadcast(act, url, filePath, appid, flag, type, status, -1);
	}
	public static void sendDownloadFinishBroadcast(Context act, String url, String filePath, String appid, String flag,
			int type, int status, int code) {

		// The action is the package name plus the suffix, so a package "com.example.app"
		// broadcasts "com.example.app.streamdownload.downloadfinish"; receivers must register for
		// that exact string.
		Intent intent = new Intent(act.getPackageName() + CONTRACT_BROADCAST_ACTION);
		intent.putExtra(CONTRACT_INTENT_EXTRA_STATUS, status);
		intent.putExtra(CONTRACT_INTENT_EXTRA_URL, url);
		intent.putExtra(CONTRACT_INTENT_EXTRA_FILE, filePath);
		intent.putExtra(CONTRACT_INTENT_EXTRA_APPID, appid);
		intent.putExtra(CONTRACT_INTENT_EXTRA_FLAG, flag);
		intent.putExtra(CONTRACT_INTENT_EXTRA_TYPE, type);
		intent.putExtra(CONTRACT_INTENT_EXTRA_CODE, code);
		
		act.sendBroadcast(intent);
	}
	
	/**
	 * The one cached manifest, shared by every status check that goes through loadAppInfo; it
	 * changes whenever a different appid is requested.
	 */
	private static AppTask cachedAppInfo = null;
	private static AppTask loadAppInfo(String appid) {
		// This is a single-entry cache keyed by appid. A hit refreshes the task's state instead of
		// reparsing the JSON, and a different appid replaces the entry; one without a JSON file gets
		// null.
		if (cachedAppInfo!= null && appid.equals(cachedAppInfo.getAppId())) {
			cachedAppInfo.updateState(true);
			return cachedAppInfo;
		}
		String filePath = getJsonFilePath(appid);
		if (new File(filePath).exists()) {
			cachedAppInfo = parseAppJson(filePath, appid);
			return cachedAppInfo;
		}
		return null;
	}
	
	/**
	 * 检查文件的有效性
	 * @param filePath
	 * @return
	 */
	public static boolean checkFilepathValidity(String filePath) {
		// The appid comes from the path itself, and the file counts as valid only if the app's
		// manifest lists it; no manifest means false.
		String appid = AppidUtils.getAppidByFilepath(filePath);
		AppTask appInfo = loadAppInfo(appid);
		if (appInfo != null) {
			List<FileTask> files = appInfo.getFiles();
			// FileTask paths are plain file paths, so the URL scheme must be stripped before the
			// equals comparison.
			if (filePath.startsWith("file://")) {
				filePath = filePath.substring("file://".length());
			}
			for (FileTask fi : files) {
				if (filePath.equals(fi.getFilePath())) {
					return true;
				}
		
			}
		}
		return false;
	}
	
	public static int checkAppStatus(String appid) {
		String appPath = AppidUtils.getAppFilePathByAppid(appid);
		// The completion marker wins over the manifest, so an app with the marker reports 1 even
		// when no appstream.json exists.
		if (StorageUtils.checkDirResourceComplete(appPath, appid)) {
			return 1;
		}
		AppTask ai = loadAppInfo(appid);
		if (ai == null) {   // 读取应用信息失败
			return 2;
		}
		// Manifest states 0 and 1 pass through unchanged; 2 and any other value, for example 5,
		// become 2.
		switch (ai.getState()) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
		default:
			return 2;
		}
	}
	
	public static void createCompletedFile(String appid) {
		String appPath = AppidUtils.getAppFilePathByAppid(appid);
		// Writes the marker that checkAppStatus, hasCompletedFile, checkPageOrResourceStatus and
		// checkPageStatus treat as "fully downloaded".
		StorageUtils.putDirResourceCompleteFile(appPath);
	}
	public static boolean hasCompletedFile(String appid) {
		String path = AppidUtils.getAppFilePathByAppid(appid);
		return StorageUtils.checkDirResourceComplete(path, appid);
	}
	/**
	 * 检查页面或资源的状态
	 * 0  表示正在下载或未下载
	 * 1 表示下载完成
	 * 2 表示下载失败
	 * @param filePath
	 * @param appid
	 * @return
	 */
	public static int checkPageOrResourceStatus(String filePath, String appid) {
		int status = 0;
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		// A missing file fails before the marker is checked, so even a completed app reports 2 for
		// a path that is not on disk.
		if (!new File(filePath).exists()) {
			DownloadLogger.log("AppStreamUtils#checkPageOrResourceStatus : not exist " + filePath);
			return CONTRACT_STATUS_PAGE_FAILED;
		}
		//如果appid目录下存在下载完成标志，则直接成功。
		if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
			return 1;
		}
		status = AppStreamUtils.checkPageStatus(filePath, appid);
		// 3 means the path matched no page. For example, a listed image gets 3 from
		// checkPageStatus and then 1 from checkResourceStatus, because its existence was already
		// confirmed above.
		if (status == 3) {
			// 不是页面，可能是资源文件
			DownloadLogger.log("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
			status = AppStreamUtils.checkResourceStatus(filePath);
		}
		return status;
	}
	/**
	 * 检查页面的状态，不是页面时返回3
	 * 
	 * @param filePath
	 * @param appid
	 * @return
	 */
	public static int checkPageStatus(String filePath, String appid) {
		if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
			return 1;
		}
		
		AppTask appInfo = loadAppInfo(appid);
		// Without a manifest every path is a failed page, never 3, so checkPageOrResourceStatus
		// does not fall through to the resource check in that case.
		if (appInfo != null) {
			if (filePath.startsWith("file://")) {
				filePath = filePath.substring("file://".length());
			}
			List<PageTask> pages = appInfo.getPages();
			for (PageTask pi : pages) {
				// Only each page's own file path is compared; a resource path matches no page and
				// ends at return 3.
				if (pi.getFilePath().equals(filePath)) {
					switch (pi.getState()) {
					case 0:
						return 0;
					case 1:
						return 1;
					case 2:
					default:
						return 2;
					}
				}
			}
		} else {
			return CONTRACT_STATUS_PAGE_FAILED;
		}
		return 3;
	}
	
	public static int checkResourceStatus(String filePath) {
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		// Looks only at existence, so it never reports 0 (pending).
		return new File(filePath).exists() ? 1 : 2;
	}
	
	public static AppTask parseAppJson(String filePath, String appid) {
		byte[] contentBytes = null;
		String content = "";
		try {
			// When readAll returns null, content stays "", new JSONObject("") throws, and the
			// method returns null through the JSONException branch.
			contentBytes = DHFile.readAll(filePath);
			if(contentBytes != null) {
				// Decodes with the platform default charset.
				content = new String(contentBytes);
			} else {
				DownloadLogger.log("AppStreamUtils#parseAppJson : FileNotFoundException.");
			}
		} catch (Exception e) {
			DownloadLogger.log("AppStreamUtils#parseAppJson : IOException.");
			e.printStackTrace();
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
			return null;
		}
		AppTask appinfo;
		try {
			JSONObject json = new JSONObject(content);
			// getString throws when "rooturl" is missing, so a manifest without it yields null
			// rather than a partial task.
			String rooturl = json.getString("rooturl");
			appinfo = new AppTask(rooturl, appid);
			// loadAppInfo compares this field with the requested appid to find its cached entry.
			appinfo.setAppId(appid);
			JSONObject indexpage = json.optJSONObject("index");
			if(indexpage != null) {
				PageTask index = parsePage(indexpage, rooturl, appid);
				// An index object with an empty or missing href aborts the whole manifest, unlike
				// ordinary pages, which are just skipped.
				if (index == null) {
					throw new JSONException("index has no href");
				}
				appinfo.setCurrentPage(index);
				index.setAppTask(appinfo);
				index.setPriority(1);
				index.setIndex(true);
				// isNull is true for a missing key and for JSON null, so each zip URL is set only
				// when the manifest supplies a value.
				if(!indexpage.isNull("zip")) {
					index.setIndexZipUrl(indexpage.optString("zip"));
				}
				if (!indexpage.isNull("zip_pages")) {
					index.setPagesZipUrl(indexpage.optString("zip_pages"));
				}
				if (!indexpage.isNull("zip_idle")) {
					index.setIdleZipUrl(indexpage.optString("zip_idle"));
				}
			}
			JSONObject pages = json.optJSONObject("pages");
			if (pages != null) {
				for (Iterator<String> it = pages.keys(); it.hasNext();) {
					String key = it.next();
					// Each entry must be an object; a non-object value makes getJSONObject throw
					// and the whole parse return null.
					JSONObject page = pages.getJSONObject(key);
					PageTask pageinfo = parsePage(page, rooturl, appid);
					if (pageinfo == null) {
						continue;
					}
					pageinfo.setKey(key);
					pageinfo.setAppTask(appinfo);
					pageinfo.setPriority(PRIORITY_NORMAL);
					appinfo.addPage(pageinfo);
				}
			}
			
			// == idle start ================================================
			JSONObject idle = json.optJSONObject("idle");
			// The idle pseudo-page has no page file of its own, only resources. Unlike parsePage
			// resources, each one is marked state 1 when it is already on disk.
			if (idle != null) {
				PageTask pageTask = new PageTask(rooturl + "idle", "idle", appid);
				JSONArray resources = idle.optJSONArray("resources");
				if (resources != null) {
					for (int i = 0, sz = resources.length(); i < sz; i++) {
						String resurl = resources.optString(i);
						if (!resurl.equals("")) {
							String url = rooturl + encodeUrlPath(resurl);
							FileTask rs = new FileTask(url, resurl, appid);
							// 检查该file是否已经下载
							if (StorageUtils.checkFileExist(rs.getFilePath())) {
								rs.setState(1);
							}
							pageTask.addFile(rs);
							rs.setPage(pageTask);
						}
					}
				}
				pageTask.setKey("idle");
				pageTask.setAppTask(appinfo);
				pageTask.setPriority(PRIORITY_MAX);
				appinfo.addPage(pageTask);
			}
			
			// Runs after every page, including idle, has been added, so the task's state reflects
			// all of them.
			appinfo.updateState(true);
		} catch(JSONException e) {
			DownloadLogger.log("AppStreamUtils#parseAppJson : JSONException.");
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
			return null;
		}
		
		return appinfo;
	}

	static String encodeUrlPath(String url) {
		// "%" is replaced first so the escapes added afterwards are not encoded again. For
		// example, "50% off?.png" becomes "50%25%20off%3f.png". "/" is left alone, so
		// subdirectories survive.
		return url.replace("%", "%25").replace(" ", "%20").replace("#", "%23").replace("+", "%2b").replace("?", "%3f").replace("&", "%26").replace("=", "%3d");
	}
	
	private static PageTask parsePage(JSONObject json, String rooturl, String appid) throws JSONException {
		PageTask pageinfo = null;
		String href = json.optString("href");
		// An empty or missing href yields null, and callers treat that as "no page".
		if (!href.equals("")) {
			String pageUrl = rooturl + encodeUrlPath(href);
			pageinfo = new PageTask(pageUrl, href, appid);		// 将Page也作为File加入下载
			// The page's HTML is added as its first FileTask under the same URL, so it is
			// downloaded like a resource; only this file is pre-marked done when it already
			// exists.
			FileTask page = new FileTask(pageUrl, href, appid);
			// 检查该file是否已经下载
			if (StorageUtils.checkFileExist(page.getFilePath())) {
				page.setState(1);
			}
			pageinfo.addFile(page);
			page.setPage(pageinfo);
			
			JSONArray resources = json.optJSONArray("resources");
			if (resources != null) {
				for (int i = 0, sz = resources.length(); i < sz; i++) {
					String resurl = resources.optString(i);
					if (!resurl.equals("")) {
						String url = rooturl + encodeUrlPath(resurl);
						FileTask rs = new FileTask(url, resurl, appid);
						pageinfo.addFile(rs);
						rs.setPage(pageinfo);
					}
				}
			}
			
			JSONArray refers = json.optJSONArray("refer");
			if (refers != null) {
				for (int i = 0, sz = refers.length(); i < sz; i++) {
					String refer = refers.optString(i);
					if (!refer.equals("")) {
						// Refer entries are stored as raw strings, without rooturl or encoding
						// applied.
						pageinfo.addDependency(refer);
					}
				}
			}
			
			// A page without "priority" declares 1; this is kept apart from the scheduling
			// priority the caller sets afterwards.
			pageinfo.setDeclaredPriority(json.optInt("priority", 1));
		}
		return pageinfo;
	}

	/**
	 * 获取代码模板版本
	 *
	 * @return
	 */
	public static String getTemplateVersion(InputStream is) {
		String version = null;
		try {
			// The caller keeps ownership of the stream and closes it itself.
			byte[] contentBytes = IOUtil.getBytes(new UnicodeInputStream(is, Charset.defaultCharset().name()));
			String content = new String(contentBytes);
			JSONObject json = new JSONObject(content);
			// Returns null on any read or parse failure, and "" when the JSON has no "version".
			version = json.optString("version");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return version;
	}

	/**
	 * 重置内置模板
	 */
	private static void restoreDefaultTemplate() {
		try {
			// The current template is renamed aside first, so the copy of data/wap2app starts in
			// an empty folder.
			int renamed = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
			DHFile.copyDir("data/wap2app", BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
			// The aside copy is deleted in the background only when rename returned 1.
			if (renamed == 1) {
				ThreadPool.self().addThreadTask(new Runnable() {
					@Override
					public void run() {
						try {
							DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取模板版本
	 */
	public static String getBaseTemplate() {
		String version = null;
		try {
			boolean copyDefaultFile = false;
			// 1、如果是覆盖安装，比内置版本要新，不能复制本地l模板
			if (BaseInfo.sCoverApkRuning && new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {
				InputStream apkfis = PlatformUtil.getInputStream(BaseInfo.sBaseConfigTemplatePath);
				String apkVersion = AppStreamUtils.getTemplateVersion(apkfis);
				IOUtil.close(apkfis);
				InputStream tempfis = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
				String tempVersion = AppStreamUtils.getTemplateVersion(tempfis);
				IOUtil.close(tempfis);
				if (BaseInfo.BaseAppInfo.compareVersion(apkVersion, tempVersion)) {
					// 恢复默认模板
					copyDefaultFile = true;
					restoreDefaultTemplate();
				}
			}
			// 2、检查更新的包是否存在，将文件复制到w2a文件夹中
			if (DHFile.isExist(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP)) {
				// 如果有，就不用考虑本地是否有模板
				copyDefaultFile = true;
				int renamed =  DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
				ZipUtils.upZipFile(new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP), BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
				// When rename does not return 1, neither the aside folder nor the zip is deleted
				// here, and the zip is found and unzipped again on the next call.
				if (renamed == 1) {
					ThreadPool.self().addThreadTask(new Runnable() {
						@Override
						public void run() {
							try {
								DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
								DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else if (!new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()){
				// 3、从assets文件夹中拷贝到w2a文件夹
				copyDefaultFile = true;
				// 复制文件
				restoreDefaultTemplate();
			}
			// The version is reread from __template.json after any copy, or when nothing is cached
			// yet; otherwise the value cached in BaseInfo is returned without file I/O.
			if (copyDefaultFile || TextUtils.isEmpty(BaseInfo.sWap2AppTemplateVersion)) {
				InputStream bais = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
				version = AppStreamUtils.getTemplateVersion(bais);
				BaseInfo.sWap2AppTemplateVersion = version;
				IOUtil.close(bais);
			} else {
				version = BaseInfo.sWap2AppTemplateVersion;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return version;
	}
	public static String getWap2AppIndexUrl(String appid, String launchType, Context context, String from) {

		// getBaseTemplate may copy or unzip files on this thread; if it returns null, Java
		// concatenation yields "&tv=null".
		return URL_ROOT() + "w2a/index/v2?" + DataInterface.getUrlBaseData(context, appid, launchType, from)
				+ "&tv=" + getBaseTemplate();
	}
	public static String getJsonUrl(String appid, String launchType, Context context, String from) {
		return DataInterface.getJsonUrl(URL_ROOT(), appid, launchType, context, from);
	}
	/**
	 * 获得wap2app首页资源zip包的本地存储路径
	 * @param appid
	 * @return
	 */
	public static String getWap2AppIndexFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/wap2app_index.zip";
	}
	
	public static String getJsonFilePath(String appid) {
		// This is the manifest loadAppInfo checks for and parses.
		return AppidUtils.getAppFilePathByAppid(appid) + "/appstream.json";
	}
	
	public static String getSiteMapFilePath(String appid) {
		// Sitemaps are kept under StorageUtils.FILE_ROOT/sitemap/<appid>, not in the per-app
		// directory used by the other paths; getOldSiteMapFilePath gives the older in-app
		// location.
		return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid + "/_sitemap.json";
	}
	
	public static String getSiteMapFileDirectoryPath(String appid) { return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid;}
	
	public static String getOldSiteMapFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/sitemap.json";
	}

	public static String getIndexZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
	}
	
	public static String getPagesZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
	}
	
	public static String getIdleZipFilePath(String appid) {
		return AppidUtils.getAppFilePathByAppid(appid) + "/idle.zip";
	}
	
	/**
	 * 从手机里删除指定appid的应用
	 * @param appStreamMainActivity
	 * @param appid
	 */
	public static void deleteAppStream(StreamAppMainActivity appStreamMainActivity,Activity act, StreamAppManager sam, String appid, String name, boolean isInstall){
		// 清除界面状态
		if(appStreamMainActivity != null){
			// Clears this app's download entry in the main activity before the files are removed.
			appStreamMainActivity.removeDownloadAppTaskByID(appid);
		}
		// Directory deletion runs on its own thread, so the rest of this method continues while
		// files may still exist.
		removeInstalledApplication(AppidUtils.getAppFilePathByAppid(appid));
		StorageUtils.removeAppSplash(appid);
		StorageUtils.removeIconFile(act, appid);
		if (StreamAppManager.getInstance() != null)
			StreamAppManager.getInstance().deleteInstalledAppID(appid);
		// The shortcut target is the calling activity's class, or a fixed list-activity class name
		// when BaseInfo's helper check on act is true.
		String launcherClass = act.getClass().getName();
		if(BaseInfo.isForQihooHelper(act)) {
			launcherClass = "io.dcloud.appstream.StreamAppListFakeActivity";
		}
		ShortCutUtil.removeShortcutFromDeskTop(act, appid, name, launcherClass, null);
		
		// 无法自动删除桌面快捷方式时，提示用户手动删除
		if(!isInstall) {	// 如果是安装失败，就不用弹Toast了
			if (ShortcutCreateUtil.canCreateShortcut(act)&&!ShortcutCreateUtil.isDeleteLaucher(act)) {
				Toast.makeText(act.getApplicationContext(), "请手动删除桌面“" + name + "”快捷方式", Toast.LENGTH_SHORT).show();
			}else if(!ShortcutCreateUtil.isDisableShort(act)&& !ShortcutCreateUtil.canCreateShortcut(act)) {
				Toast.makeText(act.getApplicationContext(), "请手动删除桌面“" + name + "”快捷方式", Toast.LENGTH_SHORT).show();
			}
		}
		// Stored keys are removed before the removal broadcast, and AppidUtils data and the test
		// flag are cleared last.
		deleteAppBundleData(act,appid);
		// 发送删除应用广播
		Intent removeIntent = new Intent("remove-app_action");
		removeIntent.putExtra("appid",appid);
		act.sendBroadcast(removeIntent);
		AppidUtils.clearData(appid);
		BaseInfo.sAppIsTests.remove(appid);
	}

	public static void deleteAppBundleData(Context act,String appid){
		// Both keys are built from the appid in the "pdr" store, but are removed through two
		// different helpers, PlatformUtil and SP.
		PlatformUtil.removeBundleData("pdr", appid + "_smart_update_need_update");
		TestUtil.PointTime.deleteStreamAppStatus(act, appid, "installed");
		SP.removeBundleData("pdr", appid + "LAUNCHTYPE");
		PermissionUtil.clearPermission(act,appid);
	}
	
	/**
	 * 从手机里删除指定appid的应用
	 * @param act
	 * @param appid
	 */
	public static void deleteAppStream(Context act,final String appid,String name){
		final String root = AppidUtils.getAppFilePathByAppid(appid);
		if(!TextUtils.isEmpty(root)){
			// The directory is renamed to root + "delete" and removed on a new thread, so this
			// method returns before deletion finishes.
			new Thread(){
				@Override
				public void run() {
					try {
						File file = new File(root);
						if (file.exists()) {
							File to = new File(root + "delete");
							file.renameTo(to);
							DHFile.delete(to.getPath());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		StorageUtils.removeAppSplash(appid);
		// The icon URL depends on the current screen width, and the cache entries are looked up
		// under that exact URL.
		String iconUrl = DataInterface.getIconImageUrl(appid, act.getResources().getDisplayMetrics().widthPixels+"");
		// Runs before the ImageLoader singleton's disk and memory caches are read.
		ImageLoaderUtil.initImageLoader(act);
		File file = ImageLoader.getInstance().getDiscCache().get(iconUrl);
		ImageLoader.getInstance().getMemoryCache().remove(iconUrl);
		if (file.exists()) {
			file.delete();
		}
		
		// 删除桌面图标
		ShortCutUtil.removeShortcutFromDeskTop(act, appid, name, "io.dcloud.appstream.StreamAppMainActivity", null);
		
		// 无法自动删除桌面快捷方式时，提示用户手动删除
		if (ShortcutCreateUtil.canCreateShortcut(act)&&!ShortcutCreateUtil.isDeleteLaucher(act)) {
			Toast.makeText(act.getApplicationContext(), "请手动删除桌面“" + name + "”快捷方式", Toast.LENGTH_SHORT).show();
		}else if(!ShortcutCreateUtil.isDisableShort(act)&& !ShortcutCreateUtil.canCreateShortcut(act)) {
			Toast.makeText(act.getApplicationContext(), "请手动删除桌面“" + name + "”快捷方式", Toast.LENGTH_SHORT).show();
		}
		
		// 发送删除应用广播
		Intent removeIntent = new Intent("remove-app_action");
		removeIntent.putExtra("appid",appid);
		act.sendBroadcast(removeIntent);
		AppidUtils.clearData(appid);
		BaseInfo.sAppIsTests.remove(appid);
	}
	
	public static boolean removeInstalledApplication(final String root) {
		// A null or empty root does nothing. Otherwise the method uses the same rename-then-delete
		// background thread as deleteAppStream.
		if(!TextUtils.isEmpty(root)){
			new Thread(){
				@Override
				public void run() {
					try {
						File file = new File(root);
						if (file.exists()) {
							File to = new File(root + "delete");
							file.renameTo(to);
							DHFile.delete(to.getPath());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		// Returns true in every case, before the background deletion has run, so the result does
		// not report whether files were removed.
		return true;		
	}
}
