/*
 * Shows a channel of book items as a ViewPager of grid pages with a row of dot indicators, plus a
 * search box and back and category buttons, inside a host activity that swaps screens. Loading
 * starts with asynGetDataList, which fetches items on a background thread and posts DATA_RESET,
 * one COVER_READY message per cover request and DATA_READY to ChannelHandler. The handler grows
 * dataList and rebuilds pages, indicators and adapter. pageList, adapterList and indicators are
 * rebuilt together, so index i in each refers to the same page. Subclasses supply getDataList,
 * doSearch and the button hooks.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.StatWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelActivity extends Activity implements
		TextView.OnEditorActionListener, View.OnTouchListener
{

	private String TAG = ChannelActivity.class.getSimpleName();

	// 一些常用的分类ID
	public static final int CHAPTER_CLASSIFY_ID = 0;
	public static final int BOOK_CLASSIFY_ID = 1;
	public static final int JOURNAL_CLASSIFY_ID = 12;
	public static final int THESIS_CLASSIFY_ID = 16;
	public static final int NEWSPAPER_CLASSIFY_ID = 24;

	/**
	 * Activity reference used for inflating pages, building dot views and creating intents.
	 */
	private final Context context = this;

	protected ViewPager viewPager;
	protected Button btnSearch, btnBack, btnCategory;
	protected EditText etSearchBox;
	protected PagerAdapter adapter;
	/**
	 * One inflated grid page per slice of dataList, in page order.
	 */
	protected ArrayList<View> pageList;
	protected ArrayList<ImageView> indicators;
	protected LinearLayout llIndicators;
	protected ArrayList<BaseAdapter> adapterList;
	/**
	 * Every loaded item; each map holds a BookInfo under the key "bookInfo", which downloadCover
	 * and onGridViewItemClick cast back.
	 */
	protected ArrayList<Map<String, Object>> dataList;

	/**
	 * Created in onCreate on the UI thread, so messages posted from the loader thread are handled
	 * on the UI thread, where views may be changed.
	 */
	protected ChannelHandler handler;
	/**
	 * Maximum cells per grid page; initPageList steps through dataList by this amount, so it must
	 * be positive.
	 */
	protected int itemOnePage = 6;

	protected ProgressBar pbChannelWait;

	protected TextView tvHotBookRecommend;
	protected String tvRecommendString;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_hotbook);
		injectViews();
		etSearchBox.setOnEditorActionListener(this);

		// viewPager => pagerList
		pageList = new ArrayList<View>();
		indicators = new ArrayList<ImageView>();
		adapterList = new ArrayList<BaseAdapter>();
		dataList = new ArrayList<Map<String, Object>>();

		// The spinner stays visible until DATA_READY hides it.
		pbChannelWait.setVisibility(View.VISIBLE);
		handler = new ChannelHandler();

		// Called after injectViews so the recommend TextView already exists; subclasses may
		// override it to show another label.
		setTvHotBookRecommend();

		// Repaints every dot on each page change so only the selected page's dot is white.
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageSelected(int position)
					{
						for (int i = 0; i < indicators.size(); i++) {
							if (i == position) {
								indicators.get(i).setImageResource(
										R.drawable.guide_dot_white);
							} else {
								indicators.get(i).setImageResource(
										R.drawable.guide_dot_black);
							}
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2)
					{

					}

					@Override
					public void onPageScrollStateChanged(int arg0)
					{

					}
				});

		viewPager.setCurrentItem(0);

		BtnOnClickListener listener = new BtnOnClickListener();
		btnBack.setOnClickListener(listener);
		btnCategory.setOnClickListener(listener);
		btnSearch.setOnClickListener(listener);

		// Tapping the box forces the soft keyboard open.
		etSearchBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(etSearchBox, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});

		// Gives the category button a darker shade while pressed; see onTouch.
		btnCategory.setOnTouchListener(this);
	}

	/**
	 * Loads off the UI thread and hands every result to the handler, because only the UI thread
	 * may touch views.
	 */
	protected void asynGetDataList()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// Waits 400 ms before loading; an interrupt only prints the trace and the load
					// goes on.
					Thread.sleep(400);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				// Posted first so old items are cleared and the pager emptied before the new data
				// is fetched.
				handler.obtainMessage(ChannelHandler.DATA_RESET).sendToTarget();

				// In subclasses this may block on the network; the base version returns an empty
				// list.
				List<Map<String, Object>> tmpList = getDataList();
				downloadCover(tmpList);
				// The list is posted as DATA_READY; add2DataList ignores a null list, and the
				// pager is then rebuilt from what dataList already holds.
				if (tmpList == null)
					handler.obtainMessage(ChannelHandler.DATA_READY, tmpList)
							.sendToTarget();
				else
					handler.obtainMessage(ChannelHandler.DATA_READY, tmpList)
							.sendToTarget();

			}
		}.start();
	}

	/**
	 * Requests each item's cover through the shared CoverService held in CoverService.context,
	 * giving every request its own COVER_READY message from this handler; handling that message
	 * makes every page adapter redraw. Each map must hold a non-null BookInfo under "bookInfo".
	 */
	@SuppressWarnings("unchecked")
	protected void downloadCover(List<Map<String, Object>> tmpList)
	{
		if (tmpList != null)
		{
			for (Map<String, Object> map : tmpList)
			{
				BookInfo bookInfo = (BookInfo) map.get("bookInfo");
				String url = bookInfo.getImgLink();
				Message msg = handler.obtainMessage(ChannelHandler.COVER_READY);
				{
					((CoverService) CoverService.context).downloadCover(url,
							msg);
				}
			}
		}
	}

	/**
	 * Must run on the UI thread. Pages are built before indicators because the dot count is taken
	 * from pageList, and a fresh adapter is set so the pager sees the new page set.
	 */
	protected void initViewPager()
	{
		initPageList();
		initIndicators();
		adapter = new MyPagerAdapter(pageList);
		viewPager.setAdapter(adapter);
	}

	protected ArrayList<Map<String, Object>> getDataList()
	{
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Splits dataList into pages of itemOnePage items. With 14 items and 6 per page, i takes 0, 6
	 * and 12, giving slices [0,6), [6,12) and [12,14); an empty dataList yields no pages.
	 */
	protected void initPageList()
	{
		
		pageList.clear();
		adapterList.clear();
		
		// 每页最多显示 itemOnePage 项
		for (int i = 0; i < dataList.size(); i = i + itemOnePage)
		{
			View view = LayoutInflater.from(context).inflate(
					R.layout.hotbook_page_item, null);
			GridView gvHotBooks = (GridView) view
					.findViewById(R.id.gvHotBooks);
			gvHotBooks.setGravity(Gravity.CENTER);
			List<Map<String, Object>> sublist; 
			// Each slice is copied out of the subList view so a page adapter keeps its items when
			// dataList is later cleared or appended to.
			if (itemOnePage + i < dataList.size())
				sublist = new ArrayList<Map<String, Object>>(
						dataList.subList(i, itemOnePage + i));
			else
				sublist = new ArrayList<Map<String, Object>>(dataList.subList(
						i, dataList.size()));
			
			// Every page gets its own adapter, which is also kept in adapterList so COVER_READY
			// can refresh all pages.
			HotBookAdapter hotBookAdapter = new HotBookAdapter(context,
					sublist, R.layout.hotbook_page_book_item);

			gvHotBooks.setAdapter(hotBookAdapter);
			hotBookAdapter.notifyDataSetChanged();
			
			// Clicks and long clicks cast the tapped cell back to its item map and pass it to the
			// overridable hooks below.
			gvHotBooks.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) parent
							.getItemAtPosition(position);
					onGridViewItemClick(item);
				}
			});

			gvHotBooks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) parent
							.getItemAtPosition(position);
					return onGridViewItemLongClick(item);
				}
			});
			
			//save hotbook adpater
			adapterList.add(hotBookAdapter);

			pageList.add(view);
		}
	}

	/**
	 * Asks the host activity to switch to WebViewer, passing the book's href and title as "url"
	 * and "title".
	 */
	protected void onGridViewItemClick(Map<String, Object> item)
	{
		BookInfo bookInfo = (BookInfo) item.get("bookInfo");
		Intent intent = new Intent(context, WebViewer.class);
		intent.putExtra("url", bookInfo.getHref());
		intent.putExtra("title", bookInfo.getTitle());
		((HomeHostActivity) HomeHostActivity.context).switchActivity(
				"WebViewer", intent);
	}

	/**
	 * Default long-press hook; returning false leaves the event unconsumed.
	 */
	protected boolean onGridViewItemLongClick(Map<String, Object> item)
	{
		return false;
	}

	/**
	 * Builds one 30 by 20 pixel dot per page, with the first one white to match page 0; tapping a
	 * dot moves the pager to its page. When there are no pages the dot row is hidden.
	 */
	protected void initIndicators()
	{
		indicators.clear();
		llIndicators.removeAllViews();

		for (int i = 0; i < pageList.size(); i++)
		{
			ImageView imageView = new ImageView(context);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(30, 20);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setVisibility(View.VISIBLE);

			indicators.add(imageView);
			llIndicators.addView(imageView);

			if (i == 0)
				imageView.setImageResource(R.drawable.guide_dot_white);
			else
				imageView.setImageResource(R.drawable.guide_dot_black);

			// Copied into a final local so each listener captures its own dot's page index.
			final int index = i;
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(index);
				}
			});
		}

		if (llIndicators.getChildCount() > 0)
			llIndicators.setVisibility(View.VISIBLE);
		else
			llIndicators.setVisibility(View.GONE);
	}

	/**
	 * Clears the pager's child views, then rebuilds pages and dots in the same order initViewPager
	 * uses, keeping the current adapter.
	 */
	protected void relodViewPager()
	{
		viewPager.removeAllViews();
		initPageList();
		initIndicators();
	}

	/**
	 * Looks up every view field, so it must run right after setContentView; it also sets the top
	 * toolbar background from the application's IWebViewer, so the channel follows the app theme.
	 */
	private void injectViews()
	{
		viewPager = (ViewPager) findViewById(R.id.vpHotBooks);
		llIndicators = (LinearLayout) findViewById(R.id.llIndicators);
		btnBack = (Button) findViewById(R.id.btnHotBookBack);
		btnCategory = (Button) findViewById(R.id.btnHotBookCategory);
		pbChannelWait = (ProgressBar) findViewById(R.id.pbChannelWait);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		etSearchBox = (EditText) findViewById(R.id.etHotBookSearchBox);
		tvHotBookRecommend = (TextView) findViewById(R.id.tvHotBookRecommend);
		// theme
		findViewById(R.id.rlHotBookTopToolBar)
				.setBackgroundResource(((BelvoroRoboApplication) getApplication())
						.getIWebViewer().getTopToolBarBackgroudRes());
	}

	@Override
	public void onBackPressed()
	{
		backToHomeActivity();
	}

	/**
	 * Searches on the keyboard's search action or on release of Enter; reacting only to ACTION_UP
	 * keeps one Enter press from searching twice. Returning true consumes every editor action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{

		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
						.getAction() == KeyEvent.ACTION_UP))
		{
			onSearchBtnPressed();
		}
		return true;
	}

	// ========== start search button action ========

	protected void onSearchBtnPressed()
	{
		// Hides the keyboard first. Empty text shows a toast asking for input; anything else is
		// URL-encoded and handed to doSearch.
		String kw = etSearchBox.getText().toString();
		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchBox.getWindowToken(), 0);
		Log.d(TAG, "SearchBox==" + kw);

		if (kw == null || kw.equals(""))
		{
			Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
		} else
		{
			String sw = null;
			try
			{
				// Percent-encodes the keyword in GB2312; if that charset were unsupported, sw
				// would stay null and doSearch would receive null.
				sw = URLEncoder.encode(kw, "gb2312");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			doSearch(sw);
		}
	}

	/**
	 * The base version switches the host to SearchResultActivity with a bare intent;
	 * ChannelHotBook and ChannelHotChapter override it to add search parameters.
	 */
	protected void doSearch(String kw)
	{
		Intent intent = new Intent(context, SearchResultActivity.class);
		((HomeHostActivity) HomeHostActivity.context).switchActivity(
				"searchResultActivity", intent);
	}

	/**
	 * The category hook and the back hook below do nothing here; the subclasses override them.
	 */
	protected void onCateBtnPressed()
	{
		return;
	}

	protected void onBackBtnPressed()
	{
		return;
	}

	/**
	 * Switches the host to HomeActivity under the tag "homeActivity"; being private, it is reached
	 * only from this class's onBackPressed.
	 */
	private void backToHomeActivity()
	{
		// return to HomeActivity
		Intent intent = new Intent(context, HomeActivity.class);
		((HomeHostActivity) HomeHostActivity.context).switchActivity(
				"homeActivity", intent);
	}

	// =========================================================
	class BtnOnClickListener implements View.OnClickListener
	{
		/**
		 * Dispatches by view id to the overridable hooks, so subclasses change what a button does
		 * without touching this listener.
		 */
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.btnHotBookBack)
			{
				onBackBtnPressed();
			} else if (v.getId() == R.id.btnHotBookCategory)
			{
				onCateBtnPressed();
			} else if (v.getId() == R.id.btnSearch)
			{
				onSearchBtnPressed();
			}
		}
	}

	// ===================== start page handling ==========================

	class ChannelHandler extends Handler
	{
		/**
		 * DATA_RESET clears dataList and rebuilds an empty pager, COVER_READY redraws every page
		 * adapter, and DATA_READY appends the loaded list, rebuilds the pager and hides the
		 * spinner. DATA_RESET is handled before DATA_READY because one thread posts both to this
		 * handler in that order.
		 */
		public static final int DATA_READY = 0;// initPage all
		public static final int COVER_READY= 1; // initPage cover of one item of a page
		public static final int DATA_RESET = 2;
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DATA_READY:
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> tmpList = (List<Map<String, Object>>) msg.obj;
				add2DataList(tmpList);
				initViewPager();
				pbChannelWait.setVisibility(View.GONE);
				break;
			case COVER_READY:				
				for(BaseAdapter adapter : adapterList){
					adapter.notifyDataSetChanged();
				}
				break;
			case DATA_RESET:
				dataList.clear();
				initViewPager();
				break;
			default:
				break;
			}
		}

		// ==========start add datalist ================

		private void add2DataList(List<Map<String, Object>> tempList)
		{
			// Copies the loaded items into dataList, then empties the posted list; a null list
			// adds nothing.
			if (tempList != null)
			{
				dataList.addAll(tempList);
				tempList.clear();
			}
		}
	}

	public int getItemOnePage()
	{
		return itemOnePage;
	}

	/**
	 * Takes effect only at the next page rebuild, since existing page adapters hold their own
	 * slices.
	 */
	public void setItemOnePage(int itemOnePage)
	{
		this.itemOnePage = itemOnePage;
	}

	/**
	 * Reads the label from resources into tvRecommendString and shows it in the header.
	 */
	public void setTvHotBookRecommend()
	{
		tvRecommendString = getResources().getString(R.string.hot_book_recommend);
		tvHotBookRecommend.setText(tvRecommendString);
	}

	/**
	 * While pressed, the color matrix subtracts 50 from the red, green and blue channels of the
	 * background to darken it; on release, the identity matrix restores it. Returning false lets
	 * the click listener still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			v.getBackground().setColorFilter(
					new ColorMatrixColorFilter(new float[]
					{ 1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 }));
			v.setBackgroundDrawable(v.getBackground());
		} else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			v.getBackground().setColorFilter(
					new ColorMatrixColorFilter(new float[]
					{ 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 }));
			v.setBackgroundDrawable(v.getBackground());
		}
		return false;
	}
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    	// Forwards resume and pause to StatWrapper.
    	StatWrapper.onResume(this);
    }

	@Override
    protected void onPause()
    {
    	super.onPause();
    	StatWrapper.onPause(this);
    }

}
