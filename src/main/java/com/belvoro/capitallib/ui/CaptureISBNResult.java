/*
 * Shows the web search result for a scanned ISBN in the inherited web viewer. Back is handled
 * through web history first, then the hosting group, then the default behaviour.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;

public class CaptureISBNResult extends WebViewer{
	private String TAG = CaptureISBNResult.class.getSimpleName();
	@SuppressWarnings("unused")
	private Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvTitle.setText("条码扫描结果");
	}
    
	@Override
	protected void getUrl() {
	    String isbn = getIntent().getStringExtra("CaptureIsbn");
		// The ISBN and the signed-in school's domain fill the two placeholders of the search URL
		// format; the result is stored in the inherited url field before loading.
		url = String.format(WebInterfaces.ISBN_SEARCH_BASE_URL, isbn,((BelvoroRoboApplication)getApplication()).getILoginActivity().getSchoolInfo().getDomain());
		Log.e(TAG, "most possible have problem" + url);
		loadurl(wvContent, url);
	}
	

	
	

	@Override
	protected void onBackBtnPressed() {
		if(wvContent.canGoBack()){
			wvContent.goBack();
		}
		else if(getParent()!=null){
			((IHostActivity)getParent()).back();
		}else {
			super.onBackBtnPressed();
		}
		
	}

	@Override
	public void onBackPressed() {
		// Hardware back follows the same order as the on-screen back button above.
		if(wvContent.canGoBack()){
			wvContent.goBack();
		}else if(getParent()!=null){
			((IHostActivity)getParent()).back();
		}else {
			super.onBackPressed();
		}
	}

	
		
		
	
}
