/*
 * Shows a paged list of video series for one category, named by the title and cateid extras of the
 * launching intent. getCategoryName fetches and parses each page on a new background thread and
 * posts the result to CategoryHandler on the main thread. The handler appends items to
 * cateNameListFirst, which the adapter reads directly, and updates the count label and the footer.
 * The total count is fetched alongside a successful page while videocount is still 0, and it
 * decides when the footer's More button disappears. pagecount is shared by the More button, which
 * advances it, and the reset path, which rolls it back.
 */
package com.belvoro.capitallib.ui;

import android.app.Dialog;
import android.content.Intent;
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

import com.elnoren.video.document.VideoSeriesInfo;
import com.elnoren.video.parser.XmlParserFactory;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.logic.CoverService;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import roboguice.activity.RoboActivity;

public class SearchVideoResultActivity extends RoboActivity implements
		View.OnTouchListener {

	private String TAG = SearchVideoResultActivity.class.getSimpleName();
	private CategoryHandler handler;
	/**
	 * Accumulates every page received; the adapter holds this same list object, so appended items
	 * show after notifyDataSetChanged.
	 */
	private ArrayList<VideoSeriesInfo> cateNameListFirst;
	private String title;
	private String cateid;
	private View footerView;
	private RelativeLayout rlWaitMore;
	private Button btnMore;
	private SearchVideoResultAdapter adapter = null;
	/**
	 * Format string whose two slots take the category id and then the page number.
	 */
	private String cateURL = "http://www.videoportal.example/ipad/getdata.aspx?action=searchtopic&cate=%s&count=10&page=%s";
	/**
	 * Format string taking only the category id; its response is parsed into the total number of
	 * results.
	 */
	private String catecountURL = "http://www.videoportal.example/ipad/getdata.aspx?action=searchtopic&getcount=1&cate=%s";
	/**
	 * Total result count; 0 means not yet known, and while it stays 0 each successful page load
	 * also requests the count.
	 */
	private int videocount = 0;

	protected ImageView ivTimeSortIcon;
	protected Button btnSortTime;
	protected ImageView ivRelationSortIcon;
	protected Button btnSortRelation;
	protected Button btnSort;
	protected Button btnFiltrate;
	protected Dialog sortDlg;
	protected Button btnBack;
	protected ListView lvSearchRst;
	protected TextView tvResultCount;
	protected TextView tvTitle;
	protected ProgressBar pbWait;
	/**
	 * One-based number of the latest requested page; starts at 1 for the initial load.
	 */
	private int pagecount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_result);

		cateNameListFirst = new ArrayList<VideoSeriesInfo>();
		injectViews();

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		tvTitle.setText(title);
		cateid = intent.getStringExtra("cateid");
		handler = new CategoryHandler();
		// Initial load of page 1 with more=false, so no DATA_MORE message is sent and only pbWait
		// signals loading.
		getCategoryName(String.format(cateURL, cateid, pagecount), false);

		lvSearchRst.setOnItemClickListener(new CateListOnItemClickListener());

		btnMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Advanced before the request so the URL names the next page; a failed load rolls
				// it back in the DATA_RESET branch.
				++pagecount;
				getCategoryName(String.format(cateURL, cateid, pagecount), true);
				
			}
		});
		
		// The fetch thread is already running, but its messages are handled on the main thread
		// only after onCreate returns, so the adapter is set by then.
		adapter = new SearchVideoResultAdapter(this, cateNameListFirst);
		lvSearchRst.setAdapter(adapter);

	}

	protected void injectViews() {
		lvSearchRst = findViewById(R.id.lvSearchRst);
		pbWait = findViewById(R.id.pbSearchWait);
		tvResultCount = findViewById(R.id.tvSearchRstCount);
		tvTitle = findViewById(R.id.tvTitle);

		footerView = LayoutInflater.from(this).inflate(
				R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		// Added before any adapter is set, so the footer follows the data rows; both footer
		// controls stay hidden until a page arrives.
		lvSearchRst.addFooterView(footerView);
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);

		// The toolbar background comes from the application's IWebViewer rather than from the
		// layout.
		findViewById(R.id.rlSearchRstTopToolBar).setBackgroundResource(
				((BelvoroRoboApplication) getApplication()).getIWebViewer()
						.getTopToolBarBackgroudRes());
	}

	/**
	 * Requests a cover for every item in the given list, including items from earlier pages, each
	 * with its own COVER_READY message.
	 */
	private void downloadCover(ArrayList<VideoSeriesInfo> list) {
		for (VideoSeriesInfo item : list) {
			String url = item.getCover();
			
			Message msg = handler.obtainMessage(CategoryHandler.COVER_READY);
			((CoverService) CoverService.context).downloadCover(url, msg);
		}
	}
	
	//获取视频总数
	private int getCategoryCount(String url) {
		// Runs on the fetch thread and blocks on the request; returns 0 when the response code is
		// non-zero or parsing throws, and only logs which case occurred.
		int ires;
		XmlParserFactory xmlParserTop = new XmlParserFactory();
		
		xmlParserTop.getRequestFile(url);
		ires = xmlParserTop.getResponse();
		int count = 0;
		if (ires == 0) {
			try {
				count = xmlParserTop.GetVideoCountPull();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			
		} else if (ires == -1) {
			Log.d(TAG, "初始化失败！-get-CategoryName" + url);
		} else if (ires == 1) {
			Log.d(TAG, "下载失败！-get-CategoryName" + url);
		} else if (ires == 2) {
			Log.d(TAG, "数据长度为0-get-CategoryName" + url);
		} else {
			Log.d(TAG, "解析失败！-get-CategoryName" + url);
		}
		return count;
	}

	/**
	 * 在后台线程下载分类视频列表，结果通过handler发送
	 */
	private void getCategoryName(final String url,final boolean more) {
		Thread thread = new Thread() {
			public void run() {
				//如果更多，显示更多吧
				if(more){
					// Sent first so the footer spinner replaces the More button while the request
					// runs.
					handler.sendEmptyMessage(CategoryHandler.DATA_MORE);
				}
				// Carries either DATA_READY with the page in obj and the total in arg1, or
				// DATA_RESET.
				Message msgNameData = new Message();
				
				try {
					Log.d(TAG, "get-CategoryName");
					int ires;
					XmlParserFactory xmlParserTop = new XmlParserFactory();
					
					xmlParserTop.getRequestFile(url);
					ires = xmlParserTop.getResponse();
					if (ires == 0) {
						ArrayList<VideoSeriesInfo> listCateName = xmlParserTop
								.parseCategoryVideoXML();
						if (listCateName != null) {
							int ilen = listCateName.size();
							msgNameData.what = CategoryHandler.DATA_READY;
							msgNameData.obj = listCateName;
							// videocount is read here off the main thread; once the total is
							// known, arg1 stays 0 and DATA_READY ignores it.
							if (0 == videocount) {
								msgNameData.arg1 = getCategoryCount(String.format(catecountURL, cateid));
							}
							Log.d(TAG, "get-CategoryName serListCate length is:"
									+ ilen);
							handler.sendMessage(msgNameData);
						} else {
							// A null parse result is handled like a failed request.
							msgNameData.what = CategoryHandler.DATA_RESET;
							handler.sendMessage(msgNameData);
						}

					} else {
						if (ires == -1) {
							Log.d(TAG, "初始化失败！-get-CategoryName" + url);
						} else if (ires == 1) {
							Log.d(TAG, "下载失败！-get-CategoryName" + url);
						} else if (ires == 2) {
							Log.d(TAG, "数据长度为0-get-CategoryName" + url);
						} else {
							Log.d(TAG, "解析失败！-get-CategoryName" + url);
						}
						msgNameData.what = CategoryHandler.DATA_RESET;
						handler.sendMessage(msgNameData);
					}
				} catch (Exception e) {
					// Exceptions are only printed; no message reaches the handler in that case.
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Created in onCreate, so it runs on the main thread; all view and list updates happen here.
	 */
	class CategoryHandler extends Handler {
		public static final int DATA_READY = 0;
		public static final int DATA_RESET = 1;
		public static final int COVER_READY = 2;
		public static final int DATA_COUNT = 3;
		public static final int DATA_MORE = 4;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DATA_RESET:
				pbWait.setVisibility(View.GONE);
				// A visible footer spinner means the failed request was a More load, so the page
				// number is rolled back: if page 3 fails, pagecount returns to 2 and the next tap
				// asks for page 3 again.
				if (rlWaitMore.getVisibility() == View.VISIBLE) {
					--pagecount;
					rlWaitMore.setVisibility(View.GONE);
					btnMore.setVisibility(View.VISIBLE);
				}
				Toast.makeText(SearchVideoResultActivity.this,
						"服务器连接失败，请重试！", Toast.LENGTH_LONG).show();
				break;
			case DATA_READY:
				// Takes the total only while it is unknown; a failed count leaves it 0, and the
				// next page load fetches it again.
				if(0==videocount){
					videocount = msg.arg1;
				}
				
				pbWait.setVisibility(View.GONE);
				cateNameListFirst.addAll((ArrayList<VideoSeriesInfo>) msg.obj);
				
				tvResultCount.setText(getString(R.string.search_result_count, videocount));

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				downloadCover(cateNameListFirst);
				// Hides the footer once all results are loaded: with 25 results and 10 per page,
				// sizes go 10, 20, 25 and only the third load hides More. If the total stayed 0
				// while rows exist, More stays visible.
				if(cateNameListFirst.size()==videocount){
					rlWaitMore.setVisibility(View.GONE);
					btnMore.setVisibility(View.GONE);
				}else{
					btnMore.setVisibility(View.VISIBLE);
				}
					
				break;
			case DATA_MORE:
				btnMore.setVisibility(View.GONE);
				rlWaitMore.setVisibility(View.VISIBLE);
				break;
			case DATA_COUNT:
				
				break;
			// Cover completions trigger nothing here; a row shows a cached cover only when the
			// adapter next binds it.
			case COVER_READY:
				break;

			}
		}
	}

	/**
	 * 去除重复serid
	 */
	private ArrayList<VideoSeriesInfo> RemoveSame(
			ArrayList<VideoSeriesInfo> list) {

		// Keeps the first item for each serid and removes later ones from the same list in place;
		// j-- rechecks the element shifted into slot j, so serids A, B, A, A become A, B.
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = i + 1; j < list.size(); j++) {
				VideoSeriesInfo seriesinfo1 = list.get(i);
				VideoSeriesInfo seriesinfo2 = list.get(j);
				if (seriesinfo1.getSerid().equals(seriesinfo2.getSerid())) {
					list.remove(j);
					j--;
				}
			}
		}
		return list;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches are never consumed.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is delegated to the host activity, and super is not called, so this activity does
		// not finish itself.
		onBackBtnPressed();
	}

	class CateListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 点击的是底部"更多"区域
			if (position >= cateNameListFirst.size()) {
				return;
			}
			VideoSeriesInfo item = cateNameListFirst.get(position);
			// Opens the item screen through the host activity's switchActivity rather than
			// startActivity, passing the series title and serid.
			Intent intent = new Intent(SearchVideoResultActivity.this,
					SearchVideoItemActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", item.getTitle());
			bundle.putString("serid", new String(item.getSerid()));
			intent.putExtras(bundle);
			Log.i("dbg", new String(item.getSerid()));
			((HomeHostActivity) HomeHostActivity.context).switchActivity("searchvideoItemActivity", intent);
		}
	}

	private void onBackBtnPressed() {
		((HomeHostActivity)HomeHostActivity.context).back();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
