/*
 * Runs a news search whose request URLs arrive as intent extras, loading each page on a background
 * thread and showing rows through NewSearchResultAdapter. startSearch reads the extras, sets
 * relevance order as the default and starts the first fetch. GetDataThread then hands the parsed
 * list to the inherited handler, with message 0 for a first load and 4 for an added page. The
 * thread shares searchPath, nowPage, hitcount and searchHistoryUrl with the activity. A tapped row
 * opens its URL in WebViewer through the parent host activity.
 */
package com.belvoro.capitallib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.NewsSearchResult;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewSearchResultActivity extends SearchResultActivity{

	private GetDataThread getDataThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void asynGetDataList(boolean more) {
		
		// A new thread is created for each call, and the more flag decides which message code the
		// result is posted with.
		getDataThread = new GetDataThread(more);
		getDataThread.start();
		
	}
	
	@Override
	protected void startSearch(){
		// Message 2 goes to the inherited handler before any extras are read.
		handler.obtainMessage(2).sendToTarget();
		Intent intent = getIntent();
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			sortRelationUrl=bundle.getString("searchPath"); 
			sortTimeUrl=bundle.getString("sortUrl");
			searchPath=sortRelationUrl;
			// Sort type 0 goes with searchPath taken from the relevance URL and with only the
			// relevance icon shown.
			sortType=0;
			ivRelationSortIcon.setVisibility(View.VISIBLE);
			ivTimeSortIcon.setVisibility(View.GONE);
			searchHistoryUrl=bundle.getString("searchHistory");
			String hasSort = bundle.getString("hasSort");
			if(hasSort=="YES" || hasSort.equals("YES")){
				btnSort.setVisibility(View.VISIBLE);
			}else{
				btnSort.setVisibility(View.GONE);
			}
			String title = bundle.getString("title");
			tvTitle.setText(title);
			adapter = new NewSearchResultAdapter(this, resultDataList, R.layout.search_journal_result_list_item, 3);
			lvSearchRst.setAdapter(adapter);
				// Without a searchPath nothing is fetched and the list stays empty.
				if(searchPath != null){
					//启动线程异步获取数据
					asynGetDataList(false);
				}
			}
		}
	
	@Override
	protected void resultListItemClicked(int position){
		// Positions past the end of resultDataList are ignored.
		if (position < resultDataList.size()) {
			NewsSearchResult info = (NewsSearchResult)resultDataList.get(position).get("resultInfo");
			Intent intent = new Intent(this,WebViewer.class);
			intent.putExtra("url", info.getUrl());
			intent.putExtra("title",info.getTitle());
			intent.putExtra("scaleable", true);
			((IHostActivity)getParent()).switchActivity("WebViewer",intent);
		}
		
	}
	
	class GetDataThread extends Thread{
		
		private boolean more=false;
		
		public GetDataThread(boolean more){
			this.more=more;
		}
		@Override
		public void run() {
			List<Map<String, Object>> tempList=new ArrayList<Map<String, Object>>();
			
			// The current page number is appended as text to searchPath. The parser fills tempList
			// and returns the total hit count, which is kept for the history request below.
			hitcount=JsonParser.getNewSearchResultList(searchPath+nowPage, tempList);
			
			// The list is posted before the history request, so showing it does not wait on that
			// call.
			if (more) {
				handler.obtainMessage(4, tempList).sendToTarget();
			} else {
				handler.obtainMessage(0, tempList).sendToTarget();
			}
			// The hit count is appended as text, so a count of 25 adds "25" to the URL; the
			// response is not used.
			if (searchHistoryUrl != null && !searchHistoryUrl.equals("")) {
				String searchHistoryRequestUrl=searchHistoryUrl+hitcount;
				NetUtil.getString(searchHistoryRequestUrl);
			}
		}
	}

}
