/*
 * Newspaper channel screen: getDataList fetches a list of BookInfo from the "url" extra with
 * JsonParser and stores each one under "bookInfo". initPageList splits dataList into pages of
 * itemOnePage items, each a GridView with a HotBookAdapter over a copied slice, and sends taps to
 * onGridViewItemClick. That method opens NPDetailInfoActivity through the static
 * HomeHostActivity.context. The category button opens NPCategoryActivity, back pops this screen
 * from the host, and search opens SearchResultActivity with newspaper URLs; data is requested in
 * onResume only while dataList is empty.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.StatWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelNewspaper extends ChannelActivity {

	private final Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The shared category button is labelled for this channel once super.onCreate has set it
		// up.
		btnCategory.setText("导航");
	}

	@Override
	protected ArrayList<Map<String, Object>> getDataList() {
		String url = getIntent().getStringExtra("url");
		ArrayList<Map<String, Object>> newspapers = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = null;
		BookInfo bookInfo = null;
		ArrayList<BookInfo> list = null;
		try {
			// A null result or a failed cast throws inside the try, so the result is an empty
			// list.
			list = (ArrayList<BookInfo>) JsonParser.getListHotBook(url);			
			if (list.size() > 0) {
				for (int i=0; i<list.size(); i++) {				
					bookInfo = new BookInfo();			
					item = new HashMap<String, Object>();

					bookInfo = list.get(i);
					// The "bookInfo" key is what onGridViewItemClick reads back.
					item.put("bookInfo", bookInfo);
					newspapers.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newspapers;
	}
	
	@Override
	protected void initPageList() {
		// Clearing both lists first makes each call rebuild the pages from the current dataList.
		// pageList and adapterList stay aligned, one adapter per page.
		pageList.clear();
		adapterList.clear();
		// With 20 items and itemOnePage 9, pages start at 0, 9 and 18 and hold 9, 9 and 2 items.
		for(int i=0; i<dataList.size(); i += itemOnePage) {
			View view = LayoutInflater.from(context).inflate(R.layout.hotbook_page_item, null);
			GridView gvHotBooks = (GridView)view.findViewById(R.id.gvHotBooks);
			// Every page gets a fixed column width of 150, and the padding from the inflated
			// layout is removed.
			gvHotBooks.setColumnWidth(150);
			gvHotBooks.setPadding(0, 0, 0, 0);
			
			List<Map<String, Object>> sublist;
			// Each slice is copied into a new ArrayList, so later changes to dataList do not alter
			// pages already built. At i = 18 with 20 items, 27 is not below 20, and the else
			// branch copies items 18 and 19.
			if (i+itemOnePage < dataList.size()) 
				sublist = new ArrayList<Map<String, Object>>(dataList.subList(i, i+itemOnePage));
			else
				sublist = new ArrayList<Map<String, Object>>(dataList.subList(i, dataList.size()));
			
			HotBookAdapter hotBookAdapter = new HotBookAdapter(context, 
					sublist, R.layout.hotbook_page_book_item);
			
			gvHotBooks.setAdapter(hotBookAdapter);
			hotBookAdapter.notifyDataSetChanged();
			
			gvHotBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					Map<String, Object> dataItem = (Map<String, Object>) parent.getItemAtPosition(position);
					// The tap is forwarded to this class's own onGridViewItemClick with the tapped
					// map.
					ChannelNewspaper.this.onGridViewItemClick(dataItem);
				}
			});
			
			gvHotBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {

					Map<String, Object> dataItem = (Map<String, Object>) parent.getItemAtPosition(position);

					return onGridViewItemLongClick(dataItem);
				}
			});

			adapterList.add(hotBookAdapter);
			pageList.add(view);
		}
	}
		
	@Override
	protected void onGridViewItemClick(Map<String, Object> dataItem) {
		
		BookInfo bookInfo = (BookInfo) dataItem.get("bookInfo");
		
		Intent intent = new Intent(context, NPDetailInfoActivity.class);
		// The catalog extra is NEWSPAPER_CATELOG with the newspaper id appended, and npId also
		// carries that id on its own.
		intent.putExtra("catalog", WebInterfaces.NEWSPAPER_CATELOG+bookInfo.getNpid());
		
		
		intent.putExtra("npId", bookInfo.getNpid());
		intent.putExtra("title", bookInfo.getTitle());
		intent.putExtra("imgLink", bookInfo.getImgLink());
		intent.putExtra("issn", bookInfo.getIssn());
		intent.putExtra("period", bookInfo.getPeriod());
		
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
		hostActivity.switchActivity("NPDetailInfoActivity", intent);
	}
	
	@Override
	protected void onResume() {
		// Fetching only when dataList is empty keeps the loaded newspapers when this screen is
		// shown again.
		if (dataList.isEmpty()) asynGetDataList();
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {

		backToHomeActivity();
	}	
	
	@Override
	protected void onCateBtnPressed() {
		Intent intent = new Intent(context, NPCategoryActivity.class);
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
		hostActivity.switchActivity("NPCategoryActivity", intent);
        
		StatWrapper.onNewspaperBrowse(context);
	}
	
	@Override
	protected void onBackBtnPressed() {

		backToHomeActivity();
	}
	
	private void backToHomeActivity() {
		
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
		hostActivity.back();
	}	
	@Override
	public void setTvHotBookRecommend() {
		tvHotBookRecommend.setText("报纸");
	}
	
	@Override
	protected void doSearch(String kw) {
			
		//公有数据
		Intent intent = new Intent(context, SearchResultActivity.class);
		Bundle b = new Bundle();
		b.putString("searchPath", String.format(WebInterfaces.NEWSPAPERURL_SEARCH, kw));   
		b.putString("domain", WebInterfaces.NEWSPAPERURL_HOST + WebInterfaces.DETAIL_PATH);
		// This uses the same history format as journals, but with the newspaper domain and 24 as
		// the second argument.
		b.putString("searchHistory", String.format(WebInterfaces.SEARCH_HISTORY_URL, WebInterfaces.NP_DOMAIN, 24, kw,kw));
		b.putString("hasSort", "NO");    //报纸检索的结果中没有分类
		
		//私有数据
		b.putString("type", "newspaper");		
		b.putString("title", "报纸搜索");		
		
		intent.putExtras(b);
		
		//跳转到搜索结果页面
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
	    hostActivity.switchActivity("searchResultActivity", intent);
	    //跳转后清空原panel_widget_open上面的搜索条件
	    etSearchBox.setText("");
	    
	    // Recorded after the result screen has been requested and the search box cleared.
	    StatWrapper.onSearchNewspaper(this);
	}
}
