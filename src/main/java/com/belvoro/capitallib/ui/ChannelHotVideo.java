/*
 * Video channel screen: getDataList downloads XML from the "url" extra with XmlParserFactory and,
 * when the response code is 0, wraps each VideoSeriesInfo in a map under "videoInfo". Any other
 * code yields null. Because items carry "videoInfo" instead of "bookInfo", the class also
 * overrides downloadCover and initPageList so that covers, pages and clicks read that key.
 * initPageList cuts dataList into pages of itemOnePage items, each a GridView with its own
 * HotVideoAdapter, and a tap opens SearchVideoItemActivity through HomeHostActivity. Search goes
 * to VideoSearchResultActivity with URL_SEARCH filled with the keyword.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.parser.XmlParserFactory;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.StatWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelHotVideo  extends ChannelActivity {

	private String TAG = ChannelHotVideo.class.getSimpleName();      
	/**
	 * doSearch replaces the single %s with the raw keyword.
	 */
	private String URL_SEARCH = "http://media-portal.example/ipad/getdata.aspx?action=searchtopic&kw=%s";
	 
	/**
	 * Passed unchanged as the "cateUrl" extra to CategoryVideoActivity when the category button is
	 * pressed.
	 */
	String sUrlCateName = "http://media-portal.example/ipad/getdata.aspx?action=cate&u=&type=1";   //视频分类
	
	private final Context context = this;
	ArrayList<VideoSeriesInfo> listvideo = new ArrayList<VideoSeriesInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}

	@Override
	protected ArrayList<Map<String, Object>> getDataList() {
		String url = getIntent().getStringExtra("url");
		ArrayList<Map<String, Object>> hotVideos = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = null;
		VideoSeriesInfo videoInfo = null;
		try {
			Log.d(TAG, "get-CategoryData");	
			XmlParserFactory xmlParserCateAll = new XmlParserFactory();
			xmlParserCateAll.getRequestFile(url);
			// getResponse is read after getRequestFile returns, and 0 means the list can be
			// parsed. The else branch logs -1, 1 and 2 as separate cases and every other value as
			// a parse failure.
			int ires = xmlParserCateAll.getResponse();

			if (ires == 0) {
				ArrayList<VideoSeriesInfo> list = xmlParserCateAll.getTopSeriesInfoListPull();
				if (list.size() > 0) {
					for (int i=0; i<list.size(); i++) {				
						videoInfo = new VideoSeriesInfo();			
						item = new HashMap<String, Object>();

						videoInfo = list.get(i);
						item.put("videoInfo", videoInfo);
						hotVideos.add(item);
					}
				}
			} else {
				if (ires == -1) Log.d(TAG, "初始化失败！-get-CategoryData");
				else if (ires == 1) Log.d(TAG, "下载失败！-get-CategoryData");
				else if (ires == 2) Log.d(TAG, "数据长度为0-get-CategoryData");
				else Log.d(TAG, "解析失败！-get-CategoryData");
				// A failed response returns null, not an empty list, while an exception inside the
				// try returns whatever list was built before it.
				hotVideos = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return hotVideos;
	}
	
	@Override
	protected void onResume() {
		// As in the other channels, data is fetched only while none is held, so coming back keeps
		// the loaded videos.
		if (dataList.isEmpty()) asynGetDataList();
		
		super.onResume();
	}
	@Override
	public void onBackPressed() {

		backToHomeActivity();
	}
	@Override
	protected void onCateBtnPressed() {
		Intent intent = new Intent(context, CategoryVideoActivity.class);
		intent.putExtra("cateUrl", sUrlCateName);		
		
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;		
		hostActivity.switchActivity("categoryvideoActivity", intent);
		
		StatWrapper.onVideoBrowse(context);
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
		tvHotBookRecommend.setText("视频");
	}
	
	@Override
	protected void downloadCover(List<Map<String, Object>> tmpList){
		
		// A null list is skipped, and each item must hold a VideoSeriesInfo under "videoInfo" or
		// the cast and the getCover call fail.
		if (tmpList != null) {
			for (Map<String, Object> iMap : tmpList) {
				VideoSeriesInfo bookInfo = (VideoSeriesInfo) iMap.get("videoInfo");
				String url = bookInfo.getCover();
									
				// Each cover request gets its own message from this screen's handler, with what
				// set to 1, and CoverService receives it together with the cover URL.
				Message msg = handler.obtainMessage(1);
				((CoverService)CoverService.context).downloadCover(url, msg);
			}	
		}	
	}
	
	@Override
	protected void initPageList() {
		// Both lists are cleared first so that a rebuild replaces the old pages instead of
		// appending to them. pageList and adapterList stay index-aligned, one adapter per page.
		pageList.clear();
		adapterList.clear();
		// With 20 items and itemOnePage 9, i takes 0, 9 and 18, giving pages of 9, 9 and 2 items.
		for(int i=0; i<dataList.size(); i += itemOnePage) {
			View view = LayoutInflater.from(context).inflate(R.layout.hotvideo_page_item, null);
			GridView gvHotBooks = (GridView)view.findViewById(R.id.gvHotBooks);
		
			List<Map<String, Object>> sublist;
			// At i = 9, 18 < 20 selects subList(9, 18), and at i = 18, 27 is not below 20, so the
			// last page is subList(18, 20). These sublists are views backed by dataList, not
			// copies.
			if (i+itemOnePage < dataList.size()) 
				sublist = dataList.subList(i, i+itemOnePage);
			else
				sublist = dataList.subList(i, dataList.size());
			
			HotVideoAdapter hotVideoAdapter = new HotVideoAdapter(context, 
					sublist, R.layout.hotvideo_page_video_item);
			
			gvHotBooks.setAdapter(hotVideoAdapter);
			hotVideoAdapter.notifyDataSetChanged();
			
			gvHotBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getItemAtPosition returns the adapter's item for the tapped cell, which is
					// one of the maps built by getDataList.
					Map<String, Object> dataItem = (Map<String, Object>) parent.getItemAtPosition(position);
					
					VideoSeriesInfo bookInfo = (VideoSeriesInfo) dataItem.get("videoInfo");
					
					Intent intent = new Intent(ChannelHotVideo.this, SearchVideoItemActivity.class);
					Bundle b = new Bundle();
					//把video的serid传给SearchVideoItemActivity界面
					b.putString("title",bookInfo.getTitle());
					// The serid is turned into a String before it goes into the Bundle next to the
					// title.
					b.putString("serid", new String(bookInfo.getSerid()));
					
					intent.putExtras(b);
					Log.i("dev",new String(bookInfo.getSerid()));
					
					HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
				    hostActivity.switchActivity("searchvideohotActivity", intent);

				}
			});
			
			gvHotBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {

					Map<String, Object> dataItem = (Map<String, Object>) parent.getItemAtPosition(position);

					// Long clicks go to the base-class handler with the same map, and its result
					// decides whether the long click is consumed.
					return onGridViewItemLongClick(dataItem);
				}
			});
			
			adapterList.add(hotVideoAdapter);
			pageList.add(view);
		}
	}
			
	
	@Override
	protected void doSearch(String kw) {

		//公有数据
		Intent intent = new Intent(context, VideoSearchResultActivity.class);
		Bundle b = new Bundle();
		b.putString("searchPath", String.format(URL_SEARCH, kw));
		
		//私有数据
		b.putString("title", "视频搜索");					
		 
		intent.putExtras(b);
		
		HomeHostActivity hostActivity = (HomeHostActivity) HomeHostActivity.context;
	    hostActivity.switchActivity("videoSearchResultActivity", intent);
		
	    // The search box is cleared after the switch so that the keyword is not left behind when
	    // returning to this screen.
	    etSearchBox.setText("");

	    StatWrapper.onSearchVideo(this);
	}
}
