/*
 * Shows a paged list of video search results inside a host activity. startSearch reads the search
 * URL, sort URL, history URL and title from the intent. It then starts GetDataThread for the first
 * page and a separate thread for the result count. Worker threads fetch XML through SearchData and
 * XmlParserFactory, wrap each VideoSeriesInfo in a map under the key videoInfo, request covers
 * from CoverService, and post the rows to VideoSearchResultHandler, which applies every change to
 * dataList on the main thread. The fields total, nowPage and page carry paging state between those
 * threads and the footer button, and a tapped row opens SearchVideoItemActivity through
 * HomeHostActivity.
 */
package com.belvoro.capitallib.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.other.dao.IShelfDao;
import com.elnoren.video.database.SearchData;
import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.parser.XmlParserFactory;
import com.google.inject.Inject;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

public class VideoSearchResultActivity extends RoboActivity implements View.OnTouchListener {
	private String TAG=SearchResultActivity.class.getSimpleName();
	
	/**
	 * Result type codes; the adapter is built with the literal 5, the same value as
	 * VIDEO_SEARCH_RESULT.
	 */
	protected static final int VIDEO_SEARCH_RESULT=5;
	protected static final int JOUR_SEARCH_RESULT = 2;
	protected static final int NP_SEARCH_RESULT = 3;
	protected static final int CHAPTER_SEARCH_RESULT = 4;
	
	/**
	 * Server-reported result count, written by the count thread and by GetDataThread and read on
	 * the main thread by the footer rule and the More button.
	 */
	protected int total=0;
	protected int pages=1;
	protected int nowPage=1;
	/**
	 * Next page number GetMoreThread will request; the first load sends searchPath with no page
	 * parameter, so further loading starts at 2.
	 */
	public int page=2;
	
	protected Button btnBack;
	protected Button btnFiltrate;
	protected Button btnSort;
	protected ListView lvSearchRst;
	protected ProgressBar pbWait;
	protected TextView tvResultTotal;
	protected Dialog sortDlg;
	protected Button btnSortRelation;
	protected Button btnSortTime;
	protected ImageView ivRelationSortIcon;
	protected ImageView ivTimeSortIcon;
	protected TextView tvTitle;
	private Button btnFooterMore;
	private RelativeLayout rlFooterWaitMore;
	protected GetDataThread getDataThread;
	protected VideoSearchResultHandler handler;
	
	/**
	 * Backing list shared with the adapter; it is cleared and appended only inside the handler, so
	 * the adapter never sees it change off the main thread.
	 */
	protected List<Map<String, Object>> dataList;
	protected VideoSearchResultAdapter adapter;

	@Inject protected IShelfDao shelfDao;

	
	protected static final int SORT_TYPE_RELATION=0;
	protected static final int SORT_TYPE_TIME=1;
	protected int sortType=SORT_TYPE_RELATION;
	
	/**
	 * Replaces searchPath when time sorting is chosen; searchHistoryUrl gets the total appended
	 * and is requested after each load.
	 */
	protected String sortTimeUrl;
	protected String searchHistoryUrl;
	protected String searchPath;
	
	private View footerView;
	//Activity Result Code
	protected static final int ACTIVITY_PATH_REQUEST = 1026561;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views must be found before listeners are set, and the handler, dataList
		// and sort dialog must exist before startSearch posts INITIAL, builds the adapter and sets
		// the sort icons.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		injectViews();

		BtnOnClickListener listener = new BtnOnClickListener();
		btnBack.setOnClickListener(listener);
		btnSort.setOnClickListener(listener);
		
		handler=new VideoSearchResultHandler();
		
		dataList=new ArrayList<Map<String,Object>>();

		btnFooterMore.setOnClickListener(listener); // 通过用户自定义的方法获得下一页的数据

		lvSearchRst.setOnItemClickListener(new ResultOnItemClickListener());
		
		initSortDlg();
		
		btnSort.setOnTouchListener(this);

