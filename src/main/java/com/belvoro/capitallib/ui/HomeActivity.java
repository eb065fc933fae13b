/*
 * Runs the home screen of a library app: a grid of channel shortcuts, a flipping news ticker with
 * the school logo, and a search field that slides the layout up to show a grid of search channels.
 * Touching the field, or tapping a search-type shortcut, plays the inbound translate and fade
 * animations. Pressing the search button or Enter, pressing back, or tapping outside plays the
 * reverse animation. Only the first of these sets isSearch, so that the end of the reverse
 * animation calls startSearch, which encodes the keyword, and doSearch then builds a per-channel
 * bundle for HomeHostActivity. On every resume a background thread fetches the school's news JSON,
 * caches the logo to a file and posts both results to NewsHandler, which updates views on the UI
 * thread. The touch, key and animation callbacks share state through searchPanelShown, isSearch
 * and selectedChannel.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elnoren.other.util.ConstantModule;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.NewsInfo;
import com.belvoro.capitallib.logic.SchoolHolder;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.NetUtil;
import com.belvoro.capitallib.util.StatWrapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends Activity implements View.OnClickListener,TextView.OnEditorActionListener,AdapterView.OnItemClickListener {
	protected static final String TAG = HomeActivity.class.getSimpleName();
	private Context mContext = this;
	private ViewFlipper viewFlipperHomeNews;
	private GridView gvHomeChannels;
	/**
	 * True from the start of the inbound animation until the reverse one begins; it guards against
	 * starting either animation twice.
	 */
	private boolean searchPanelShown = false;
	/**
	 * Read when the outbound animation ends: true only when the search button or the IME action
	 * closed the panel, so that closing by back or by an outside tap does not run a search.
	 */
	private boolean isSearch = false;
	private ImageView ivLogo;
	private TextView tvLogo;
	private EditText editSearchBar;
	private List<Map<String, Object>> channelsList;
	private List<Map<String, Object>> searchChannelsList;
	private SimpleAdapter adapter;
	private NewsHandler handler;
	private RelativeLayout home;
	private String localDir;
	private RelativeLayout rlLogoBar;
	private InputMethodManager imm;
	private ArrayList<NewsInfo> newsInfoList;
	private String newsUrl;
	private ImageButton scanne;
	/**
	 * Holds one of the CHANNEL_ constants and picks the branch in doSearch; book search is the
	 * default until a channel is tapped.
	 */
	private int selectedChannel = CHANNEL_BOOK;
	private Button btnSearch;
	private ImageButton ibtnSearchIcon;
	private GridView gvSearchChannels;
	private SearchChannelAdapter searchChannelAdapter;

	private AlphaAnimation alphaAnimIn;
	private AlphaAnimation alphaAnimOut;
	private TranslateAnimation transAnimIn;
	private TranslateAnimation transAnimOut;
	private static final int ANIMATION_TIME = 300;
	private static final int ANIMATION_TIME_ALPHA = 500;

	/**
	 * These values double as positions in the search-channel grid, because icons and titles below
	 * list the channels in this same order, from 0 for book to 7 for web.
	 */
	public static final int CHANNEL_BOOK = 0;
	public static final int CHANNEL_CHAPTER = 1;
	public static final int CHANNEL_JOURNAL = 2;
	public static final int CHANNEL_NEWSPAPER = 3;
	public static final int CHANNEL_THESIS = 4;
	public static final int CHANNEL_VIDEO = 5;
	public static final int CHANNEL_NEWS = 6;
	public static final int CHANNEL_WEBPAGE = 7;

	/**
	 * Parallel to titles: initSearchChannelsList pairs the two by index, so both arrays must keep
	 * the same length and order.
	 */
	private int icons[] = { R.drawable.search_channel_book,
			R.drawable.search_channel_chapter, R.drawable.search_channel_journal,
			R.drawable.search_channel_newspaper, R.drawable.search_channel_thesis,
			R.drawable.search_channel_video, R.drawable.search_channel_news,
			R.drawable.search_channel_web };
	private String[] titles = { "图书", "章节", "期刊", "报纸", "学位论文", "视频", "新闻",
			"网页" };
	private static final int BARCODE_MENUPAGE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		injectViews();
		handler = new NewsHandler();
		if (SchoolHolder.getCurrentSchool() == null) {
			SchoolHolder.setCurrentSchool(((BelvoroRoboApplication) getApplication())
					.getILoginActivity().getSchoolInfo());
		}
		tvLogo.setText(((BelvoroRoboApplication) getApplication()).getIHomeActivity()
				.getHomeTitleText());
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		localDir = ConstantModule.homeFolder.getPath();
		channelsList = new ArrayList<Map<String, Object>>();
		searchChannelsList = new ArrayList<Map<String, Object>>();
		getChannelsList(channelsList);
		newsInfoList = new ArrayList<NewsInfo>();
		adapter = new SimpleAdapter(mContext, channelsList,
				R.layout.home_channels_gride_item, new String[] { "icon", "title" },
				new int[] { R.id.ivChannelsIcon, R.id.tvChannelsTitle });
		gvHomeChannels.setAdapter(adapter);
		gvHomeChannels.setOnItemClickListener(this);
		initSearchChannelsList();
		searchChannelAdapter = new SearchChannelAdapter( searchChannelsList,mContext);
		gvSearchChannels.setAdapter(searchChannelAdapter);
		gvSearchChannels.setOnItemClickListener(this);
		// Opening the panel on the first touch only; returning false lets the EditText still take
		// focus and show the keyboard.
		editSearchBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!searchPanelShown) {
					showSearchAnimationIn();
					searchPanelShown = true;
				}
				return false;
			}
		});
		editSearchBar.setOnEditorActionListener(this);
		// The application decides whether the logo bar shows at all; the same check later decides
		// whether the animations hide or restore it.
		if(isLogoBarShown()) {
			rlLogoBar.setVisibility(View.VISIBLE);
		}
	}

	private boolean isLogoBarShown() {
		return ((BelvoroRoboApplication) getApplication()).getIHomeActivity()
				.getRlLogoBarVisibility() == View.VISIBLE;
	}

	/**
	 * Built lazily on the first animation, because the measured heights are zero before layout.
	 */
	private void initAnimations() {
		// The slide distance as a fraction of home's own height, so the layout moves up by exactly
		// the logo bar's height. Example: a 120 px bar in a 960 px layout gives 0.125, and
		// RELATIVE_TO_SELF turns that into a 120 px shift.
		float param = (float) rlLogoBar.getMeasuredHeight()/(float)home.getMeasuredHeight();
		transAnimIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -param);
		transAnimIn.setDuration(ANIMATION_TIME);
		transAnimIn.setInterpolator(getParent(),android.R.anim.accelerate_decelerate_interpolator);

		transAnimOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -param,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnimOut.setDuration(ANIMATION_TIME);
		transAnimOut.setInterpolator(getParent(),android.R.anim.accelerate_interpolator);

		alphaAnimIn = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimIn.setDuration(ANIMATION_TIME_ALPHA);

		alphaAnimOut = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimOut.setDuration(ANIMATION_TIME_ALPHA);
	}

	protected void showSearchAnimationIn() {
		// initAnimations creates all four animations at once, so testing this one field is enough.
		if (transAnimIn == null) {
			initAnimations();
		}
		// The listener is replaced on the shared animation object each time, so only the latest
		// one fires.
		transAnimIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Once the slide finishes, the temporary offset is swapped for a real layout change:
			// clearing the animation and removing the logo bar moves the content up by the same
			// height.
			@Override
			public void onAnimationEnd(Animation anim) {
				scanne.setVisibility(View.GONE);
				btnSearch.setVisibility(View.VISIBLE);
				home.clearAnimation();
				gvSearchChannels.setVisibility(View.VISIBLE);
				gvHomeChannels.setVisibility(View.GONE);
				if (isLogoBarShown()) {
					rlLogoBar.setVisibility(View.GONE);
				}
			}
		});
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(transAnimIn);
		// fillAfter holds home at the shifted position until onAnimationEnd swaps in the real
		// layout.
		as.setFillAfter(true);
		home.startAnimation(as);
		gvSearchChannels.startAnimation(alphaAnimIn);
		gvHomeChannels.startAnimation(alphaAnimOut);
	}

	protected void showSearchAnimationOut() {
		if (transAnimOut == null) {
			initAnimations();
		}
		transAnimOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				// Restoring the logo bar and the home grid, then running the search only if the
				// search button or Enter started this close.
				if (isLogoBarShown()) {
					rlLogoBar.setVisibility(View.VISIBLE);
				}
				scanne.setVisibility(View.VISIBLE);
				btnSearch.setVisibility(View.GONE);
				gvSearchChannels.setVisibility(View.GONE);
				gvHomeChannels.setVisibility(View.VISIBLE);
				if (isSearch) {
					startSearch();
				}
			}
		});
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(transAnimOut);
		as.setFillAfter(true);
		home.startAnimation(as);
		gvSearchChannels.startAnimation(alphaAnimOut);
		gvHomeChannels.startAnimation(alphaAnimIn);
	}

	private static final int TYPE_TO_CHANNEL = 0;
	private static final int TYPE_TO_SEARCH = 1;

	/**
	 * Fills the list passed in with one map per home shortcut. Entries with type TYPE_TO_CHANNEL
	 * carry an action and an Intent for a channel screen, and those with TYPE_TO_SEARCH carry a
	 * CHANNEL_ constant that preselects the search channel. When no school is set, the list stays
	 * empty and RELOGIN is posted instead.
	 */
	private void getChannelsList(List<Map<String, Object>> channelsList) {
		if (SchoolHolder.getCurrentSchool() == null) {
			handler.obtainMessage(NewsHandler.RELOGIN).sendToTarget();
		} else {
			final int schoolId = SchoolHolder.getCurrentSchool().getId();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_book);
			map.put("title", "图书");
			map.put("url", String.format(WebInterfaces.URL_HOTBOOK, schoolId));
			map.put("action", "com.belvoro.capitallib.ui.ChannelHotBook");
			map.put("intent",new Intent(getApplicationContext(),ChannelHotBook.class));
			map.put("type", TYPE_TO_CHANNEL);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_chapter);
			map.put("title", "章节");
			map.put("url", String.format(WebInterfaces.URL_CHAPTER, schoolId));
			map.put("type", TYPE_TO_SEARCH);
			map.put("channel", CHANNEL_CHAPTER);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_journal);
			map.put("title", "期刊");
			map.put("url", String.format(WebInterfaces.URL_JOURNAL, schoolId));
			map.put("action", "com.belvoro.capitallib.ui.ChannelHotJournal");
			map.put("intent", new Intent(getApplicationContext(),ChannelHotJournal.class));
			map.put("type", TYPE_TO_CHANNEL);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_newspaper);
			map.put("title", "报纸");
			map.put("url", String.format(WebInterfaces.URL_NEWSPAPER, schoolId));
			map.put("action", "com.belvoro.capitallib.ui.ChannelNewspaper");
			map.put("intent",new Intent(getApplicationContext(),ChannelNewspaper.class));
			map.put("type", TYPE_TO_CHANNEL);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_thesis);
			map.put("title", "学位论文");
			map.put("type", TYPE_TO_SEARCH);
			map.put("channel", CHANNEL_THESIS);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_video);
			map.put("title", "视频");
			map.put("url", String.format(WebInterfaces.URL_VIDEO, schoolId));
			map.put("action", "com.belvoro.capitallib.ui.ChannelHotVideo");
			map.put("intent", new Intent(getApplicationContext(),ChannelHotVideo.class));
			// This value matches neither type constant, so onItemClick only takes the action
			// branch for this entry.
			map.put("type", 5);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_news);
			map.put("title", "新闻");
			map.put("type", TYPE_TO_SEARCH);
			map.put("channel", CHANNEL_NEWS);
			channelsList.add(map);
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.main_page_channel_webpage);
			map.put("title", "网页");
			map.put("type", TYPE_TO_SEARCH);
			map.put("channel", CHANNEL_WEBPAGE);
			channelsList.add(map);
		}
	}

	/**
	 * Rebuilds the rows of the search-channel grid from icons and titles; each call appends to the
	 * list.
	 */
	private void initSearchChannelsList() {
		for (int i = 0; i < icons.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", icons[i]);
			map.put("title", titles[i]);
			searchChannelsList.add(map);
		}
	}

	private void injectViews() {
		viewFlipperHomeNews = (ViewFlipper) findViewById(R.id.viewFlipperHomeNews);
		gvHomeChannels = (GridView) findViewById(R.id.gvHomeChannels);
		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		tvLogo = (TextView) findViewById(R.id.tvLogo);
		editSearchBar = (EditText) findViewById(R.id.editSearchBar);
		home = (RelativeLayout) findViewById(R.id.home);
		rlLogoBar = (RelativeLayout) findViewById(R.id.rlLogoBar);
		scanne = (ImageButton) findViewById(R.id.scanne);
		btnSearch = (Button) findViewById(R.id.btnSearchbar);
		ibtnSearchIcon = (ImageButton) findViewById(R.id.ibtnSearchIcon);
		gvSearchChannels = (GridView) findViewById(R.id.gvSearchChannels);
		btnSearch.setOnClickListener(this);
		scanne.setOnClickListener(this);
		ibtnSearchIcon.setOnClickListener(this);
		// The search bar background is taken from the application's web viewer settings, so it
		// matches that screen's toolbar.
		findViewById(R.id.homeSearchBar).setBackgroundResource(
				((BelvoroRoboApplication) getApplication()).getIWebViewer()
						.getTopToolBarBackgroudRes());
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearchbar) {// search
			onSearchBtnPressed();
		} else if (v.getId() == R.id.scanne) {// barcode
			Intent intent = new Intent(this, BarcodeMenuPage.class);
			startActivityForResult(intent, BARCODE_MENUPAGE);
		} else if (v.getId() == R.id.ibtnSearchIcon) {
		}
	}

	/**
	 * Does nothing while the panel is closed. Otherwise it marks the close as a search, so
	 * startSearch runs once the outbound animation ends.
	 */
	protected void onSearchBtnPressed() {
		if (searchPanelShown) {
			isSearch = true;
			showSearchAnimationOut();
			searchPanelShown = false;
		}
	}

	/**
	 * The keyboard is hidden whether or not a search starts. An empty keyword only shows a toast
	 * and leaves the panel closed.
	 */
	protected void startSearch() {
		String kw;
		kw = editSearchBar.getText().toString();
		imm.hideSoftInputFromWindow(editSearchBar.getWindowToken(), 0);
		Log.d(TAG, "SearchBox==" + kw);
		if (kw != null && !kw.equals("")) {
			String keyword = null;
			try {
				// URL-encoded in GB2312 here; the news and web channels re-encode to UTF-8 later
				// through gb2312ToUtf8.
				keyword = URLEncoder.encode(kw, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			doSearch(keyword);
		} else {
			Toast.makeText(HomeActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts with SearchResultActivity and a bundle of URLs filled from the format templates with
	 * the keyword. The video, news and webpage branches replace the target activity. A channel
	 * value outside 0 to 7 matches no case, so the intent carries an empty bundle.
	 */
	protected void doSearch(final String kw) {
		Intent intent = new Intent(mContext,SearchResultActivity.class);
		Bundle bundle = new Bundle();
		switch (getSelectedChannel()) {
		case CHANNEL_BOOK:
			bundle.putString("searchPath", String.format(WebInterfaces.URL_SEARCH,kw));
			bundle.putString("sortUrl", String.format( WebInterfaces.BOOK_SEARCH_REQUEST_URL_SORT,kw));
			bundle.putString("domain", WebInterfaces.BOOK_URL_HOST+ WebInterfaces.DETAIL_PATH);
			bundle.putString("searchHistory",
					String.format(WebInterfaces.SEARCH_HISTORY_URL,
							WebInterfaces.BOOK_DOMAIN, 1, kw, kw));
			bundle.putString("hasSort", "YES");
			bundle.putString("type", "book");
			bundle.putString("title", "图书搜索");
			StatWrapper.onSearchBook(this);
			break;
		case CHANNEL_CHAPTER: {
			bundle.putString("searchPath", String.format(WebInterfaces.CHAPTERSURL_SEARCH,kw));
			bundle.putString("domain", WebInterfaces.CHAPTERSURL_HOST);
			bundle.putString("hasSort", "NO");
			bundle.putString("type", "chapter");
			bundle.putString("title", "章节搜索");
			StatWrapper.onSearchChapter(this);
		}
			break;
		case CHANNEL_JOURNAL: {
			bundle.putString("searchPath", String.format(WebInterfaces.JourURL_SEARCH,kw));
			bundle.putString("sortUrl", String.format( WebInterfaces.JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME,kw));
			bundle.putString("domain",
					WebInterfaces.JOURNAL_URL_HOST+ WebInterfaces.DETAIL_PATH);
			bundle.putString("searchHistory",String.format(WebInterfaces.SEARCH_HISTORY_URL,WebInterfaces.JOUR_DOMAIN, 12, kw, kw));
			bundle.putString("hasSort", "YES");
			bundle.putString("type", "journal");
			bundle.putString("title", "期刊搜索");
			StatWrapper.onSearchJournal(this);
		}
			break;
		case CHANNEL_NEWSPAPER: {
			bundle.putString("searchPath", String.format(WebInterfaces.NEWSPAPERURL_SEARCH,kw));
			bundle.putString("domain", WebInterfaces.NEWSPAPERURL_HOST+ WebInterfaces.DETAIL_PATH);
			bundle.putString("searchHistory",String.format(WebInterfaces.SEARCH_HISTORY_URL,WebInterfaces.NP_DOMAIN, 24, kw, kw));
			bundle.putString("hasSort", "NO");
			bundle.putString("type", "newspaper");
			bundle.putString("title", "报纸搜索");
			StatWrapper.onSearchNewspaper(this);
		}
			break;
		case CHANNEL_THESIS: {
			bundle.putString("searchPath", String.format(WebInterfaces.THESIS_SEARCH_URL,kw));
			bundle.putString("domain", WebInterfaces.JOURNAL_URL_HOST+ WebInterfaces.DETAIL_PATH);
			bundle.putString("searchHistory",String.format(WebInterfaces.SEARCH_HISTORY_URL,WebInterfaces.JOUR_DOMAIN, 16, kw, kw));
			bundle.putString("hasSort", "NO");
			bundle.putString("type", "journal");
			bundle.putString("title", "学位论文搜索");
			StatWrapper.onSearchDissertation(this);
		}
			break;
		case CHANNEL_VIDEO:{
			intent = new Intent(mContext,VideoSearchResultActivity.class);
			bundle.putString("searchPath", WebInterfaces.VIDEOSURL_SEARCH+kw);
			bundle.putString("title", "视频搜索");
			StatWrapper.onSearchVideo(this);
		}
			break;
		case CHANNEL_NEWS: {
			String kwUtf8 = gb2312ToUtf8(kw);
			intent = new Intent(mContext,NewSearchResultActivity.class);
			bundle.putString("searchPath",String.format(WebInterfaces.NEWS_SEARCH_URL, kwUtf8));
			bundle.putString("hasSort", "NO");
			bundle.putString("type", "news");
			bundle.putString("title", "新闻搜索");
			StatWrapper.onSearchNews(this);
		}
			break;
		case CHANNEL_WEBPAGE: {
			String kwUtf8 = gb2312ToUtf8(kw);
			intent = new Intent(mContext,NewSearchResultActivity.class);
			bundle.putString("searchPath", String.format(WebInterfaces.WEBPAGE_SEARCH_URL, kwUtf8));
			bundle.putString("hasSort", "NO");
			bundle.putString("title", "网页搜索");
			StatWrapper.onSearchWeb(this);
		}
			break;
		}
		// The result screen opens inside HomeHostActivity rather than through startActivity. The
		// search field is cleared afterwards, so the next panel opens empty.
		intent.putExtras(bundle);
		((HomeHostActivity) HomeHostActivity.context).switchActivity("searchResultActivity", intent);
		editSearchBar.setText("");	
	}

	/**
	 * Undoes the GB2312 percent-encoding and encodes again as UTF-8. For example, "a b" gives
	 * "a+b", then "a b", then "a+b", while a Chinese character changes from two %XX bytes to
	 * three. On an encoding error the input comes back unchanged.
	 */
	protected String gb2312ToUtf8(String kw) {
		try {
			kw = URLDecoder.decode(kw, "gb2312");
			kw = URLEncoder.encode(kw, "utf-8");// 重新按utf-8编码
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return kw;
	}

	/**
	 * Replaces every ticker item with one single-line title per news entry, then starts the
	 * automatic flipping with slide-in and slide-out animations.
	 */
	private void displayNews() {
		viewFlipperHomeNews.removeAllViews();
		for (int i = 0; i < newsInfoList.size(); i++) {
			String title = newsInfoList.get(i).getTitle();
			String href = newsInfoList.get(i).getHref();
			TextView tvTitle = new TextView(mContext);
			tvTitle.setText(title);
			tvTitle.setTextSize(16);
			tvTitle.setTextColor(Color.rgb(137, 137, 137));
			tvTitle.setSingleLine(true);
			// Each listener opens the same notice screen with the whole list; the title and href
			// are passed in but not kept.
			newsTitleOnClickListener l = new newsTitleOnClickListener(mContext,
					title, href);
			tvTitle.setOnClickListener(l);
			viewFlipperHomeNews.addView(tvTitle);
		}
		viewFlipperHomeNews.setInAnimation(AnimationUtils.loadAnimation(
				mContext, android.R.anim.slide_in_left));
		viewFlipperHomeNews.setOutAnimation(AnimationUtils.loadAnimation(
				mContext, android.R.anim.slide_out_right));
		viewFlipperHomeNews.startFlipping();
	}

	private void displayDefaultNews() {
		TextView tvTitle = new TextView(mContext);
		tvTitle.setText("欢迎试用移动图书馆");
		tvTitle.setTextSize(16);
		tvTitle.setTextColor(Color.rgb(137, 137, 137));
		viewFlipperHomeNews.addView(tvTitle);
	}

	/**
	 * Network and file work run on a new thread. Results return only through handler messages:
	 * LOGO_READY first, then DATA_READY or DATA_NULL. With no school set, only RELOGIN is posted.
	 */
	protected void asynGetNewsInfoList() {
		new Thread() {
			public void run() {
				if (SchoolHolder.getCurrentSchool() == null) {
					handler.obtainMessage(NewsHandler.RELOGIN).sendToTarget();
				} else {
					final int libid = SchoolHolder.getCurrentSchool().getId();
					newsUrl = String.format(WebInterfaces.URL_HOMENEWS, libid);
					String jsonStr = NetUtil.getString(newsUrl);

					// 得到logo的网络地址
					String logoUriStr = JsonParser.getSchoolLogoUrl(jsonStr);
					// 把logo图片保存到本地
					String filePath = downloadLogo(logoUriStr);
					handler.obtainMessage(NewsHandler.LOGO_READY, filePath)
							.sendToTarget();

					// 得到通知公告
					ArrayList<NewsInfo> newsInfoList = JsonParser
							.getNewsInfos(jsonStr);// 得到新闻列表
					Log.d(TAG, newsInfoList.size() + " newsUrl" + newsUrl);
					if(newsInfoList.size() == 0) {
						handler.obtainMessage(NewsHandler.DATA_NULL).sendToTarget();
					} else {
						handler.obtainMessage(NewsHandler.DATA_READY, newsInfoList).sendToTarget();
					}
				}
			}
		}.start();
	}

	/**
	 * Caches the logo as <school id><extension> under localDir/logo/xc. For example, school 42
	 * with a URL ending "logo.png" gives "42.png". An existing file is reused without downloading,
	 * and its length stands in for the download result. A URL with no '.' returns null.
	 */
	private String downloadLogo(String logoUriStr) {
		String logoFilePath = null;
		String dirPath = localDir + File.separator + "logo" + File.separator
				+ "xc";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		int index = logoUriStr.lastIndexOf('.');
		if (index >= 0) {
			if (SchoolHolder.getCurrentSchool() == null) {
				handler.obtainMessage(NewsHandler.RELOGIN).sendToTarget();
			} else {
				String picName = String.valueOf(SchoolHolder.getCurrentSchool()
						.getId()) + logoUriStr.substring(index);
				File picFile = new File(dir, picName);
				// -1 means no cached file exists yet. A negative result from downloadFile also
				// leads to deleting the file below, so a failed download is retried next time.
				long len = picFile.exists() ? picFile.length() : -1;
				if (!picFile.exists()) {
					try {
						picFile.createNewFile();
						len = NetUtil.downloadFile(logoUriStr, picFile);
					} catch (IOException e) {
						e.printStackTrace();
						// An empty file left by createNewFile is removed, so the exists check does
						// not treat it as a cached logo.
						picFile.delete();
						return logoFilePath;
					}
				}
				if (len < 0) {
					picFile.delete();
				} else {
					logoFilePath = picFile.getAbsolutePath();
				}
			}
		}
		return logoFilePath;
	}

	@Override
	protected void onResume() {
		((MainActivity) MainActivity.context).setCurrentTabByTag("HomeHostActivity");
		// Runs on every resume, so the news and the logo are refreshed each time this tab comes
		// back.
		asynGetNewsInfoList();
		super.onResume();
		StatWrapper.onResume(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// && binds tighter than ||, so this reads as: the IME search action, or a non-null Enter
		// key event in its ACTION_UP phase. Returning true consumes every editor action, including
		// ones that start no search.
		if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			onSearchBtnPressed();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.gvSearchChannels) {// 改变搜索频道
			setSelectedChannel(position);
		} else if (parent.getId() == R.id.gvHomeChannels) {// 首页频道
			// Search-type entries preselect their channel, open the panel, then focus the field
			// and raise the keyboard. Entries with an action open their channel screen with the
			// stored url as an extra.
			Map<String, Object> channel = channelsList.get(position);
			String url = (String) channel.get("url");
			String action = (String) channel.get("action");
			int typeI = (Integer) channel.get("type");
			if (typeI == TYPE_TO_SEARCH) {// to search
				int selectedChannel = (Integer)channel.get("channel");
				setSelectedChannel(selectedChannel);
				if (!searchPanelShown) {
					showSearchAnimationIn();
					searchPanelShown = true;
				}
				editSearchBar.requestFocus();
				imm.showSoftInput(editSearchBar, 0);
			}
			if (action != null) {// to channel
				Log.e(TAG, "action:" + action);
				// The stored Intent is reused across clicks, and putExtra overwrites its url each
				// time. An Intent built from the action string is only a fallback.
				Intent intent =(Intent) channel.get("intent");
				if(intent == null) {
					intent = new Intent(action);
				}
				intent.putExtra("url", url);
				((HomeHostActivity) HomeHostActivity.context).switchActivity(action, intent);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (searchPanelShown) {
				// The search UI is left on ACTION_DOWN and searchPanelShown is cleared there, so the
				// matching ACTION_UP of the same press does nothing. Back is consumed in both phases
				// and never passed to super.
				isSearch = false;
				showSearchAnimationOut();
				searchPanelShown = false;
			}
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while the logo bar is meant to be shown but is hidden by the open
		// panel, or while the panel is open. Otherwise the application decides between finishing
		// and switching to the catalog tab.
		if (isLogoBarShown() && rlLogoBar.getVisibility() != View.VISIBLE) {
			return;
		}
		if (searchPanelShown) {
			return;
		} else {
			if (((BelvoroRoboApplication) getApplication()).getIMainActivity().isMainFirst()) {
				((MainActivity) MainActivity.context).setCurrentTabByTag("HomeHostActivity");
				super.onBackPressed();
			} else {
				((MainActivity) MainActivity.context).setCurrentTabByTag("LibraryCatalog");
			}
		}
	}

	/**
	 * Created in onCreate on the UI thread, so its messages are handled there. This is the only
	 * place where the worker thread's results reach the views.
	 */
	class NewsHandler extends Handler {
		public static final int DATA_READY = 0;
		public static final int DATA_NULL = 1;
		public static final int LOGO_READY = 2;
		public static final int RELOGIN = 3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_READY:
				// The received list is copied into the field and then emptied, so the field stays
				// the only holder of the news.
				ArrayList<NewsInfo> news = (ArrayList<NewsInfo>) msg.obj;
				if (news != null) {
					if (newsInfoList == null) {
						newsInfoList = new ArrayList<NewsInfo>();
					}
					newsInfoList.clear();
					newsInfoList.addAll(news);
					news.clear();
				}
				displayNews();
				break;
			case DATA_NULL:
				displayDefaultNews();
				break;
			case LOGO_READY:
				String logoUri = (String) msg.obj;
				// Without a logo file, the school's title text is shown in its place.
				if (logoUri != null) {
					ivLogo.setScaleType(ImageView.ScaleType.FIT_XY);
					ivLogo.setImageURI(Uri.parse(logoUri));
					tvLogo.setVisibility(View.GONE);
					ivLogo.setVisibility(View.VISIBLE);
				} else {
					tvLogo.setVisibility(View.VISIBLE);
					ivLogo.setVisibility(View.GONE);
				}
				break;
			case RELOGIN:
				// The school is checked again because it may have been set between posting this
				// message and handling it.
				if (SchoolHolder.getCurrentSchool() == null) {
					((MainActivity) MainActivity.context).reLogin();
				}
				break;
			}
		}
	}

	class newsTitleOnClickListener implements View.OnClickListener {

		public newsTitleOnClickListener(Context mContext, String title,
				String href) {
			context = mContext;

		}

		private Context context;

		@Override
		public void onClick(View v) {
			Intent intent = null;
			intent = new Intent(context, NoticeActivity.class);
			intent.putExtra("newsInfoList", newsInfoList);
			((HomeHostActivity) HomeHostActivity.context).switchActivity(
					"NoticeActivity", intent);
		}
	}

	public int getSelectedChannel() {
		return selectedChannel;
	}

	/**
	 * Besides updating the adapter, it repaints the visible cells at once. A child at index i is
	 * highlighted when i equals the channel, which relies on the grid order matching the CHANNEL_
	 * constants.
	 */
	public void setSelectedChannel(int selectedChannel) {
		this.selectedChannel = selectedChannel;
		searchChannelAdapter.setSelectedChannel(selectedChannel);
		for (int i = 0; i < gvSearchChannels.getChildCount(); i++) {
			if (i == selectedChannel) {
				((SearchChannelAdapter.ListItemView) gvSearchChannels.getChildAt(i).getTag()).ivBackground
						.setImageResource(R.drawable.online_resource_search_channels_selected);
			} else {
				((SearchChannelAdapter.ListItemView) gvSearchChannels.getChildAt(i).getTag()).ivBackground
						.setImageResource(0);
			}
		}
		searchChannelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity closes the panel without searching and hides the
		// keyboard, but only while some view has focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			if (getCurrentFocus() != null) {
				if (searchPanelShown) {
					isSearch = false;
					showSearchAnimationOut();
					searchPanelShown = false;
				}
				if (getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}

	/**
	 * Supplied by the application: the home title text and whether the logo bar is used at all.
	 * isLogoBarShown reads the second value.
	 */
	public interface IHomeActivity {
		public String getHomeTitleText();
		public int getRlLogoBarVisibility();
	}
}
