/*
 * Stand-in for the host runtime's WebAppActivity: shows a stream app. The app is the "appid"
 * extra of the launch intent; its page www/index.html is loaded into a WebView made in code, from
 * the copy under BaseInfo.sCacheFsAppsPath that the app runs from once it is installed, else from
 * the one under BaseInfo.sBaseFsAppsPath. A new intent (the app started again, e.g. after its
 * download) loads the page again. Without an appid, or before the page exists, the view stays
 * blank. The app shown is in BaseInfo.sRunningApp, the host's list of running apps, until the
 * activity ends.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

import java.io.File;

public class WebAppActivity extends Activity {
	private WebView webView;
	private String appid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BaseInfo.sBaseFsAppsPath == null) {
			DeviceInfo.initPath(this);
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		setContentView(webView);
		loadApp(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadApp(intent);
	}

	@Override
	protected void onDestroy() {
		BaseInfo.sRunningApp.remove(appid);
		super.onDestroy();
	}

	private void loadApp(Intent intent) {
		String appid = intent == null ? null : intent.getStringExtra("appid");
		if (appid == null) {
			return;
		}
		BaseInfo.sRunningApp.remove(this.appid);
		BaseInfo.sRunningApp.add(appid);
		this.appid = appid;
		File www = new File(BaseInfo.sCacheFsAppsPath + appid + "/www");
		if (!www.exists()) {
			www = new File(BaseInfo.sBaseFsAppsPath + appid + "/www");
		}
		File index = new File(www, "index.html");
		if (index.isFile()) {
			webView.loadUrl("file://" + index.getPath());
		}
	}
}
