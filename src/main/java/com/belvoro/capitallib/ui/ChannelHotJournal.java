/*
 * Journal channel screen: getDataList downloads the hot-journal list from the "url" extra of the
 * launching Intent and wraps each BookInfo in a one-entry map under "bookInfo", the key that
 * onGridViewItemClick reads back. onResume asks the base class for data only while dataList is
 * empty. Clicks, the category button, back and search each move to another screen through the
 * static HomeHostActivity.context, calling switchActivity or back on it. That static field must
 * already hold a running HomeHostActivity.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.StatWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelHotJournal extends ChannelActivity {

	private static final String TAG = ChannelHotJournal.class.getSimpleName();
	private final Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// The shared category button is relabelled for this channel after super.onCreate has set
		// it up.
		btnCategory.setText("分类");
	}

	@Override
	protected ArrayList<Map<String, Object>> getDataList() {
		String url = getIntent().getStringExtra("url");
		ArrayList<Map<String, Object>> hotJournals = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = null;
		BookInfo bookInfo = null;
		ArrayList<BookInfo> list = null;
		try {
			// A null result, or one that cannot be cast to ArrayList, throws inside the try, so
			// the method returns an empty list instead of failing.
			list = (ArrayList<BookInfo>) JsonParser.getListHotBook(url);			
			if (list.size() > 0) {
				for (int i=0; i<list.size(); i++) {				
					bookInfo = new BookInfo();			
					item = new HashMap<String, Object>();

					bookInfo = list.get(i);
					// Grid items are maps, and "bookInfo" is the key onGridViewItemClick casts
					// back to BookInfo.
					item.put("bookInfo", bookInfo);
					hotJournals.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return hotJournals;
	}
	
	@Override
	protected void onGridViewItemClick(Map<String, Object> dataItem) {
		
		BookInfo bookInfo = (BookInfo) dataItem.get("bookInfo");

		Intent intent = new Intent(context, JourContentActivity.class);
		//查询期刊信息时候要使用的数据项
		intent.putExtra("magid", bookInfo.getMagid());
		intent.putExtra("title", bookInfo.getTitle());
		intent.putExtra("issn", bookInfo.getIssn());	
		intent.putExtra("imgLink", bookInfo.getImgLink());
		intent.putExtra("period", bookInfo.getPeriod());
		
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
		hostActivity.switchActivity("JourContentActivity", intent);
	}
	
	@Override
	protected void onResume() {
		// Loading only on an empty list means that coming back to this screen keeps the journals
		// already fetched instead of downloading them again.
		if (dataList.isEmpty()) asynGetDataList();
		
		super.onResume();
	}	
	
	@Override
	public void onBackPressed() {

		backToHomeActivity();
	}
	
	@Override
	protected void onCateBtnPressed() {
		Intent intent = new Intent(context, JournalCategoryActivity.class);
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
		hostActivity.switchActivity("journalCategoryActivity", intent);

		StatWrapper.onJournalBrowse(context);
	}
	
	@Override
	protected void onBackBtnPressed() {

		backToHomeActivity();
	}
	
	/**
	 * Back, from either the device key or the on-screen button, pops this screen off the host's
	 * stack instead of finishing the activity.
	 */
	private void backToHomeActivity() {
		
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
		hostActivity.back();
	}
	@Override
	public void setTvHotBookRecommend() {
		tvHotBookRecommend.setText("期刊");
	}	
	
	@Override
	protected void doSearch(String keyword) {
			
		//公有数据
		Intent intent = new Intent(context, SearchResultActivity.class);
		Bundle b = new Bundle();
		// String.format puts the keyword into each format string as-is, and searchPath and sortUrl
		// receive the same keyword.
		b.putString("searchPath", String.format(WebInterfaces.JourURL_SEARCH, keyword));
		Log.i(TAG, "searchPath" + String.format(WebInterfaces.JourURL_SEARCH, keyword));
		b.putString("sortUrl", String.format(WebInterfaces.JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME, keyword));
		b.putString("domain", WebInterfaces.JOURNAL_URL_HOST + WebInterfaces.DETAIL_PATH);
		// SEARCH_HISTORY_URL takes four arguments here: the journal domain, the number 12 and the
		// keyword twice.
		b.putString("searchHistory", String.format(WebInterfaces.SEARCH_HISTORY_URL, WebInterfaces.JOUR_DOMAIN, 12, keyword,keyword));
		Log.i(TAG, "searchHistory" + String.format(WebInterfaces.SEARCH_HISTORY_URL, WebInterfaces.JOUR_DOMAIN, 12, keyword,keyword));
		b.putString("hasSort", "YES");      //期刊检索的结果中有分类

		//私有数据
		b.putString("type", "journal");	
		b.putString("title", "期刊搜索");					
		 
		intent.putExtras(b);
		
		//跳转到搜索结果页面
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
	    hostActivity.switchActivity("searchResultActivity", intent);
	    //跳转后清空原panel_widget_open上面的搜索条件
	    etSearchBox.setText("");
	    
	    // The search event is recorded only after the switch to the result screen has been
	    // requested and the box cleared.
	    StatWrapper.onSearchJournal(this);
	}
}
