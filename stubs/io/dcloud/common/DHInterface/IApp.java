/*
 * Stand-in for the host runtime's IApp: the web app a page belongs to.
 */
package io.dcloud.common.DHInterface;

import android.content.Intent;

public interface IApp {
	boolean isStreamApp();

	String convert2AbsFullPath(String baseUrl, String path);

	String obtainAppId();

	Intent obtainWebAppIntent();

	String obtainAppVersionName();
}
