package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;

import java.io.File;
import java.io.IOException;

/**
 * Files and storage of the stream apps.
 */
public class StorageUtils {
	/** Name of the flag file that marks a complete app folder. */
	private static final String COMPLETE_FLAG = "flag_complete.flag";
	/** Space a download needs on the external storage. */
	private static final long MIN_AVAILABLE_SPACE = 10 * 1024 * 1024;

	/** Root folder of the stream app files, without a trailing "/". */
	public static String FILE_ROOT = rootPath();

	/**
	 * The trailing "/" is dropped so that FILE_ROOT + "/base/..." has a single slash. A null root
	 * stays null.
	 */
	private static String rootPath() {
		String root = StringConst.STREAMAPP_KEY_ROOTPATH;
		if (root != null && root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return root;
	}

	/** Reads the root folder again and creates it. */
	public static void initFILE_ROOT() {
		// FILE_ROOT is public and static, so every path built after this call uses the new root.
		FILE_ROOT = rootPath();
		if (FILE_ROOT != null) {
			new File(FILE_ROOT).mkdirs();
		}
	}

	public static boolean isSDCardPresent() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as present here. Writing needs isSdCardWrittenable, which
		// requires MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSdCardWrittenable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the external storage has at least 10 MB free. */
	public static boolean checkAvailableStorage() {
		// 10 * 1024 * 1024 = 10485760 bytes. getUsableSpace counts only the space this app can
		// write.
		return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_AVAILABLE_SPACE;
	}

	public static boolean checkFileExist(String path) {
		return new File(path).exists();
	}

	/** True when the app folder dir holds the complete flag. */
	public static boolean checkDirResourceComplete(String dir, String appid) {
		// Only the existence of the flag counts, not its contents.
		return new File(dir, COMPLETE_FLAG).exists();
	}

	/** Writes the complete flag into dir. */
	public static void putDirResourceCompleteFile(String dir) {
		File folder = new File(dir);
		// The folder is created first so the flag can be written into a folder that does not exist
		// yet. An existing flag is left as it is. A failure is only logged, so the flag may still
		// be absent.
		folder.mkdirs();
		try {
			new File(folder, COMPLETE_FLAG).createNewFile();
		} catch (IOException e) {
			DownloadLogger.log("StorageUtils#putDirResourceCompleteFile : " + e.getMessage());
		}
	}

	public static String getAppManifestPath(String appid) {
		return AppidUtils.getWWWFilePathByAppid(appid) + "/manifest.json";
	}

	/** Deletes a file or a folder with everything in it. */
	public static void delete(File file) {
		// Children are deleted first because File.delete fails on a folder that is not empty.
		// listFiles is null for a plain file, which then falls through to delete. Failed deletes
		// go unreported.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The splash picture of an app: splash/<appid>.png under the root folder. */
	public static String getAppSplashByAppid(String appid) {
		// The raw root keeps its trailing "/", unlike FILE_ROOT, so nothing is added between it
		// and "splash/".
		return StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png";
	}

	public static void removeAppSplash(String appid) {
		new File(getAppSplashByAppid(appid)).delete();
	}

	/** The app icon as the image loader keeps it on disk. */
	public static String getAppIconPath(Context context, String appid) {
		return getIconFile(context, appid).getAbsolutePath();
	}

	public static void removeIconFile(Context context, String appid) {
		getIconFile(context, appid).delete();
		// The disk copy and the memory copy share the same icon URL key, so both are dropped.
		ImageLoader.getInstance().getMemoryCache().remove(iconUrl(context, appid));
	}

	private static File getIconFile(Context context, String appid) {
		// The image loader is set up before its disc cache is read.
		ImageLoaderUtil.initImageLoader(context);
		return ImageLoader.getInstance().getDiscCache().get(iconUrl(context, appid));
	}

	private static String iconUrl(Context context, String appid) {
		// The key includes the screen width in pixels, so a different width looks up a different
		// cache entry.
		return DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
	}
}
