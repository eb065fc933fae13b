/*
 * Shows paged search results in a list inside a host activity, fetching each page on a background
 * thread and applying it on the UI thread through a handler. startSearch reads the search URLs,
 * title and result type from the launching intent, picks an adapter layout by type and calls
 * asynGetDataList, which bumps fetchGeneration and starts a GetDataThread that requests searchPath
 * with the page number appended. The thread posts its rows tagged with its generation, and the
 * handler drops replies whose generation no longer matches, so a re-sort or new intent discards
 * earlier fetches. Tapping a row opens a chapter in the reader or the item page in a web viewer.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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

import com.elnoren.core.util.AlertDialogUtil;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.reader.ReaderEx;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.document.SearchResultInfo;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.NetUtil;
import com.belvoro.capitallib.util.StatWrapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import roboguice.activity.RoboActivity;

public class SearchResultActivity extends RoboActivity implements
		View.OnTouchListener {
	private String TAG = SearchResultActivity.class.getSimpleName();
	protected String type;
	/**
	 * Base request URL; the current page number is appended as plain text, so with nowPage 3 the
	 * request is searchPath followed by "3".
	 */
	protected String searchPath;
	/**
	 * When non-empty, requested after every fetch with the hit count appended.
	 */
	protected String searchHistoryUrl;
	protected Button btnBack, btnFiltrate, btnSort;
	protected TextView tvResultCount, tvTitle;
	protected ListView lvSearchRst;
	protected ProgressBar pbWait;
	protected SearchResultHandler handler;
	protected List<Map<String, Object>> resultDataList;
	protected SearchResultAdapter adapter;
	/**
	 * Prefix joined to each non-chapter result URL before it is opened in the web viewer.
	 */
	protected String domain;
	protected Dialog sortDlg;
	protected Button btnSortTime, btnSortRelation;
	protected ImageView ivRelationSortIcon, ivTimeSortIcon;
	protected GetDataThread getDataThread;
	/**
	 * Incremented before every fetch; replies carrying an older value are ignored by the handler.
	 */
	protected int fetchGeneration = 0;
	/**
	 * hitcount is the total reported by the latest fetch and decides whether more pages exist;
	 * nowPage is 1-based and reset to 1 whenever the list is rebuilt.
	 */
	protected int hitcount = 0, pages = 1, nowPage = 1;
	private Button btnMore;
	private RelativeLayout rlWaitMore;
	private View footerView;
	protected static final int SORT_TYPE_RELATION = 0;
	protected static final int SORT_TYPE_TIME = 1;
	protected int sortType = SORT_TYPE_RELATION;

	/**
	 * Layout modes passed to SearchResultAdapter for journal, newspaper and chapter results.
	 */
	protected static final int JOUR_SEARCH_RESULT = 2;
	protected static final int NP_SEARCH_RESULT = 3;
	protected static final int CHAPTER_SEARCH_RESULT = 4;
	@Inject
	protected IShelfDao shelfDao;

	/**
	 * Taken from the "sortUrl" and "searchPath" extras; searchPath is switched between them when
	 * the sort order changes.
	 */
	protected String sortTimeUrl;
	protected String sortRelationUrl;
	/**
	 * Request code for reader launches, which are started from MainActivity.context rather than
	 * this activity.
	 */
	protected static final int ACTIVITY_PATH_REQUEST = 1026561;

	@Inject
	@Named("uniqueId")
	private String uniqueId;

	/**
	 * Order matters: views must be found before listeners are attached, the handler must exist
	 * before startSearch posts DATA_RESET, and the sort dialog must be built first because
	 * startSearch sets its icon visibility.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		injectViews();
		BtnOnClickListener listener = new BtnOnClickListener();
		btnBack.setOnClickListener(listener);
		btnSort.setOnClickListener(listener);

		handler = new SearchResultHandler();
		resultDataList = new ArrayList<Map<String, Object>>();

		btnMore.setOnClickListener(listener);
		lvSearchRst.setOnItemClickListener(new ResultOnItemClickListener());

		initSortDlg();

		// Also gives the sort button the pressed-state darkening from onTouch.
		btnSort.setOnTouchListener(this);
		startSearch();
	}

	/**
	 * The footer is added here, before startSearch sets the adapter, because older ListView
	 * versions accept footer views only before setAdapter.
	 */
	protected void injectViews() {
		btnBack = (Button) findViewById(R.id.btnSearchRstBack);
		btnFiltrate = (Button) findViewById(R.id.btnSearchRstFiltrate);
		btnSort = (Button) findViewById(R.id.btnSearchRstSort);
		lvSearchRst = (ListView) findViewById(R.id.lvSearchRst);
		pbWait = (ProgressBar) findViewById(R.id.pbSearchWait);
		tvResultCount = (TextView) findViewById(R.id.tvSearchRstCount);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		findViewById(R.id.rlSearchRstTopToolBar)
				.setBackgroundResource(
						((BelvoroRoboApplication) getApplication())
								.getIWebViewer().getTopToolBarBackgroudRes());
		footerView = LayoutInflater.from(this).inflate(
				R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		lvSearchRst.addFooterView(footerView);
		// Both footer children stay hidden until the first page arrives and add2DataList shows the
		// More button.
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
	}

	/**
	 * The counter must be bumped before the thread is built, because the thread copies
	 * fetchGeneration when it is constructed.
	 */
	protected void asynGetDataList(boolean more) {
		fetchGeneration++;
		getDataThread = new GetDataThread(more);
		getDataThread.start();
	}

	/**
	 * Parses the URL query as GBK, reads ssid and usestyle, and launches the reader through
	 * PathRequestActivity. It returns false for an unparsable URL, for ssid 0, or when usestyle is
	 * 2 and the shelf already holds that ssid; for example "?ssid=123&usestyle=2" with book 123 on
	 * the shelf shows an alert and returns false.
	 */
	@SuppressWarnings("unchecked")
	public boolean openBook(String url) {
		boolean success = false;
		int ssid = 0;
		int usestyle = -1;
		List<NameValuePair> nvps;
		try {
			nvps = URLEncodedUtils.parse(new URI(url), "gbk");
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
		for (NameValuePair nv : nvps) {
			if (nv.getName().equals("ssid")) {
				ssid = StringUtil.parseInt(nv.getValue());
			} else if (nv.getName().equals("usestyle")) {
				usestyle = StringUtil.parseInt(nv.getValue());
			}
		}
		if (ssid != 0) {
			if (usestyle == 2 && shelfDao.isExist(ssid)) {
				AlertDialogUtil.alert(getParent(), "这本书已经存在!");
				return success;
			}
			// The reader intent is nested as an extra; PathRequestActivity receives the real URL
			// as "bookProtocal", and MainActivity receives the result.
			try {
				Log.v("zyl", "--------" + url);
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setClass(this, PathRequestActivity.class);
				intent.putExtra("readerAction", ConstantModule.ReaderExAction);
				intent.putExtra("readerIntent", new Intent(this,
						ReaderEx.class));
				intent.putExtra("bookProtocal", url);
				String userName = "reader000001";
				intent.putExtra("userName", userName);
				intent.putExtra("uniqueId", uniqueId);
				((Activity) MainActivity.context).startActivityForResult(
						intent, ACTIVITY_PATH_REQUEST);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			// Set after the try, so true is returned even when the activity could not be found.
			success = true;
		}
		return success;
	}

	/**
	 * Same launch as openBook without the ssid or shelf checks, adding page_type 6, readChapter
	 * and the start page; it always returns true.
	 */
	public boolean chapterOpenBook(String url, int pageNo) {
		try {
			Log.v("zyl", "--------" + url);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("readerAction", ConstantModule.ReaderExAction);
			intent.putExtra("readerIntent", new Intent(this,
					ReaderEx.class));
			intent.setClass(this, PathRequestActivity.class);
			intent.putExtra("bookProtocal", url);
			String userName = "reader000001";
			intent.putExtra("userName", userName);
			intent.putExtra("uniqueId", uniqueId);
			intent.putExtra("page_type", 6);
			intent.putExtra("readChapter", true);
			intent.putExtra("page_no", pageNo);
			((Activity) MainActivity.context).startActivityForResult(intent,
					ACTIVITY_PATH_REQUEST);

		} catch (ActivityNotFoundException e) {

		}
		return true;
	}

	/**
	 * The size check skips the footer row: with 20 rows loaded, the footer sits at position 20 and
	 * does nothing.
	 */
	protected void resultListItemClicked(int position) {
		if (position < resultDataList.size()) {
			SearchResultInfo resultInfo = (SearchResultInfo) resultDataList
					.get(position).get("resultInfo");
			if (type == "chapter" || type.equals("chapter")) {
				// A null or empty pagenum opens the chapter at page 0.
				int pageNo = 0;
				if (resultInfo.getPagenum() != null
						&& !resultInfo.getPagenum().equals("")) {
					pageNo = Integer.parseInt(resultInfo.getPagenum());
				}
				chapterOpenBook(resultInfo.getUrl() + "&usestyle=1", pageNo);
				StatWrapper.onReadChapterOnLine(this);
			} else {
				// Non-chapter results open in WebViewer, switched in by the host activity rather
				// than started directly.
				Intent intent = new Intent(this, WebViewer.class);
				Log.e("wsg", domain + resultInfo.getUrl() + "   >>>>>>>>>>>>>>>>>>");
				intent.putExtra("url", domain + resultInfo.getUrl());
				intent.putExtra("title", resultInfo.getTitle());
				((IHostActivity) getParent()).switchActivity("WebViewer",
						intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	/**
	 * Selecting the active order only closes the dialog. Otherwise DATA_RESET is queued before the
	 * fetch starts, so the list is cleared ahead of the new reply.
	 */
	public void onRelationSort() {
		if (sortType == SORT_TYPE_RELATION) {
			sortDlg.dismiss();
		} else {
			sortType = SORT_TYPE_RELATION;
			ivRelationSortIcon.setVisibility(View.VISIBLE);
			ivTimeSortIcon.setVisibility(View.GONE);
			nowPage = 1;
			handler.obtainMessage(SearchResultHandler.DATA_RESET).sendToTarget();
			searchPath = sortRelationUrl;
			// With no URL the list stays empty and the spinner stays visible.
			if (searchPath != null) {
				asynGetDataList(false);
			}
			sortDlg.dismiss();
		}
	}

	/**
	 * Mirror of onRelationSort for the time order, using sortTimeUrl.
	 */
	public void onTimeSort() {
		if (sortType == SORT_TYPE_TIME) {
			sortDlg.dismiss();
		} else {
			sortType = SORT_TYPE_TIME;
			ivRelationSortIcon.setVisibility(View.GONE);
			ivTimeSortIcon.setVisibility(View.VISIBLE);
			nowPage = 1;
			handler.obtainMessage(SearchResultHandler.DATA_RESET).sendToTarget();
			searchPath = sortTimeUrl;
			if (searchPath != null) {
				asynGetDataList(false);
			}
			sortDlg.dismiss();
		}
	}

	/**
	 * Dispatches by view id; separate instances serve the main buttons and the dialog buttons.
	 * More goes through the handler, which decides whether another page exists.
	 */
	class BtnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnSearchRstBack) {
				onBackBtnPressed();
			} else if (v.getId() == R.id.btnSearchRstSort) {
				sortDlg.show();
			} else if (v.getId() == R.id.btnSortTime) {
				onTimeSort();
			} else if (v.getId() == R.id.btnSortRelation) {
				onRelationSort();
			} else if (v.getId() == R.id.btnMore) {
				handler.obtainMessage(SearchResultHandler.DATA_MORE)
						.sendToTarget();
			}
		}
	}

	/**
	 * The dialog belongs to the parent activity, since this one runs inside a host; tapping
	 * outside it closes it.
	 */
	protected void initSortDlg() {
		sortDlg = new Dialog(getParent(), R.style.MyDialog);
		sortDlg.setContentView(R.layout.sort_dlg);
		sortDlg.setCanceledOnTouchOutside(true);
		btnSortTime = (Button) sortDlg.findViewById(R.id.btnSortTime);
		btnSortRelation = (Button) sortDlg.findViewById(R.id.btnSortRelation);
		ivRelationSortIcon = (ImageView) sortDlg
				.findViewById(R.id.ivSortRelationSelectedIcon);
		ivTimeSortIcon = (ImageView) sortDlg
				.findViewById(R.id.ivSortTimeSelectedIcon);
		BtnOnClickListener listener = new BtnOnClickListener();
		btnSortTime.setOnClickListener(listener);
		btnSortRelation.setOnClickListener(listener);
	}

	class ResultOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			resultListItemClicked(position);
		}
	}

	/**
	 * Back navigation is handled by the host, both for the back key and the on-screen button.
	 */
	protected void onBackBtnPressed() {
		((IHostActivity) getParent()).back();
	}

	/**
	 * Clears the list first, then reloads all state from the current intent's extras, so it serves
	 * both the first launch and onNewIntent.
	 */
	protected void startSearch() {
		handler.obtainMessage(SearchResultHandler.DATA_RESET).sendToTarget();
		Intent myIntent = getIntent();
		if (myIntent != null) {
			Bundle bundle = myIntent.getExtras();
			sortRelationUrl = bundle.getString("searchPath");
			sortTimeUrl = bundle.getString("sortUrl");
			searchPath = sortRelationUrl;
			sortType = SORT_TYPE_RELATION;
			ivRelationSortIcon.setVisibility(View.VISIBLE);
			ivTimeSortIcon.setVisibility(View.GONE);
			domain = bundle.getString("domain");
			searchHistoryUrl = bundle.getString("searchHistory");
			// The sort button appears only when "hasSort" is exactly "YES".
			btnSort.setVisibility("YES".equals(bundle.getString("hasSort")) ? View.VISIBLE : View.GONE);
			String title = bundle.getString("title");
			tvTitle.setText(title);
			type = bundle.getString("type");
			if (type == "book" || type.equals("book")) {
				adapter = new SearchResultAdapter(this, resultDataList);
			} else if (type == "journal" || type.equals("journal")) {
				adapter = new SearchResultAdapter(this, resultDataList,
						R.layout.search_journal_result_list_item,
						JOUR_SEARCH_RESULT);
			} else if (type == "newspaper" || type.equals("newspaper")) {
				adapter = new SearchResultAdapter(this, resultDataList,
						R.layout.search_journal_result_list_item,
						NP_SEARCH_RESULT);
			} else if (type == "chapter" || type.equals("chapter")) {
				adapter = new SearchResultAdapter(this, resultDataList,
						R.layout.search_chapter_result_list_item,
						CHAPTER_SEARCH_RESULT);
			} else {
				// An unrecognised type sets no new adapter and starts no fetch.
				return;
			}
			Log.i(TAG, "type == " + type);
			lvSearchRst.setAdapter(adapter);
			if (searchPath != null) {
				asynGetDataList(false);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is needed because startSearch reads getIntent().
		setIntent(intent);
		nowPage = 1;
		startSearch();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Fetches one page; generation records fetchGeneration at construction so the handler can drop
	 * this reply if a newer fetch has started.
	 */
	class GetDataThread extends Thread {

		private boolean more = false;
		private int generation = fetchGeneration;

		public GetDataThread(boolean more) {
			this.more = more;
		}

		@Override
		public void run() {
			List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
			Log.e("wsg", searchPath + nowPage + "   ***********");
			// The parser fills tempList and returns the total hit count.
			hitcount = JsonParser.getSearchResultList(searchPath + nowPage,
					tempList);
			Log.i(TAG, tempList.toString());
			// Only book results have covers; their downloads are requested before the rows are
			// posted.
			if (type == "book" || type.equals("book")) {
				downloadCover(tempList);
			}
			// A More fetch appends through DATA_MORE_OK; any other fetch goes through DATA_READY,
			// which also updates the count text and spinner.
			if (more) {
				handler.obtainMessage(SearchResultHandler.DATA_MORE_OK, generation, 0, tempList)
						.sendToTarget();
			} else {
				handler.obtainMessage(SearchResultHandler.DATA_READY, generation, 0, tempList)
						.sendToTarget();
			}
			// The history URL is called after the rows are posted, so it does not delay the list.
			if (searchHistoryUrl != null && !searchHistoryUrl.equals("")) {
				NetUtil.getString(searchHistoryUrl + hitcount);
			}

		}

		/**
		 * Passes each cover URL to CoverService with a COVER_READY message from the handler, which
		 * refreshes the list.
		 */
		private void downloadCover(List<Map<String, Object>> tempList) {
			for (Map<String, Object> tempMap : tempList) {
				SearchResultInfo resultInfo = (SearchResultInfo) tempMap
						.get("resultInfo");
				String uri = resultInfo.getCoverUrl();
				Message msg = handler
						.obtainMessage(SearchResultHandler.COVER_READY);
				((CoverService) (CoverService.context)).downloadCover(uri, msg);
			}
		}
	}

	/**
	 * Created in onCreate, so messages run on the UI thread, where every list and view change in
	 * this class is made.
	 */
	class SearchResultHandler extends Handler {
		public static final int DATA_READY = 0;
		public static final int COVER_READY = 1;
		public static final int DATA_RESET = 2;
		public static final int DATA_MORE = 3;
		public static final int DATA_MORE_OK = 4;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<Map<String, Object>> tempList = null;
			switch (msg.what) {
			case DATA_READY:
				// Stale reply from a superseded fetch; its rows are discarded.
				if (msg.arg1 != fetchGeneration) {
					break;
				}
				pbWait.setVisibility(View.GONE);
				tvResultCount.setText(getString(R.string.search_result_count,
						hitcount));
				tempList = (List<Map<String, Object>>) msg.obj;
				add2DataList(tempList);
				adapter.notifyDataSetChanged();
				break;
			// Covers are not generation-checked; a late cover only triggers a harmless redraw.
			case COVER_READY:
				adapter.notifyDataSetChanged();
				break;
			case DATA_RESET:
				pbWait.setVisibility(View.VISIBLE);
				tvResultCount.setText("");
				resultDataList.clear();
				// A footer removed once every hit was loaded comes back for the new rows.
				if (lvSearchRst.getFooterViewsCount() == 0) {
					lvSearchRst.addFooterView(footerView);
				}
				btnMore.setVisibility(View.GONE);
				rlWaitMore.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			// Fetches the next page only while rows remain: with hitcount 45 and 20 loaded,
			// nowPage becomes 2 and the button gives way to the spinner.
			case DATA_MORE:
				if (hitcount > resultDataList.size()) {
					nowPage++;
					asynGetDataList(true);
					btnMore.setVisibility(View.GONE);
					rlWaitMore.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(SearchResultActivity.this, "没有更多数据",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case DATA_MORE_OK:
				// Same stale check as DATA_READY, so a page requested before a re-sort is not
				// appended to the new list.
				if (msg.arg1 != fetchGeneration) {
					break;
				}
				tempList = (List<Map<String, Object>>) msg.obj;
				add2DataList(tempList);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

		/**
		 * Moves the rows into resultDataList and empties the posted list. Once the loaded count
		 * reaches hitcount the footer is removed; with hitcount 45 that happens after the 45th
		 * row, and with hitcount 0 it happens at once.
		 */
		private void add2DataList(List<Map<String, Object>> tempList) {
			if (tempList != null) {
				resultDataList.addAll(tempList);
				tempList.clear();
			}
			btnMore.setVisibility(View.VISIBLE);
			rlWaitMore.setVisibility(View.GONE);
			if (hitcount <= resultDataList.size()) {
				lvSearchRst.removeFooterView(footerView);
			}
		}
	}

	/**
	 * The pressed matrix keeps alpha and subtracts 50 from each colour channel; the release matrix
	 * is the identity and restores the drawable. Returning false lets the click listener still
	 * run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.getBackground().setColorFilter(
					new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, -50,
							0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 }));
			v.setBackgroundDrawable(v.getBackground());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.getBackground().setColorFilter(
					new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, 0, 0,
							1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 }));
			v.setBackgroundDrawable(v.getBackground());
		}
		return false;
	}

	/**
	 * Statistics tracking is paused and resumed together with the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatWrapper.onResume(this);
	}
}
