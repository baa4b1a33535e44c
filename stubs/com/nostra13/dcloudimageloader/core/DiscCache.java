/*
 * Stand-in for the host runtime's image disc cache: one file per image URL (named by the URL's
 * MD5) in the loader's cache folder.
 */
package com.nostra13.dcloudimageloader.core;

import io.dcloud.common.util.Md5Utils;

import java.io.File;

public class DiscCache {
	private final File dir;

	DiscCache(File dir) {
		this.dir = dir;
	}

	/** The cache file for the URL; it may not exist. */
	public File get(String url) {
		return new File(dir, Md5Utils.md5(url));
	}
}
