/*
 * Stand-in for the host runtime's ZipUtils: unpacks a zip archive into a folder. An entry whose
 * path would leave the folder (through "..") stops the unpacking with a ZipException.
 */
package io.dcloud.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		File folder = new File(folderPath);
		folder.mkdirs();
		String base = folder.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new ZipException("entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					while ((n = zis.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					IOUtil.close(out);
				}
			}
		} finally {
			IOUtil.close(zis);
		}
	}
}
