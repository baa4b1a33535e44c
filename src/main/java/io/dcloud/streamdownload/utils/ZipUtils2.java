package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Unzips downloaded packages, refusing any whose entries would land outside the target folder.
 */
public class ZipUtils2 {

	/**
	 * @param zip  the package
	 * @param dest the target folder, ending with "/"
	 * @throws ZipException for a damaged package or an entry such as "../x"
	 */
	public static void unzip(File zip, String dest) throws IOException {
		// Canonical paths resolve ".." and links, so an entry like "a/../../x" is caught. Adding
		// File.separator to the prefix stops "/www2" from passing as inside "/www".
		String base = new File(dest).getCanonicalPath();
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				String target = new File(dest, name).getCanonicalPath();
				// Every entry is checked before anything is written, so a refused package leaves
				// the folder untouched.
				if (!target.equals(base) && !target.startsWith(base + File.separator)) {
					throw new ZipException("entry outside the target folder: " + name);
				}
			}
		} finally {
			// The zip is closed before ZipUtils opens it again to extract it.
			zipFile.close();
		}
		ZipUtils.upZipFile(zip, dest);
	}
}
