/*
 * Catalog search screen built on WebViewer, with a scanner button. Back handling walks the web
 * history first and hides the backward button once none remains. After that it either finishes or
 * switches the main tab to HomeHostActivity, depending on isMainFirst. Links containing the
 * cxmobile marker have it removed and open in an external browser. A scan that returns an ISBN
 * extra opens the ISBN result screen.
 */
package com.belvoro.capitallib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.client.android.CaptureActivity2;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;

public class LibraryCatalog extends WebViewer implements IHostActivity,View.OnClickListener {

	private final static String TAG = LibraryCatalog.class.getSimpleName();
	protected String PROTOCOL_GO_OUT_BROWSER = "cxmobile=1";
	private int CAPTURE_REQUEST_CODE=0;//二维码
	private ImageView ivScanner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tvTitle.setText("馆藏查询");
		ivScanner=(ImageView) findViewById(R.id.ivScanner);
		ivScanner.setVisibility(View.VISIBLE);
		ivScanner.setOnClickListener(this);
	}
	/**
	 * Unlike onBackPressed, with no history and isMainFirst false this does nothing.
	 */
	protected void onBackBtnPressed() {
		if (wvContent.canGoBack()) {
			wvContent.goBack();
			// Rechecked after goBack so the button hides on reaching the first page.
			if (!wvContent.canGoBack()) {
				btnBackward.setVisibility(View.GONE);
			}
		} else {
			if(((BelvoroRoboApplication)getApplication()).getIMainActivity().isMainFirst())
				((MainActivity)MainActivity.context).setCurrentTabByTag("HomeHostActivity");
		}
	}
	
	@Override
	public void onBackPressed() {
		if (wvContent.canGoBack()) {
			wvContent.goBack();
			wvContent.requestFocus();
			if (!wvContent.canGoBack())
				btnBackward.setVisibility(View.GONE);
		}else{
			// With no web history, a non-first main activity closes this screen. Otherwise the tab
			// bar switches to the home tab.
			if(!((BelvoroRoboApplication)getApplication()).getIMainActivity().isMainFirst())
				finish();
			else
				((MainActivity)MainActivity.context).setCurrentTabByTag("HomeHostActivity");
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "LibraryCatalog current tag:" + ((MainActivity)MainActivity.context).getCurrentTabTag());
		super.onResume();
		// Hides the backward button whenever the screen resumes on its first page.
		if(!wvContent.canGoBack()){
			btnBackward.setVisibility(View.GONE);
		}
		
	}

	public void switchActivity(String id, Intent intent) {
		
	}

	public void back() {
		
	}

	/**
	 * Reloads the current page instead of navigating to a start page.
	 */
	public void backToFirst() {
		wvContent.reload();
	}
	
	protected void onOverridUrlLoading(WebView view, String url){
		if(url.contains(PROTOCOL_GO_OUT_BROWSER)){
			// Every occurrence of the marker is removed, so "a?cxmobile=1&b=2" becomes "a?&b=2".
			String targetUrl = url.replace(PROTOCOL_GO_OUT_BROWSER, "");
			startBrowser(targetUrl);
		}else{
			super.onOverridUrlLoading(view, url);
		}
	}
	protected void startBrowser(String url){
		// Null or empty URLs are ignored, so no intent with an empty Uri is started.
		if (url != null && url.length() > 0) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			this.startActivity(browserIntent);
		}
	}

	@Override
	public void onClick(View v) {
		//立即切换到扫描功能
		Intent intent=new Intent(this,CaptureActivity2.class);
		startActivityForResult(intent, CAPTURE_REQUEST_CODE);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. Any returned data carrying the ISBN extra opens the result
		// screen, and null data is ignored.
		if(requestCode==CAPTURE_REQUEST_CODE && data!=null){
			String isbn=data.getStringExtra("CaptureIsbn");
			if(isbn!=null){
				Intent intent=new Intent(this,CaptureISBNResult.class);
				intent.putExtra("CaptureIsbn", isbn);
				startActivity(intent);
			}
		}
	}

}
