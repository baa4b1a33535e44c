/*
 * Shows the page from the "url" extra in a WebView with JavaScript enabled, and keeps all link
 * navigation inside it. The back key and the title bar's left button share one rule: go back in
 * history, unless there is none or the current page is the start URL; then close. getLoadingDialog
 * runs at each page start and handleMessage(null) at each page finish.
 */
package com.QuareTo.integrate;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dcloud.H55F5A7E4.R;

public class WebViewShowActivity extends BaseActivity {
	private WebView mWeb_Wv;
	private String mUrl = "";
	private String mTitleStr = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_show);
		mWeb_Wv = (WebView) this.findViewById(R.id.web_show_wv);
		try{
			this.mUrl = this.getIntent().getStringExtra("url");
		}catch(Exception _e){}
		// initView loads mUrl, so the extra must be read first.
		this.initView("");
		MyLog.v("webshow", "路径为：" + mUrl);
	}
	
	@Override
	protected void initView(String titleStr) {
		super.initView(titleStr);
		this.mLeft_Btn.setVisibility(View.VISIBLE);
		this.mLeft_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeb_Wv.canGoBack()){
					// On the start URL, the screen closes even if history exists.
					if(mWeb_Wv.getUrl().equals(mUrl)){
						WebViewShowActivity.this.finish();
					}else{
						mWeb_Wv.goBack();
					}
				}else{
					WebViewShowActivity.this.finish();
				}
			}
		});
		mWeb_Wv.getSettings().setJavaScriptEnabled(true);

		mWeb_Wv.loadUrl(mUrl);
		mWeb_Wv.setWebViewClient(new HelloWebViewClient());
	}
	
	@Override
	public void onBackPressed() {
		if(mWeb_Wv.canGoBack()){
			if(mWeb_Wv.getUrl().equals(mUrl)){
				super.onBackPressed();
			}else{
				mWeb_Wv.goBack();
			}
		}else{
			super.onBackPressed();
		}
	}
	
	class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps followed links in this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			getLoadingDialog();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebViewShowActivity.this.handleMessage(null);
		}
	}
}
