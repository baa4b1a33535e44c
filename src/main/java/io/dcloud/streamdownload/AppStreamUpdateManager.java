/*
 * Applies a downloaded app update from the app's folder, and also fetches update checks and update
 * packages. needImplementUpdate only reports whether update.wgtu or update.wgt lies in the folder
 * from AppidUtils.getAppFilePathByAppid. implementUpdate prefers the .wgtu patch over the full
 * .wgt package and, when it succeeds, has sendAppUpdateBroadcast announce the update. Both apply
 * paths write into the www folder chosen by getRunWWWPath, so the cached copy is the one changed
 * when it exists. requestCheckUpdate queries the server on a new thread, and the two
 * downloadUpdateFile overloads queue DownloadTaskManager tasks whose success callbacks reach the
 * listener on the main looper.
 */
package io.dcloud.streamdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.XmlUtil.DHNode;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppUpdateUrlBuilder;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级管理类
 */
public class AppStreamUpdateManager implements IReflectAble {

	/**
	 * Patch package name; it is tested before UPDATE_WGT_FILE_NAME, so when both files exist one
	 * implementUpdate call applies only the patch and leaves the .wgt for a later call.
	 */
	public static final String UPDATE_WGTU_FILE_NAME = "update.wgtu";
	public static final String UPDATE_WGT_FILE_NAME = "update.wgt";
	
