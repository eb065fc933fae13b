/*
 * Lists the videos of one series found by search. onCreate reads the "title" and "serid" extras,
 * puts the series id into the query URL and fetches it on a background thread. That thread parses
 * the XML reply and posts either DATA_READY with the parsed list or DATA_RESET to CategoryHandler,
 * which runs on the main thread because onCreate creates it. On DATA_READY the handler stores the
 * list, shows the count, attaches a SearchVideoItemAdapter and requests covers. An item click
 * opens the player with the clicked entry, and back navigation is routed to HomeHostActivity.
 */
package com.belvoro.capitallib.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.parser.XmlParserFactory;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.StatWrapper;
import com.belvoro.capitallib.video.SsvideoPlayerActivity;

import java.util.ArrayList;

import roboguice.activity.RoboActivity;

public class SearchVideoItemActivity extends RoboActivity implements
		View.OnTouchListener {
	private String TAG = SearchVideoItemActivity.class.getSimpleName();
	/**
	 * The %s receives the series id; the page and count parameters are fixed.
	 */
	private String cateURL = "http://www.video-portal.example/iphone/getdata.aspx?action=search&page=0&count=214748364&sid=%s";
	protected Button btnBack;
	protected Button btnFiltrate;
	protected Button btnSort;
	protected ImageView ivTimeSortIcon;
	protected TextView tvResultCount;
	protected ImageView ivRelationSortIcon;
	protected Button btnSortRelation;
	protected Button btnSortTime;
	protected ListView lvSearchRst;
	protected ProgressBar pbWait;
	protected Dialog sortDlg;
	protected TextView tvTitle;
	private String title;
	private SearchVideoItemAdapter adapter;
	private CategoryHandler handler;
	/**
	 * Holds the list last shown. It starts empty and is replaced on DATA_READY, so click positions
	 * index the same list the adapter draws.
	 */
	private ArrayList<SSVideoPlayListBean> cateNameListFirst;

	private String cateid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);

		cateNameListFirst = new ArrayList<SSVideoPlayListBean>();
		// Must run before tvTitle is used below.
		injectViews();
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		tvTitle.setText(title);
		cateid = intent.getStringExtra("serid");
		// Created on the main thread so its messages are handled there. It must exist before
		// getCategoryName starts the thread that posts to it.
		handler = new CategoryHandler();
		getCategoryName(String.format(cateURL, cateid));
		lvSearchRst.setOnItemClickListener(new CateListOnItemClickListener());

	}

	protected void injectViews() {
		lvSearchRst = (ListView) this.findViewById(R.id.lvSearchRst);
		pbWait = (ProgressBar) this.findViewById(R.id.pbSearchWait);
		tvResultCount = (TextView) this.findViewById(R.id.tvSearchRstCount);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		// The toolbar background comes from the application's web viewer, so the application
		// object must be a BelvoroRoboApplication.
		findViewById(R.id.rlSearchRstTopToolBar).setBackgroundResource(
				((BelvoroRoboApplication) getApplication()).getIWebViewer()
						.getTopToolBarBackgroudRes());
	}

	/**
	 * Passes each item's cover URL to CoverService, together with its own COVER_READY message
	 * obtained from the handler.
	 */
	private void downloadCover(ArrayList<SSVideoPlayListBean> list) {
		for (SSVideoPlayListBean item : list) {
			String url = item.getStrRemoteCoverUrl();
			Message msg = handler.obtainMessage(CategoryHandler.COVER_READY);
			((CoverService) CoverService.context).downloadCover(url, msg);
		}
	}

	private void getCategoryName(final String url) {
		Thread thread = new Thread() {
			public void run() {
				// Each fetch sends exactly one of DATA_READY or DATA_RESET. If an exception is
				// thrown, it is only printed and no message is sent.
				Message msgNameData = new Message();
				ArrayList<SSVideoPlayListBean> listCateName = null;
				try {
					Log.d(TAG, "get-CategoryName");
					XmlParserFactory xmlParserTop = new XmlParserFactory();
					xmlParserTop.getRequestFile(url);// 请求xml文件
					// A response of 0 means the file was fetched. Every other code, and a null
					// parse result, leads to DATA_RESET; the cases differ only in their log line.
					int ires = xmlParserTop.getResponse();

					if (ires == 0) { // 访问succeed
						listCateName = xmlParserTop.parseCategoryVideoItemXML();
						if (listCateName != null) {
							int ilen = listCateName.size();
							msgNameData.what = CategoryHandler.DATA_READY;
							msgNameData.obj = listCateName;
							Log.d(TAG, "get-CategoryName serListCate length is:"
									+ ilen);
							handler.sendMessage(msgNameData);
						} else {
							msgNameData.what = CategoryHandler.DATA_RESET;
							handler.sendMessage(msgNameData);
						}
					} else if (ires == -1) {
						Log.d(TAG, "初始化失败！-get-CategoryName");
						msgNameData.what = CategoryHandler.DATA_RESET;
						handler.sendMessage(msgNameData);
					} else if (ires == 1) {
						Log.d(TAG, "下载失败！-get-CategoryName");
						msgNameData.what = CategoryHandler.DATA_RESET;
						handler.sendMessage(msgNameData);
					} else if (ires == 2) {
						Log.d(TAG, "数据长度为0-get-CategoryName");
						msgNameData.what = CategoryHandler.DATA_RESET;
						handler.sendMessage(msgNameData);
					} else {
						Log.d(TAG, "解析失败！-get-CategoryName");
						msgNameData.what = CategoryHandler.DATA_RESET;
						handler.sendMessage(msgNameData);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so touches are never consumed here.
		return false;
	}

	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	/**
	 * Back goes through the host activity's static context rather than finishing this activity
	 * directly.
	 */
	private void onBackBtnPressed() {
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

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

	class CateListOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position indexes cateNameListFirst, the same list that was given to the adapter.
			SSVideoPlayListBean seriesvideoBean = cateNameListFirst
					.get(position);
			Intent intent = new Intent(SearchVideoItemActivity.this,
					SsvideoPlayerActivity.class);
			// The player receives the whole bean, videoType 1 and the clicked position.
			Bundle bundle = new Bundle();
			bundle.putSerializable("playListBean", seriesvideoBean);
			bundle.putInt("videoType", 1);
			bundle.putInt("position", position);
			intent.putExtras(bundle);
			Log.i("videoitem", new String(seriesvideoBean.getStrSeriesId()));
			SearchVideoItemActivity.this.startActivity(intent);
			StatWrapper.onPlayVideoOnLine(SearchVideoItemActivity.this);
		}
	}

	class CategoryHandler extends Handler {
		public static final int DATA_READY = 0;
		public static final int DATA_RESET = 1;
		public static final int COVER_READY = 2;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DATA_READY:
				pbWait.setVisibility(View.GONE);
				// Unchecked cast; the fetch thread sends only an ArrayList of SSVideoPlayListBean
				// with DATA_READY.
				cateNameListFirst = (ArrayList<SSVideoPlayListBean>) msg.obj;
				tvResultCount.setText(getString(R.string.search_result_count,
						cateNameListFirst.size()));
				adapter = new SearchVideoItemAdapter(
						SearchVideoItemActivity.this, cateNameListFirst);
				lvSearchRst.setAdapter(adapter);
				downloadCover(cateNameListFirst);
				break;
			// Any failure hides the spinner and shows a long toast; the list keeps whatever it
			// held before.
			case DATA_RESET:
				pbWait.setVisibility(View.GONE);
				Toast.makeText(SearchVideoItemActivity.this, "服务器连接失败，请重试！",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}

}
