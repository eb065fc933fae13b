/*
 * Shows the information pages in the inherited WebView under the title "信息资讯". Back presses first
 * walk the web history, and the backward button is hidden once no history is left. When there is
 * no history, the system back key moves MainActivity to the home tab or to the catalog tab,
 * depending on isMainFirst. URLs carrying the marker below are stripped of it and handed to an
 * external app. backToFirst reloads the current page.
 */
package com.belvoro.capitallib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.belvoro.capitallib.BelvoroRoboApplication;

public class InformationData extends WebViewer implements IHostActivity {
	
	protected String PROTOCOL_GO_OUT_BROWSER = "cxmobile=1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		tvTitle.setText("信息资讯");
	}
	
	/**
	 * The on-screen button only steps back through web history and does nothing when there is
	 * none.
	 */
	@Override
	protected void onBackBtnPressed() {
		if (wvContent.canGoBack()) {
			wvContent.goBack();
			if (!wvContent.canGoBack()) {
				btnBackward.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 处理后退
	 */
	@Override
	public void onBackPressed() {
		if (wvContent.canGoBack()) {
			wvContent.goBack();
			if (!wvContent.canGoBack()) {
				btnBackward.setVisibility(View.GONE);
			}
		} else {
			// The superclass handler is not called here; the tab switch replaces the default back
			// action.
			if (((BelvoroRoboApplication) getApplication()).getIMainActivity().isMainFirst()) {			    
				((MainActivity) MainActivity.context)
				.setCurrentTabByTag("HomeHostActivity");
			} else {			    
				((MainActivity) MainActivity.context)
				.setCurrentTabByTag("LibraryCatalog");
			}
		}
	}

	/**
	 * Each resume marks the Information tab as current before the superclass runs.
	 */
	@Override
	protected void onResume() {
		
		((MainActivity) MainActivity.context)
		.setCurrentTabByTag("Information");

		if (wvContent != null) {
			wvContent.requestFocus();
		}

		if (!wvContent.canGoBack()) {
			btnBackward.setVisibility(View.GONE);
		}
		
		super.onResume();
	}
	
	@Override
	public void switchActivity(String id, Intent intent) {

	}

	@Override
	public void back() {

	}

	@Override
	public void backToFirst() {
		wvContent.reload();
	}

	/**
	 * 启动浏览器显示
	 */
	@Override
	protected void onOverridUrlLoading(WebView view, String url) {
		if(url.contains(PROTOCOL_GO_OUT_BROWSER)) {
			url = url.replace(PROTOCOL_GO_OUT_BROWSER, "");
			this.startBrowser(url);
		} else {
			super.onOverridUrlLoading(view, url);
		}
	}

	/**
	 * 启动手机默认的浏览器
	 * @param url
	 */
	protected void startBrowser(String url) {
		// A null or empty URL is ignored; otherwise an ACTION_VIEW intent lets the system choose
		// an app for the URL.
		if (null != url && url.length() > 0) {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			startActivity(intent);
		}
	}
	
}
