/*
 * Shows one journal's issues grouped by year: a wheel picks the year, and a set of swipeable grid
 * pages lists that year's issues. onCreate reads the year-list URL and the title from the intent
 * and starts a background fetch. The handler fills the wheel with the years and at once requests
 * the issues of the first year, and each finished wheel scroll requests the issues of the selected
 * year. Issue results replace dataList, which initViewPager cuts into pages of itemOnePage items,
 * each with an indicator dot. Tapping an issue opens a search result screen for it through the
 * host activity.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JourCatalogInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.widget.ArrayWheelAdapter;
import com.belvoro.capitallib.widget.OnWheelScrollListener;
import com.belvoro.capitallib.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class JourYearActivity extends Activity {
	private String TAG = JourYearActivity.class.getSimpleName();

	private Button btnBack;
	private TextView tvTitle;

	private JourCategoryHandler handler;
	private ProgressBar pbWait;
	/**
	 * Items per grid page; initPageList cuts dataList into slices of this size.
	 */
	protected int itemOnePage = 12;
	/**
	 * Year entries from the last year fetch; wheel positions index into this list.
	 */
	ArrayList<JourCatalogInfo> list;

	private WheelView wheelyear;
	private ArrayWheelAdapter wheeladapter;
	/**
	 * Issues of the selected year, replaced by each accepted issue fetch.
	 */
	protected ArrayList<JourCatalogInfo> dataList;

	private View view;
	private GridView gvHotBooks;
	// 保存页面item
	protected ArrayList<View> pageList;
	public MyPagerAdapter adapter;
	// 保存每个grid页面的适配器
	protected ArrayList<MagazineQihaoAdapter> adapterList;
	// 显示页面下面的指示点
	protected ArrayList<ImageView> indicators;
	protected LinearLayout llIndicators;
	String title = "";

	private ViewPager viewPager;
	
	private GetCatalogYearThread getCatalogYearThread;
	// Number of the latest issue fetch; only its result is shown.
	private int qihaoRequest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jour_catalog);

		injectViews();

		list = new ArrayList<JourCatalogInfo>();
		dataList = new ArrayList<JourCatalogInfo>();
		pageList = new ArrayList<View>();
		adapterList = new ArrayList<MagazineQihaoAdapter>();

		indicators = new ArrayList<ImageView>();

		wheelyear = (WheelView) findViewById(R.id.city);
		btnBack.setOnClickListener(new BtnOnClickListener());

		handler = new JourCategoryHandler();

		Intent intent = getIntent();
		String cataYearUrl = intent.getStringExtra("jourYearUrl");
		String title = intent.getStringExtra("title");

		// Without a year URL nothing is fetched and the layout's title is kept.
		if (cataYearUrl != null && !cataYearUrl.equals("")) {
			startGetCataLogData(cataYearUrl, title);
			tvTitle.setText(title);
		}

		wheelyear.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			// Only a finished scroll posts a request, so the positions passed during a fling
			// request nothing.
			public void onScrollingFinished(WheelView wheel) {

				// The wheel position may not index into list, for example after a reset has
				// cleared it.
				if (list.size() > wheel.getCurrentItem()) {
					String QIHAO_JOUR_URL = WebInterfaces.JOURNAL_URL_HOST
							+ list.get(wheel.getCurrentItem()).getUrl();
					Log.i(TAG, "jourcategory wheel string:");
					handler.obtainMessage(
							JourCategoryHandler.CATALOG_QIHAO_READER,
							QIHAO_JOUR_URL).sendToTarget();
				} else {
					Log.e(TAG, "wheel position out of index!" + "list.size():"
							+ list.size() + ", wheel current item:"
							+ wheel.getCurrentItem());
				}
			}

		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Exactly one dot is white, the one whose index matches the selected page.
				for (int i = 0; i < indicators.size(); i++) {
					if (i == position)
						indicators.get(i).setImageResource(
								R.drawable.guide_dot_white);
					else
						indicators.get(i).setImageResource(
								R.drawable.guide_dot_black);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		viewPager.setCurrentItem(0);
	}

	protected void initPageList() {
		pageList.clear();
		adapterList.clear();

		// Example: 30 issues give i = 0, 12 and 24; the first two slices hold 12 items because 12
		// + 12 and 24 + 12... rather, because i + 12 stays below 30 only for i = 0 and i = 12, and
		// the last slice takes items 24 to 29.
		for (int i = 0; i < dataList.size(); i = i + itemOnePage) {
			List<JourCatalogInfo> sublist;
			if (i + itemOnePage < dataList.size()) {
				// The slice is copied into its own list, so it does not depend on dataList, which
				// a later fetch replaces.
				sublist = new ArrayList<JourCatalogInfo>(dataList.subList(i, i
						+ itemOnePage));
			} else {
				sublist = new ArrayList<JourCatalogInfo>(dataList.subList(i,
						dataList.size()));
			}

			if (gvHotBooks != null)
				gvHotBooks.removeAllViewsInLayout();

			// Each slice gets a fresh page view and grid; view and gvHotBooks are left pointing at
			// the last page built.
			view = LayoutInflater.from(this).inflate(R.layout.hotbook_page_item,
					null);
			gvHotBooks = (GridView) view.findViewById(R.id.gvHotBooks);
			MagazineQihaoAdapter hotBookAdapter = new MagazineQihaoAdapter(
					this, sublist, R.layout.magezine_qihao_item);

			gvHotBooks.setAdapter(hotBookAdapter);

			gvHotBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					JourCatalogInfo item = (JourCatalogInfo) parent
							.getItemAtPosition(position);
					onGridViewItemClick(item);
				}

			});
			gvHotBooks
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							JourCatalogInfo item = (JourCatalogInfo) parent
									.getItemAtPosition(position);
							onGridViewItemClick(item);
							return false;
						}

					});

			adapterList.add(hotBookAdapter);
			pageList.add(view);
		}
	}

	public void onGridViewItemClick(JourCatalogInfo jourCatalogInfo) {
		// Any "Pages=" text is removed from the issue URL, and the search URL is rebuilt on the
		// journal host so that it ends with "&Pages=".
		String url = jourCatalogInfo.getUrl().replace("Pages=", "");
		String searchUrl = WebInterfaces.JOURNAL_URL_HOST + url + "&Pages=";
		
		Intent intent = new Intent(this, SearchResultActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("searchPath", searchUrl);//搜索地址
		bundle.putString("channelName","JourCategoryActivity");
		bundle.putString("domain", WebInterfaces.JOURNAL_URL_HOST+ WebInterfaces.DETAIL_PATH); // for journal
		bundle.putString("hasSort","NO");//排序选择
		bundle.putString("type", "journal");//用于筛选 
		// The title is the journal title, then ">", then the issue name.
		bundle.putString("title", tvTitle.getText()+">"+jourCatalogInfo.getName());
		intent.putExtras(bundle);
		 ((HomeHostActivity)
		 HomeHostActivity.context).switchActivity("searchResultActivity",
		 intent);
		
		
	}

	protected void initViewPager() {
		initPageList();
		initIndicators();
		// A new pager adapter is built over the rebuilt pageList each time issues arrive, and the
		// pager returns to the first page to match the white first dot.
		adapter = new MyPagerAdapter(pageList);
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		for (MagazineQihaoAdapter adapter : adapterList) {
			adapter.notifyDataSetChanged();
		}

		viewPager.setCurrentItem(0);
	}

	protected void initIndicators() {
		indicators.clear();
		llIndicators.removeAllViews();

		for (int i = 0; i < pageList.size(); i++) {
			ImageView imageView = new ImageView(this);
			// Each dot is 30 by 20 pixels.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(30, 20);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setVisibility(View.VISIBLE);

			indicators.add(imageView);
			llIndicators.addView(imageView);
			if (i == 0) {
				imageView.setImageResource(R.drawable.guide_dot_white);
			} else {
				imageView.setImageResource(R.drawable.guide_dot_black);
			}
			// A per-iteration copy, so each dot's listener jumps to its own page.
			final int index = i;
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}

			});
		}
		// The dot row is hidden when there are no pages, for example when the issue list is empty.
		if (llIndicators.getChildCount() > 0) {
			llIndicators.setVisibility(View.VISIBLE);

		} else {
			llIndicators.setVisibility(View.GONE);
		}
	}

	private void injectViews() {
		btnBack = (Button) findViewById(R.id.btnCateBack);
		tvTitle = (TextView) findViewById(R.id.tvCateTitle);
		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
		viewPager = (ViewPager) findViewById(R.id.catapage);
		llIndicators = (LinearLayout) findViewById(R.id.llIndicators);

	}

	
	/**
	 * Starts the year-list fetch; the type "catalog" makes its result post CATALOG_DATA_READY, and
	 * its request number stays 0.
	 */
	private void asynGetCatalogYearList(String url,String name, String type) {
		getCatalogYearThread = new GetCatalogYearThread(url,name, type);
		getCatalogYearThread.start();
	}
	/**
	 * Starts an issue fetch; its type stays empty, so its result posts CATALOG_QIHAO_OK tagged
	 * with a new request number.
	 */
	private void asynGetCatalogYearList(String url) {
		getCatalogYearThread = new GetCatalogYearThread(url);
		getCatalogYearThread.start();
	}

	private void onBackBtnPressed() {
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	/**
	 * Only stores the intent; the year list is loaded in onCreate from the intent held at that
	 * time.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 窗口实例已经启动，重新启动时赋予新的intent
		setIntent(intent);
	}

	/**
	 * The reset is queued before the thread starts, so it runs before the thread's result on the
	 * same handler queue.
	 */
	protected void startGetCataLogData(String url, String name) {
		handler.obtainMessage(JourCategoryHandler.CATALOG_DATA_REST)
				.sendToTarget();
		asynGetCatalogYearList(url,name, "catalog");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 按下android手机back键 <li>
	 * Function:onBackPressed <li>
	 */
	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	/********** 窗口控制 事件处理开始 **********/
	class BtnOnClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnCateBack) {
				onBackBtnPressed();
			}
		}

	}

	/********** 窗口控制 事件处理结束 **********/

	/********** 基于线程的事件处理开始 **********/
	class GetCatalogYearThread extends Thread {
		private String url = "";
		private String name = "";
		private String type = "";
		private int request;

		public GetCatalogYearThread(String url) {
			this.url = url;
			// Incremented on the UI thread, where the handler creates issue fetches, so the most
			// recently created thread holds the highest number.
			this.request = ++qihaoRequest;
		}
		public GetCatalogYearThread(String url,String name, String type) {
			this.url = url;
			this.type = type;
		}


		@Override
		public void run() {
			ArrayList<JourCatalogInfo> tempList = JsonParser.getJourCatalogMagidwheelYear(url,name);
			// An empty year list posts a reset instead, which clears the year list and leaves the
			// progress bar showing. An empty issue list shows as no issues.
			if(tempList.size()>0 || !type.equals("catalog"))
			{	if(type.equals("catalog"))
				handler.obtainMessage(
						JourCategoryHandler.CATALOG_DATA_READY,
						tempList).sendToTarget();
			else
				handler.obtainMessage(
						JourCategoryHandler.CATALOG_QIHAO_OK, request, 0,
						tempList).sendToTarget();
			}
			else
				handler.obtainMessage(
						JourCategoryHandler.CATALOG_DATA_REST)
						.sendToTarget();

		}
	}

	class JourCategoryHandler extends Handler {
		/**
		 * Only CATALOG_DATA_READY, CATALOG_DATA_REST, CATALOG_QIHAO_READER and CATALOG_QIHAO_OK
		 * are handled; any other code falls to default.
		 */
		public static final int CATEGORY_DATA_READY = 0x00;
		public static final int CATEGORY_DATA_RESET = 0x01;
		public static final int CATALOG_DATA_READY = 0x02;
		public static final int CATALOG_DATA_REST = 0x03;
		public static final int COVER_READY = 0x04;
		public static final int CATALOGNUMBER_DATA_READY = 0x05;
		public static final int CATALOGNUMBER_DATA_REST = 0x06;
		public static final int DATA_MORE = 0x07;
		public static final int DATA_MORE_OK = 0x08;
		public static final int CATALOG_QIHAO_READER = 0x09;
		public static final int CATALOG_QIHAO_OK = 10;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CATALOG_DATA_READY: {
				pbWait.setVisibility(View.GONE);
				// The thread's list becomes the year list, and the wheel adapter is built over it
				// starting at position 0.
				list = (ArrayList<JourCatalogInfo>) msg.obj;

				// 添加数据
				wheelyear.setCyclic(false); // 不可循环滚动
				wheeladapter = new ArrayWheelAdapter(list, list.size());
				wheelyear.setAdapter(wheeladapter);
				wheelyear.setCurrentItem(0);

				// 加载滚轮当前选中项的刊期
				String QIHAO_JOUR_URL = WebInterfaces.JOURNAL_URL_HOST
						+ list.get(0).getUrl();
				handler.obtainMessage(JourCategoryHandler.CATALOG_QIHAO_READER,
						QIHAO_JOUR_URL).sendToTarget();
			}

				break;
			case CATALOG_DATA_REST:
				pbWait.setVisibility(View.VISIBLE);
				// Clearing makes the wheel guard reject scrolls until the next year list arrives.
				list.clear();
				break;

			case CATALOG_QIHAO_READER: {
				pbWait.setVisibility(View.VISIBLE);
				String url = (String) msg.obj;
				// Each request starts a new thread without stopping earlier ones; the request
				// number decides which result is shown.
				asynGetCatalogYearList(url);
			}
				break;

			case CATALOG_QIHAO_OK: {
				// Results of an earlier fetch than the latest one are dropped.
				if (msg.arg1 != qihaoRequest)
					break;
				pbWait.setVisibility(View.GONE);
				// The accepted issue list replaces dataList, and the pages, grid adapters and dots
				// are all rebuilt from it.
				dataList = (ArrayList<JourCatalogInfo>) msg.obj;
				initViewPager();
			}
				break;
			default:
				break;
			}

		}
	}

}