		startSearch();	
	}
	
	protected void injectViews()
	{
		btnBack=(Button) findViewById(R.id.btnSearchRstBack);
		btnFiltrate=(Button) findViewById(R.id.btnSearchRstFiltrate);
		btnSort=(Button) findViewById(R.id.btnSearchRstSort);
		lvSearchRst=(ListView) findViewById(R.id.lvSearchRst);
		pbWait=(ProgressBar) findViewById(R.id.pbSearchWait);
		tvResultTotal=(TextView) findViewById(R.id.tvSearchRstCount);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		
		// The footer is inflated once and reused; startSearch adds it back if setFooter removed it
		// after a previous search ran out of rows.
		footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more,null);
		rlFooterWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnFooterMore = (Button) footerView.findViewById(R.id.btnMore);
		lvSearchRst.addFooterView(footerView);
		
		// Both footer parts stay hidden until the handler's first LIST message calls setFooter.
		btnFooterMore.setVisibility(View.GONE);
		rlFooterWaitMore.setVisibility(View.GONE);
		
		findViewById(R.id.rlSearchRstTopToolBar).setBackgroundResource(((BelvoroRoboApplication)getApplication()).getIWebViewer().getTopToolBarBackgroudRes());
	}
	
	/**
	 * Each call starts a fresh GetDataThread, which reads searchPath when it runs rather than when
	 * it is created.
	 */
	protected void asynGetDataList()
	{
		getDataThread=new GetDataThread();
		getDataThread.start();
	}
	
	/**
	 * Runs on its own thread; for a searchPath ending in q=x the request ends in q=x&getcount=1. A
	 * count of -1 or any exception posts nothing, so the count text stays empty as INITIAL left
	 * it.
	 */
	public void getVideoSearchCount(String url)
	{
		final String videoSearchUrl=url;
		new Thread(){
			public void run() {
				try {
					SearchData searchData=new SearchData();
					String videoSearchCount=videoSearchUrl + "&getcount=1";
					XmlParserFactory xmlParser = searchData.instanceXmlParserFactory(videoSearchCount);
					total = xmlParser.getResultCountPull();

					if (total != -1) {
						Message message = handler.obtainMessage();
						message.what = VideoSearchResultHandler.SEARCH_RESULT_COUNT;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					// 获取总数失败时不显示结果数
				}
			};
		}.start();
	}

	/**
	 * Runs on the caller's thread, here GetDataThread. A nonzero response code is only logged, and
	 * the count is read from the parser either way.
	 */
	public int getVideoTotalNum(String url){
		String videoSearchCount=url+"&getcount=1";
		XmlParserFactory    xmlParser = new XmlParserFactory() ;
		xmlParser.getRequestFile(videoSearchCount);
		int ires =xmlParser.getResponse();
		if (ires != 0) {
			if (ires == -1) {
				Log.d(TAG, "初始化失败！- get-DataCountOfServer");
			} else if (ires == 1) {
				Log.d(TAG, "下载失败！- get-DataCountOfServer");
			} else if (ires == 2) {
				Log.d(TAG, "数据长度为0 - get-DataCountOfServer");
			} else {
				Log.d(TAG, "解析失败！- get-DataCountOfServer");
			}
		}
		int total=xmlParser.getResultCountPull();
		return total;
	}
	
	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}
	/**
	 * Choosing the active sort only closes the dialog. Otherwise the list is cleared through
	 * INITIAL and reloaded from searchPath as it currently stands.
	 */
	public void onRelationSort(){
		if(sortType == SORT_TYPE_RELATION)
			sortDlg.dismiss();
		else {
			sortType=SORT_TYPE_RELATION;
			ivRelationSortIcon.setVisibility(View.VISIBLE);
			ivTimeSortIcon.setVisibility(View.GONE);
			
			nowPage=1;
			handler.obtainMessage(VideoSearchResultHandler.INITIAL).sendToTarget();
			
			if (searchPath != null) {
				asynGetDataList();
			}
			sortDlg.dismiss();
		}
	}
	/**
	 * Switches searchPath to sortTimeUrl before reloading; if sortTimeUrl is null the list is
	 * cleared and nothing is fetched, leaving the progress bar showing.
	 */
	public void onTimeSort(){
		if(sortType == SORT_TYPE_TIME)
			sortDlg.dismiss();
		else {
			sortType=SORT_TYPE_TIME;
			ivRelationSortIcon.setVisibility(View.GONE);
			ivTimeSortIcon.setVisibility(View.VISIBLE);
			
			nowPage=1;
			handler.obtainMessage(VideoSearchResultHandler.INITIAL).sendToTarget();
			searchPath=sortTimeUrl;
			
			if (searchPath != null) {
				asynGetDataList();
			}
			
			sortDlg.dismiss();
		}
	}
	
	
	protected void initSortDlg() {
		// The dialog is built on getParent(), so this activity must be embedded in a parent
		// activity when onCreate runs.
		sortDlg=new Dialog(getParent(),R.style.MyDialog);
		sortDlg.setContentView(R.layout.sort_dlg);
		sortDlg.setCanceledOnTouchOutside(true);
		
		btnSortTime=(Button) sortDlg.findViewById(R.id.btnSortTime);
		btnSortRelation=(Button) sortDlg.findViewById(R.id.btnSortRelation);
		ivRelationSortIcon=(ImageView) sortDlg.findViewById(R.id.ivSortRelationSelectedIcon);
		ivTimeSortIcon=(ImageView) sortDlg.findViewById(R.id.ivSortTimeSelectedIcon);
		
		BtnOnClickListener listener=new BtnOnClickListener();
		btnSortTime.setOnClickListener(listener);
		btnSortRelation.setOnClickListener(listener);
	}
	
	protected void onBackBtnPressed()
	{
		((IHostActivity) getParent()).back();
	}
	
	/**
	 * INITIAL is queued before any worker thread starts, so the clear always reaches the handler
	 * ahead of the new search's LIST message.
	 */
	protected void startSearch()
	{
		handler.obtainMessage(VideoSearchResultHandler.INITIAL).sendToTarget();
		Intent intent=getIntent();
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			// Assumes a non-null extras bundle whenever an intent is present.
			searchPath = bundle.getString("searchPath");
			sortTimeUrl = bundle.getString("sortUrl");
			sortType = SORT_TYPE_RELATION;
			ivRelationSortIcon.setVisibility(View.VISIBLE);
			ivTimeSortIcon.setVisibility(View.GONE);
			
			searchHistoryUrl=bundle.getString("searchHistory");
			
			btnSort.setVisibility(View.GONE);
			String title=bundle.getString("title");
			tvTitle.setText(title);
			// A new adapter is created for each search but wraps the same dataList instance.
			adapter=new VideoSearchResultAdapter(this, dataList, R.layout.video_search_result_list_item, 5);
			if (lvSearchRst.getFooterViewsCount() == 0) {
				lvSearchRst.addFooterView(footerView);
			}
			lvSearchRst.setAdapter(adapter);
			if (searchPath != null) {
				asynGetDataList();
				getVideoSearchCount(searchPath);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Paging is reset before startSearch so the new search's More button starts again from
		// page 2.
		setIntent(intent);
		nowPage=1;
		page=2;
		startSearch();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			v.getBackground().setColorFilter(new ColorMatrixColorFilter(new float[] { 
			        1, 0, 0, 0, -50, 
			        0, 1, 0, 0, -50, 
			        0, 0, 1, 0, -50, 
			        0, 0, 0, 1, 0 })); 
			v.setBackgroundDrawable(v.getBackground());

		}
        else if(event.getAction()==MotionEvent.ACTION_UP){
			v.getBackground().setColorFilter(new ColorMatrixColorFilter(new float[] { 
			        1, 0, 0, 0, 0, 
			        0, 1, 0, 0, 0, 
			        0, 0, 1, 0, 0, 
			        0, 0, 0, 1, 0 })); 
			v.setBackgroundDrawable(v.getBackground());

		}
		return false;
	}
	
	//==========================================
	// Btn Listener
	//==========================================
	class BtnOnClickListener implements View.OnClickListener {
		/**
		 * Dispatches by view id, so one listener type serves the toolbar buttons, the footer
		 * button and the sort dialog buttons.
		 */
		public void onClick(View v) {
			if (v.getId() == R.id.btnSearchRstBack)
				onBackBtnPressed();
			else if (v.getId() == R.id.btnSearchRstSort) {
				sortDlg.show();
			} else if (v.getId() == R.id.btnSortTime) {
				onTimeSort();
			} else if (v.getId() == R.id.btnSortRelation) {
				onRelationSort();
			} else if (v.getId() == R.id.btnMore) {
				// Loads more only while rows remain: with total 45 and 20 rows loaded a page is
				// fetched, while at 45 loaded a toast is shown. The footer shows its spinner until
				// MORE_LIST restores the button.
				if(total>dataList.size())
				{
					nowPage++;
					new GetMoreThread().start();
					btnFooterMore.setVisibility(View.GONE);
					rlFooterWaitMore.setVisibility(View.VISIBLE);
				}
				else {
					Toast.makeText(VideoSearchResultActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * 用于处理查询结果并刷新界面
	 *
	 */
	class VideoSearchResultHandler extends Handler {
		public static final int LIST=0;
		public static final int INITIAL=2;
		public static final int COVER_READY=1;
		public static final int MORE_LIST = 3;
		public static final int SEARCH_RESULT_COUNT=4;

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			List<Map<String, Object>> tempList;
			switch(msg.what)
			{
			case LIST:
				pbWait.setVisibility(View.GONE);
				tempList = (List<Map<String, Object>>) msg.obj;
				add2DataList(tempList);
				setFooter();
				adapter.notifyDataSetChanged();
				break;
			// Sent by CoverService through the message passed to downloadCover; refreshing the
			// adapter lets rows pick up the downloaded cover.
			case COVER_READY:
				adapter.notifyDataSetChanged();
				break;
			case INITIAL:
				pbWait.setVisibility(View.VISIBLE);
				tvResultTotal.setText("");
				dataList.clear();
				btnFooterMore.setVisibility(View.GONE);
				rlFooterWaitMore.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case MORE_LIST:
				tempList = (List<Map<String, Object>>) msg.obj;
				add2DataList(tempList);
				setFooter();
				adapter.notifyDataSetChanged();
				break;
			case SEARCH_RESULT_COUNT:
				tvResultTotal.setText(getString(R.string.search_result_count, total));
				break;
			}
		}
		/**
		 * The button is shown first, and the whole footer is then removed once every row is
		 * loaded. For example, with total 20 and 20 rows it goes; with a failed count of -1 it
		 * goes after the first page.
		 */
		private void setFooter() {
			btnFooterMore.setVisibility(View.VISIBLE);
			rlFooterWaitMore.setVisibility(View.GONE);
			if(total>dataList.size()){
			}
			else {
				lvSearchRst.removeFooterView(footerView);
			}
		}

		/**
		 * Rows are copied into dataList and the worker's list is emptied; a null list is ignored.
		 */
		private void add2DataList(List<Map<String, Object>> tempList) {
			if (tempList != null) {
				dataList.addAll(tempList);
				tempList.clear();
			}
		}
	}
	/**
	 * 用于向服务器请求数据
	 *
	 */
	class GetDataThread extends Thread {
		/**
		 * Loads the first page of searchPath, requests covers, refreshes total, then posts LIST.
		 */
		public void run() {
			String url ;
			url=searchPath;
			List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
			SearchData searchData=new SearchData();
			XmlParserFactory xmlParserCateAll = searchData.instanceXmlParserFactory(url);
			ArrayList<VideoSeriesInfo>  videoList = xmlParserCateAll.getTopSeriesInfoListPull();
			// Assumes the parser returns a non-null list, possibly empty.
			if(videoList.size()>0){
				for(int i = 0 ;i<videoList.size();i++){
					Map<String, Object> map = null;
					VideoSeriesInfo searchResult = videoList.get(i);
					map = new HashMap<String, Object>();
					map.put("videoInfo",searchResult);
					tempList.add(map);
				}
			}
			downloadCover(tempList);
			// The footer rule reads the total, so it is known before the rows are shown.
			total = getVideoTotalNum(url);
			handler.obtainMessage(VideoSearchResultHandler.LIST, tempList).sendToTarget();
			
			// Reports the result count by appending it as text, so a total of 45 requests
			// searchHistoryUrl followed by 45.
			if(searchHistoryUrl!=null&&!searchHistoryUrl.equals(""))
				NetUtil.getString(searchHistoryUrl + total);
		}
		/**
		 * 用于下载图像
		 */
		private void downloadCover(List<Map<String, Object>> tempList) {
			// Each row gets its own COVER_READY message, because a Message instance can be sent
			// only once.
			for(Map<String, Object> data : tempList)
			{ // 对资源加载到本地资源中
				VideoSeriesInfo searchResult = (VideoSeriesInfo)data.get("videoInfo"); // 加载序列的信息
				String coverId=searchResult.getCover();
				Message msg=handler.obtainMessage(VideoSearchResultHandler.COVER_READY);
				((CoverService)CoverService.context).downloadCover(coverId, msg);
			}
		}
	}
	class GetMoreThread extends Thread{
		/**
		 * page is read and advanced on this thread. For example, page 2 requests searchPath&page=2
		 * and leaves page at 3, and a failure sets it back to 2.
		 */
		public void run() {
			String url ;
			url=searchPath + "&page=" +page;
			page++;
			List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
			XmlParserFactory xmlParserCateAll = new XmlParserFactory();
			xmlParserCateAll.getRequestFile(url);
			int ires =xmlParserCateAll.getResponse();
			// Only a zero response code adds rows. Any other code is logged, the page is kept for
			// another try and an empty MORE_LIST restores the footer button.
			if (ires != 0) {
				if (ires == -1) {
					Log.d(TAG, "初始化失败！-get-CategoryData");
				} else if (ires == 1) {
					Log.d(TAG, "下载失败！-get-CategoryData");
				} else if (ires == 2) {
					Log.d(TAG, "数据长度为0-get-CategoryData");
				} else {
					Log.d(TAG, "解析失败！-get-CategoryData");
				}
				page--;
				handler.obtainMessage(VideoSearchResultHandler.MORE_LIST, tempList).sendToTarget();
			}
			else{
				// The success path builds rows the same way GetDataThread does, so both paths hand
				// the adapter maps keyed by videoInfo.
				ArrayList<VideoSeriesInfo>  videoList = xmlParserCateAll.getTopSeriesInfoListPull();
				if(videoList.size()>0){
					for(int i = 0 ;i<videoList.size();i++){
						Map<String, Object> map = null;
						VideoSeriesInfo searchResult = videoList.get(i);
						map = new HashMap<String, Object>();
						map.put("videoInfo",searchResult);
						tempList.add(map);
					}
				}
				downloadCover(tempList);
				handler.obtainMessage(VideoSearchResultHandler.MORE_LIST, tempList).sendToTarget();
				
				// Reports the total again after each extra page, using the same count as the first
				// load.
				if(searchHistoryUrl!=null&&!searchHistoryUrl.equals(""))
					NetUtil.getString(searchHistoryUrl+total);
			}
		}
		/**
		 * 用于下载图像
		 */
		private void downloadCover(List<Map<String, Object>> tempList) {
			for(Map<String, Object> data : tempList)
			{
				VideoSeriesInfo searchResult = (VideoSeriesInfo)data.get("videoInfo"); // 加载序列的信息
				String coverId=searchResult.getCover();
				Message msg=handler.obtainMessage(VideoSearchResultHandler.COVER_READY);
				((CoverService)CoverService.context).downloadCover(coverId, msg);
			}
		}
	}

	class ResultOnItemClickListener implements AdapterView.OnItemClickListener {
	
		@SuppressWarnings("unchecked")
		public void onItemClick(@SuppressWarnings("rawtypes") AdapterView<?> parent, View view, int position, long id) {
			// A tap on the footer yields null here, because addFooterView(view) registers the
			// footer with null data, so it is ignored.
			Map<String, Object> map_data = (Map<String, Object>) parent.getItemAtPosition(position);
			if (map_data == null) {
				return;
			}
			VideoSeriesInfo searchResult = (VideoSeriesInfo) map_data.get("videoInfo");
			// The detail screen receives the series title and id, and is opened through
			// HomeHostActivity's shared context under the name searchvideohotActivity rather than
			// by startActivity.
			Intent intent = new Intent(VideoSearchResultActivity.this, SearchVideoItemActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", searchResult.getTitle());
			bundle.putString("serid",new String(searchResult.getSerid()));

			intent.putExtras(bundle);
			Log.i("dbg",new String(searchResult.getSerid()));
			((HomeHostActivity)HomeHostActivity.context).switchActivity("searchvideohotActivity", intent);	
		}
	
	}
	


	
}
