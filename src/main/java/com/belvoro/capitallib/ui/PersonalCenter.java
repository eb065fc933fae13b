/*
 * Personal center page built on WebViewer that catches links from its web content. A logout link
 * signs the user out, the local book link opens the bookshelf, and search-history links with a
 * channel value become native searches. For those, the sw keyword is read from the link,
 * re-encoded as GBK when ecode says utf-8, formatted into the matching search URL and passed in a
 * bundle to SearchResultActivity through the personal center host. Back steps through web history,
 * then switches the main tab to home or the library catalog.
 */
package com.belvoro.capitallib.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.dao.SaveLoginInfo;
import com.belvoro.capitallib.logic.CoverService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 
 * 个人中心 展示页面
 *
 */
public class PersonalCenter extends WebViewer {

	/**
	 * Each value is matched with contains against the whole link; RANGE_BOOK is a prefix of every
	 * other channel value.
	 */
	protected final static String RANGE_BOOK = "channel=search";
	protected final static String RANGE_FBOOK = "channel=searchFBook";
	protected final static String RANGE_JOUR = "channel=searchJour";
	protected final static String RANGE_FJOUR = "channel=searchFJour";
	protected final static String RANGE_THESIS = "channel=searchThesis";
	protected final static String RANGE_NP = "channel=searchNP";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		tvTitle.setText(R.string.personal_center);
		