	/**
	 * 检测本地是否存在升级文件
	 * @return 本地是否存在升级文件的检测结果true or false。
	 */
	public static boolean needImplementUpdate(String appid) {
		// True as soon as either file exists; contents are not checked, so an empty or broken file
		// still counts.
		boolean flag = false;
		File fwgt = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
		File fwgtu = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
		if(fwgtu.exists() || fwgt.exists()){
			flag = true;
		}
		return flag;
	}
	/**
	 * 检测本地是否存在升级文件，如果存在，则进行升级
	 * @return 升级结果
	 */
	public static boolean implementUpdate(String appid) {
		boolean result = false;
		try {
			
			File fwgtu = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
			File fwgt = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
			if (fwgtu.exists()) {
				result = applyWgtuUpdate(appid);
			}else if(fwgt.exists()){
					result = applyWgtUpdate(appid);
			}else{
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			//升级成功时向当前streamapp客户机发送广播。
			if (result) {
				// The broadcast sits in finally but depends on result, so neither the early return
				// for no file nor a caught exception sends it.
				sendAppUpdateBroadcast(appid);
			}
		}
		return result;
	}

	/**
	 * Wgtu升级包覆盖升级
	 * @return 升级结果
	 */
	private static boolean applyWgtuUpdate(String appid) {
		InputStream is = null;
		DHNode removeNode = null;
		File fwgtu = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGTU_FILE_NAME);
		String updateDir = AppidUtils.getAppFilePathByAppid(appid) + "/updateDir/";
		String baseDir = getRunWWWPath(appid);
		try {
			// The whole patch is unpacked into updateDir and BaseInfo.WGTU_UPDATE_XML is read from
			// there; any failure in unzipping or parsing returns false before baseDir is touched,
			// leaving the .wgtu and updateDir in place.
			ZipUtils.upZipFile(fwgtu, updateDir);
			is = DHFile.getInputStream(DHFile.createFileHandler(updateDir + BaseInfo.WGTU_UPDATE_XML));
			DHNode root = XmlUtil.XML_Parser(is);
			if (root != null) {
				XmlUtil.getAttributeValue(root, "appid");
				removeNode = XmlUtil.getElement(root, "remove");
			}
		} catch (Exception e) {
			return false;
		} finally {
			IOUtil.close(is);
		}
		// The patch's www tree is copied over the running folder before the removals run, so a
		// path listed under remove is deleted even if the patch also carries it.
		DHFile.copyFile(updateDir + "www/", baseDir);
		ArrayList<DHNode> list = XmlUtil.getElements(removeNode, "item");
		if (list != null && !list.isEmpty()) {
			DHNode dhNode;
			String deletePath = null;
			int size = list.size();
			for (int i = 0; i < size; i++) {
				dhNode = list.get(i);
				// Each remove/item path is joined to baseDir, e.g. path "js/old.js" with baseDir
				// ".../www" gives ".../www/js/old.js".
				deletePath = baseDir + "/" + (XmlUtil.getAttributeValue(dhNode, "path"));
				// An item whose canonical path leaves baseDir, such as "../manifest.json", is
				// skipped instead of deleted.
				if (!isWithinDir(baseDir, deletePath)) {
					continue;
				}
				// A failed delete is printed and the loop goes on; it does not change the true
				// result.
				try {
					DHFile.deleteFile(deletePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Patch file and unpacked folder are removed only after copying and removals finish.
		fwgtu.delete();
		StorageUtils.delete(new File(updateDir));
		return true;
	}

	/**
	 * The www folder the app runs from: its copy under the cache once StreamAppHelper.ensureAppCached
	 * has made it, else the one under apps.
	 */
	private static String getRunWWWPath(String appid) {
		File cached = new File(BaseInfo.sCacheFsAppsPath + appid + "/www");
		return cached.exists() ? cached.getPath() : AppidUtils.getWWWFilePathByAppid(appid);
	}

	/**
	 * Compares canonical paths, so ".", ".." and links are resolved first; a separator is added
	 * before the prefix test so a sibling like "www2" does not pass for base "www". The base
	 * itself counts as inside, and an unresolvable path returns false.
	 */
	private static boolean isWithinDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Wgt升级包覆盖升级
	 * @return 升级结果
	 */
	private static boolean applyWgtUpdate(String appid) {
		boolean bresult = false;
		File fwgt = new File(AppidUtils.getAppFilePathByAppid(appid) + "/" + UPDATE_WGT_FILE_NAME);
		String baseDir = getRunWWWPath(appid);
		// 先解压到旁边的目录，解压成功后才替换应用的文件
		String unzipDir = baseDir + "_update";
		try {
			// If unzipping throws, the running folder is untouched and the package stays for
			// another try.
			ZipUtils.upZipFile(fwgt, unzipDir);
			// The old folder is removed and the unpacked one renamed into its place; the method's
			// result is whatever renameTo returns.
			StorageUtils.delete(new File(baseDir));
			bresult = new File(unzipDir).renameTo(new File(baseDir));
			// The package is deleted once unzip and delete return, whether or not the rename
			// succeeded.
			fwgt.delete();
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs in every case; after a successful rename the side folder no longer exists, so this
		// clears what a failed unzip or rename left behind.
		StorageUtils.delete(new File(unzipDir));
		return bresult;
	}
	
	/**
	 * The server URL comes from AppUpdateUrlBuilder with "&sv=" and sdkVersion appended, fetched
	 * with a 10000 ms timeout on a new thread. The listener is called on that worker thread, with
	 * null text when appId is empty, the request throws or no bytes come back.
	 */
	public static void requestCheckUpdate(final Activity activity, final String appKey, final String appId, final String channel, final CheckUpdateListener listener, final String streamVersion, final String sdkVersion){
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String text = null;
				if(!TextUtils.isEmpty(appId)){
					try {
						String url = AppUpdateUrlBuilder.buildUrl(activity, appKey, appId, channel, streamVersion);
						url += "&sv=" + sdkVersion;
						byte[] bs = NetTool.httpGet(url, 10000);
						if (bs != null) {
							text = new String(bs, "utf-8");
						}
					} catch (Exception e) {

					}
				}
				listener.onCheckUpdate(text, appId);
			}
		};
		new Thread(task).start();
	}
	
	/**
	 * urls and names are parallel arrays: names[i] names the task for urls[i], and empty entries
	 * are skipped. One listener serves every task and tells them apart by URL.
	 */
	public static void downloadUpdateFile(final Context ac, final String appid,final String[] urls, final String[] names, final String savePath, final String wwwPath, final int priority, final UpdateFileDownloadListener updateListener) {
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownloadFinished(final String url, final String path, String tag, int status,int code) {
				// Only a status 1 result for urls[0] reaches updateListener, posted to the main
				// looper; an exception it throws is printed.
				if (status == 1 && urls[0].equals(url)) {
					Runnable task = new Runnable() {
						@Override
						public void run() {
							try {
								updateListener.onUpdateFileDownload();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					new Handler(Looper.getMainLooper()).post(task);
					
				}
				// urls[1], when given, is handled apart: status 3 deletes any file at path and
				// stores "true" under appid + "_no_splash_at_server" in the "pdr" bundle, and any
				// other status clears that entry.
				if (urls.length>=2 && urls[1].equals(url)) {
					if (status == 3) {
						File f = new File(path);
						if(f.exists()){
							f.delete();
						}
						SP.setBundleData("pdr", appid + "_no_splash_at_server", "true");
					} else {
						SP.removeBundleData("pdr", appid + "_no_splash_at_server");
					}
				}
			}
		};
		// Every non-empty URL is queued with the same priority and with force set.
		for (int i = 0; i < urls.length; i++) {
			DownloadTaskManager.TaskInfo taskInfo = new DownloadTaskManager.TaskInfo();
			String url = urls[i];
			if (!TextUtils.isEmpty(url)) {
				taskInfo.name = names[i];
				taskInfo.priority = priority;
				taskInfo.url = url;
				taskInfo.callback = listener;
				taskInfo.force = true;
				DownloadTaskManager.getInstance().addTask(ac, taskInfo);
			}
		}
	}
	
	/**
	 * Single-file form: priority is fixed at 1, and only a status 1 result for this exact url
	 * calls the listener, on the main looper.
	 */
	public static void downloadUpdateFile(final Context ac, final String url, final String name, final UpdateFileDownloadListener listener) {
		DownloadListener listen = new DownloadListener() {
			@Override
			public void onDownloadFinished(final String downloadUrl, final String path, String tag, int status,int code) {
				if (status == 1 && url.equals(downloadUrl)) {
					Runnable task = new Runnable() {
						@Override
						public void run() {
							try {
								listener.onUpdateFileDownload();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					new Handler(Looper.getMainLooper()).post(task);
					
				}
			}
		};

		DownloadTaskManager.TaskInfo taskInfo = new DownloadTaskManager.TaskInfo();
		taskInfo.name = name;
		taskInfo.priority = 1;
		taskInfo.url = url;
		taskInfo.callback = listen;
		taskInfo.force = true;
		DownloadTaskManager.getInstance().addTask(ac, taskInfo);
	}
	
	public interface CheckUpdateListener {
		public void onCheckUpdate(String text, String appId);
	}

    /**
     * 下载update文件完毕
     * 
     */
    public interface UpdateFileDownloadListener {
        public void onUpdateFileDownload();
    }
    /**
     * support对外广播升级app的消息
     */
    static public void sendAppUpdateBroadcast(final String appId) {
        // Reads manifest.json under BaseInfo.sBaseFsAppsPath on a ThreadPool task, not from the
        // folder getRunWWWPath chose.
        if (BaseInfo.isStreamApp(DeviceInfo.sApplicationContext)) { //必须在streamapp里
            ThreadPool.self().addThreadTask(new Runnable() { //异步处理
                @Override
                public void run() {
                    File manifestFile = new File(BaseInfo.sBaseFsAppsPath+File.separator+appId+File.separator+"www"+File.separator+"manifest.json");
                    if (manifestFile.exists()) {
                        InputStream in = null;
                        try {
                            in = new FileInputStream(manifestFile);
                            in = new UnicodeInputStream(in, Charset.defaultCharset().name());
                            byte[] bs = IOUtil.getBytes(in);
                            IOUtil.close(in);
                            // handleEncryption's text is used when non-null; otherwise the raw
                            // bytes are decoded with the default charset.
                            String text = BaseInfo.handleEncryption(DeviceInfo.sApplicationContext, bs);
                            if (text == null) {
                                text = new String(bs);
                            }
                            if (!TextUtils.isEmpty(text)) {
                                JSONObject obj = new JSONObject(text);
                                // 发送广播
                                Intent intent = new Intent("BROAD_CAST_UPDATE_APP_ACTION");
                                // setPackage limits delivery to receivers inside this app's own
                                // package.
                                intent.setPackage(DeviceInfo.sApplicationContext.getPackageName());
                                // optString yields "" when the manifest lacks id or name.
                                intent.putExtra("AppId", obj.optString("id"));
                                intent.putExtra("AppName", obj.optString("name"));
                                DeviceInfo.sApplicationContext.sendBroadcast(intent);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            IOUtil.close(in);
                        }
                    }
    
                }
            });
        }
    }
}
