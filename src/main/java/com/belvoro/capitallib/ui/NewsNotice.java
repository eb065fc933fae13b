/*
 * Web page for a news notice: it titles the view 新闻公告 and loads the address passed in the newsHref
 * extra. Both back paths step back through page history, and hand control to the home host once no
 * history is left.
 */
package com.belvoro.capitallib.ui;

import android.os.Bundle;

public class NewsNotice extends WebViewer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvTitle.setText("新闻公告");		
	}

	@Override
	protected void getUrl() {
		url=getIntent().getStringExtra("newsHref");
		loadurl(wvContent, url);
	}
	
	@Override
	protected void onBackBtnPressed() {	
		// The on-screen back button and the hardware back key act the same way.
		if (wvContent.canGoBack()) {
			wvContent.goBack();
		} else {
			((HomeHostActivity) HomeHostActivity.context).back();
		}
	}
	@Override
	public void onBackPressed() {
		if (wvContent.canGoBack()) {
			wvContent.goBack();
		} else {
			((HomeHostActivity) HomeHostActivity.context).back();
		}
	}
	
}