		// The application object's IPersonalCenter decides whether the bookshelf button shows.
		btnForward.setVisibility(((BelvoroRoboApplication)getApplication()).getIPersonalCenter().getBtnBookShelfVisibility());
		btnForward.setText("书架");
		btnForward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				openBookShelf();
				// Calls onResume right after switching, which gives focus back to the web view.
				repairBlankViewError();
				
			}
		});
		
	}
	
	@Override
	protected void onOverridUrlLoading(WebView view, String url) {
		
		Log.i("zj",url);
			if(url.contains(PROTOCOL_LOG_OUT_URL)){
				logout();
			}else if(url.equals(PROTOCOL_LOCAL_BOOK_URL)){
				openBookShelf();
			}else if(url.contains(RANGE_JOUR)){
				String kw = getSearchHistorySW(url);
				jourSearch(kw);
			}else if(url.contains(RANGE_NP)){
				String kw = getSearchHistorySW(url);
				npSearch(kw);
			}else if(url.contains(RANGE_FJOUR)){
				String kw = getSearchHistorySW(url);
				jourSearch(kw);
			}else if(url.contains(RANGE_THESIS)){
				String kw = getSearchHistorySW(url);
				thesisSearch(kw);
			}else if(url.contains(RANGE_FBOOK)){
				String kw = getSearchHistorySW(url);
				bookSearch(kw);
			}else if (url.contains(RANGE_BOOK)) {
				String kw = getSearchHistorySW(url);
				bookSearch(kw);
			}else{
				super.onOverridUrlLoading(view, url);
			}
		
	}
	
	protected String getSearchHistorySW(String url){
		String kw = getUrlParam(url, "sw");
		String encode = getUrlParam(url, "ecode");
		// A missing ecode gives an empty string, so no conversion happens.
		if("utf-8".equals(encode.toLowerCase())){
			try {
				String decoded = URLDecoder.decode(kw, "utf-8");
				if(decoded!=null && !decoded.equals("")){
					// A keyword escaped as UTF-8 is decoded to text and escaped again in GBK
					// bytes; if decoding yields an empty string, the original value is kept.
					kw = URLEncoder.encode(decoded, "gbk");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return kw;
	}
	
	/**
	 * Returns the text that starts one character past the first match of key and runs to the next
	 * & or the end. For "a?sw=abc&ecode=utf-8" and key sw, the match is at 2, adding 3 gives 5,
	 * the next & is at 8, so the result is "abc". A key that never appears gives "".
	 */
	public static String getUrlParam(String url,String key) {
		
		int keyLen = key.length();
		String res = "";
		
		int nIndex = url.indexOf(key);
		if (nIndex < 0) {
			return res;
		}
		//+1是去掉“=”号
		nIndex += (keyLen+1);
		int nEndIndex = url.indexOf("&", nIndex);
		if (nEndIndex < 0) {
			res = url.substring(nIndex);
		} else {
			res = url.substring(nIndex, nEndIndex);
		}
		
		return res;
	}
	
	protected void jourSearch(String kw){
		
		Intent intent = new Intent(this, SearchResultActivity.class);
		//通过bundle传递path到resultActivity
	    Bundle bundle = new Bundle(); 
	    // Only journal and book searches pass a sortUrl with hasSort YES; thesis and newspaper
	    // searches set NO.
	    bundle.putString("searchPath", String.format(WebInterfaces.JourURL_SEARCH,kw));
	    bundle.putString("sortUrl", String.format(WebInterfaces.JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME,kw));
	    bundle.putString("domain", WebInterfaces.JOURNAL_URL_HOST+WebInterfaces.DETAIL_PATH);
	    bundle.putString("hasSort", "YES");
	    bundle.putString("type", "journal");
	    bundle.putString("title", "期刊搜索");
	    intent.putExtras(bundle);
	    ((PersonalCenterHostActivity)PersonalCenterHostActivity.context).switchActivity("searchResultActivity", intent);

	}
	
	protected void thesisSearch(String kw){
		
		Intent intent = new Intent(this, SearchResultActivity.class);
		//通过bundle传递path到resultActivity
	    Bundle bundle = new Bundle(); 
	    bundle.putString("searchPath", String.format(WebInterfaces.THESIS_SEARCH_URL,kw));
	    bundle.putString("domain", WebInterfaces.JOURNAL_URL_HOST+WebInterfaces.DETAIL_PATH);
	    bundle.putString("hasSort", "NO");
	    bundle.putString("type", "journal");
	    bundle.putString("title", "学位论文搜索");
	    intent.putExtras(bundle);
	    ((PersonalCenterHostActivity)PersonalCenterHostActivity.context).switchActivity("searchResultActivity", intent);

	}
	
	protected void npSearch(String kw){
		
		Intent intent = new Intent(this, SearchResultActivity.class);
		//通过bundle传递path到resultActivity
	    Bundle bundle = new Bundle(); 
	    bundle.putString("searchPath", String.format(WebInterfaces.NEWSPAPERURL_SEARCH,kw));
	    bundle.putString("domain", WebInterfaces.NEWSPAPERURL_HOST);
	    bundle.putString("hasSort", "NO");
	    bundle.putString("type", "newspaper");
	    bundle.putString("title", "报纸搜索");
	    intent.putExtras(bundle);
	    ((PersonalCenterHostActivity)PersonalCenterHostActivity.context).switchActivity("searchResultActivity", intent);

	}
	
	protected void bookSearch(String kw){
		
		Intent intent = new Intent(this, SearchResultActivity.class);
		//通过bundle传递path到resultActivity
	    Bundle bundle = new Bundle(); 
	    bundle.putString("searchPath", String.format(WebInterfaces.URL_SEARCH,kw));
	    bundle.putString("sortUrl", String.format(WebInterfaces.BOOK_SEARCH_REQUEST_URL_SORT,kw));
	    bundle.putString("domain", "http://book1.m.library.example/"+WebInterfaces.DETAIL_PATH);
	    bundle.putString("hasSort", "YES");
	    bundle.putString("type", "book");
	    bundle.putString("title", "图书搜索");
	    intent.putExtras(bundle);
	    ((PersonalCenterHostActivity)PersonalCenterHostActivity.context).switchActivity("searchResultActivity", intent);

	}
	
	/**
	 * Opened through the parent host activity, with fromPersonalCenter marking where the shelf was
	 * entered from. If the activity is not found, the error is only logged.
	 */
	private void openBookShelf(){
    	
		try {			

			Intent intent = new Intent(this, BookShelf.class);
			intent.putExtra("fromPersonalCenter", true);//设置从个人中心进入标志
			((IHostActivity)getParent()).switchActivity("com.belvoro.capitallib.bookshelf.BookShelf", intent);
			
		} catch (ActivityNotFoundException e) {
			
			e.printStackTrace();
		}
    	
    }
	
	protected void repairBlankViewError(){

		onResume();
		
	}

	/**
	 * The steps run in this order: forget the saved password, drop web history, finish the main
	 * activity, stop CoverService, then show the login screen.
	 */
	private void logout(){
		
		SaveLoginInfo.removePassword(this);

		wvContent.clearHistory();
		((MainActivity)MainActivity.context).finish();
		Intent intent = new Intent(this,CoverService.class);
		stopService(intent);
		Intent intent_1 = new Intent(this,LoginActivity.class);
		startActivity(intent_1);		
	}
	
	@Override
	protected void onBackBtnPressed() {
		
		if(wvContent.canGoBack()){
			wvContent.goBack();
			// After stepping back, the backward button is hidden once no earlier page remains.
			if(wvContent.canGoBack() == false) {
				btnBackward.setVisibility(View.GONE);
			}
		} else {
			// With no history left, isMainFirst picks which tab becomes current.
			if(((BelvoroRoboApplication) getApplication()).getIMainActivity().isMainFirst()){
				((MainActivity)MainActivity.context).setCurrentTabByTag("HomeHostActivity");
			} else{
				((MainActivity)MainActivity.context).setCurrentTabByTag("LibraryCatalog");
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		
		// Unlike the on-screen button, the hardware key leaves the backward button as it is.
		if(wvContent.canGoBack()){
			wvContent.goBack();
		} else {
			if(((BelvoroRoboApplication) getApplication()).getIMainActivity().isMainFirst()){
				((MainActivity)MainActivity.context).setCurrentTabByTag("HomeHostActivity");
			} else{
				((MainActivity)MainActivity.context).setCurrentTabByTag("LibraryCatalog");
			}
		}
	
	}
	
	@Override
	protected void onResume() {
		
		// Focus is requested only when the web view exists.
		if(wvContent!=null)
			wvContent.requestFocus();
		
		super.onResume();
		
	}
	
	/**
	 * The application supplies this to decide whether the bookshelf button shows; the result is
	 * passed straight to setVisibility as a View visibility value.
	 */
	public interface IPersonalCenter{
		
		/**
		 * 获取书架按钮的可见属性
		 */
		int getBtnBookShelfVisibility();
		
	}

}
