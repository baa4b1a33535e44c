/*
 * Stand-in for the host runtime's DHFile: file operations on paths. A folder path may end with
 * "/" or not. copyDir also takes an asset folder as its source.
 */
package io.dcloud.common.adapter.io;

import android.content.res.AssetManager;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DHFile {

	/** The whole file, or null when it cannot be read. */
	public static byte[] readAll(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return IOUtil.getBytes(is);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtil.close(is);
		}
	}

	/** The handle that getInputStream takes. */
	public static Object createFileHandler(String path) {
		return new File(path);
	}

	/** Opens a path (String) or a handle from createFileHandler. */
	public static InputStream getInputStream(Object file) throws IOException {
		if (file instanceof File) {
			return new FileInputStream((File) file);
		}
		return new FileInputStream(String.valueOf(file));
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Copies a file, or a folder's contents into dst, overwriting. 1 = copied, 0 = failed. */
	public static int copyFile(String src, String dst) {
		return copyFile(src, dst, false, true);
	}

	/**
	 * Copies a file, or a folder's contents into dst. With move the source is removed afterwards;
	 * without overwrite existing files are kept. 1 = copied, 0 = failed.
	 */
	public static int copyFile(String src, String dst, boolean move, boolean overwrite) {
		File from = new File(src);
		if (!from.exists()) {
			return 0;
		}
		try {
			copy(from, new File(dst), overwrite);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		if (move) {
			delete(src);
		}
		return 1;
	}

	/** Copies a folder's contents into dst; src is a folder on disk or else an asset folder. */
	public static void copyDir(String src, String dst) throws IOException {
		File from = new File(src);
		if (from.exists()) {
			copy(from, new File(dst), true);
		} else {
			copyAsset(DeviceInfo.sApplicationContext.getAssets(), trimSlash(src), new File(dst));
		}
	}

	/** 1 = renamed, 0 = not (no source, or the rename failed). */
	public static int rename(String src, String dst) {
		File from = new File(src);
		if (!from.exists()) {
			return 0;
		}
		return from.renameTo(new File(dst)) ? 1 : 0;
	}

	/** Deletes a file or a folder with its contents. A missing path is no error. */
	public static void deleteFile(String path) throws IOException {
		File file = new File(path);
		if (file.exists() && !deleteAll(file)) {
			throw new IOException("cannot delete " + path);
		}
	}

	/** Deletes a file or a folder with its contents; true when nothing is left. */
	public static boolean delete(String path) {
		File file = new File(path);
		return !file.exists() || deleteAll(file);
	}

	private static boolean deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		return file.delete();
	}

	private static void copy(File from, File to, boolean overwrite) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] children = from.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(to, child.getName()), overwrite);
				}
			}
			return;
		}
		if (to.exists() && !overwrite) {
			return;
		}
		InputStream in = new FileInputStream(from);
		try {
			write(in, to);
		} finally {
			IOUtil.close(in);
		}
	}

	private static void copyAsset(AssetManager assets, String path, File to) throws IOException {
		String[] children = assets.list(path);
		if (children != null && children.length > 0) {
			to.mkdirs();
			for (String child : children) {
				copyAsset(assets, path + "/" + child, new File(to, child));
			}
			return;
		}
		InputStream in = assets.open(path);
		try {
			write(in, to);
		} finally {
			IOUtil.close(in);
		}
	}

	private static void write(InputStream in, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			IOUtil.close(out);
		}
	}

	private static String trimSlash(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
