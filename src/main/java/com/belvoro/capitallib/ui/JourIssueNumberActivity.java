/*
 * Lists a journal's issue categories for the URL in the jourIssueNumberUrl extra and opens a
 * search result page for the chosen one. initUi, called from onStart and onNewIntent, marks any
 * earlier fetch thread finished and starts a new GetCatalogYearThread. That thread first posts a
 * reset that clears the list and shows the wait bar. It then parses the URL into a fresh list and,
 * unless marked finished meanwhile, posts it to JourCategoryHandler to be appended on the main
 * thread. The back key and back button both mark the thread finished, clear the list and return
 * through HomeHostActivity.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JourCatalogInfo;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JourIssueNumberActivity extends Activity {
	/************** 以下是UI组件和数据源部分 **************/
	// 左上角返回按钮
	private Button btnBack;
	// 左上角标题
	private TextView tvTitle;

	// 下方数据等待条
	private ProgressBar pbWait;
	// 下方刊号列表
	private ListView lvCatalog;
	// 刊号数据
	private List<Map<String, Object>> jourCatalogNumberList;
	// 刊号列表项数据
	private JourCatalogNumberAdapter catalogNumberAdapter;

	private String TAG = JourIssueNumberActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jour_catalogs);// 分类目录主布局文件
		// 组建初始化，获取各个组件的引用，并添加基础事件
		this.injectViews();
		handler = new JourCategoryHandler();
		BtnOnClickListener btnOnClickListener = new BtnOnClickListener();
		btnBack.setOnClickListener(btnOnClickListener);
		jourCatalogNumberList = new ArrayList<Map<String, Object>>();
		catalogNumberAdapter = new JourCatalogNumberAdapter(this,jourCatalogNumberList, R.layout.cate_list_item);
		lvCatalog.setAdapter(catalogNumberAdapter);
		lvCatalog.setOnItemClickListener(new CatalogOnItemClickListener());
		lvCatalog.setVisibility(ListView.VISIBLE);

	}

	/**
	 * 组件初始化与获取引用
	 */
	private void injectViews() {
		lvCatalog = (ListView) findViewById(R.id.lvCatalog);
		btnBack = (Button) findViewById(R.id.btnCateBack);
		tvTitle = (TextView) findViewById(R.id.tvCateTitle);

		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
	}

	private GetCatalogYearThread getCatalogYearThread;// 获取刊期分类列表的线程
	private JourCategoryHandler handler; // 消息传递机制线程

	/**
	 * 获取任意目录列表异步线程（根据URL参数请求网络，然后JSON解析得到期刊刊期分类列表的数据，并更新显示）
	 * 
	 * @param url
	 */
	private void asynGetCatalogYearList(String url) {
		// 清空原待抓取URL
		if (getCatalogYearThread != null) {
			// setFinished does not stop the running request; it only keeps that thread from
			// posting its parsed list.
			getCatalogYearThread.setFinished(true);// 中断原请求
		}
		getCatalogYearThread = new GetCatalogYearThread(url);
		// 启动新线程，从新的URL获取新的刊期分类数据
		getCatalogYearThread.start();
	}

	/**
	 * 清除元数据
	 */
	protected void clearCatalogList() {
		handler.obtainMessage(JourCategoryHandler.CATALOGNUMBER_DATA_REST)
				.sendToTarget();
	}

	/**
	 * 点按返回键事件
	 */
	private void onBackBtnPressed() {
		// 清空原待抓取URL
		if (getCatalogYearThread != null) {
			getCatalogYearThread.setFinished(true);// 中断原请求
		}
		clearCatalogList();
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	/**
	 * 处理activity间传值，当重用当前Activity的时候，需要通过该函数得到新的值
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 将即将启动的Activity的Intent与自带的Intent进行绑定，使得所有请求都是针对的传递过来的Intent
		setIntent(intent);
		// 请求获取新数据
		initUi(intent);
	}

	/**
	 * UI内容初始化
	 * 
	 * @param intent
	 */
	protected void initUi(Intent intent) {
		String jourIssueNumberUrl = intent.getStringExtra("jourIssueNumberUrl");
		String title = intent.getStringExtra("title");
		// 异步拉取期刊刊期分类数据
		asynGetCatalogYearList(jourIssueNumberUrl);
		// 设置标题名称
		tvTitle.setText(title);
	}

	@Override
	protected void onStart() {
		// Runs on every start, so each time the activity becomes visible the list is cleared and
		// fetched again.
		initUi(getIntent());
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	/**
	 * 按钮监听类
	 * 
	 */
	class BtnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnCateBack) {
				onBackBtnPressed();
			}
		}
	}

	/**
	 * 分类目录列表的ItemClick监听器
	 */
	class CatalogOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// No header is added to this list, so position indexes jourCatalogNumberList directly;
			// the bound check skips any row beyond it.
			if (position < jourCatalogNumberList.size()) {
				Map<String, Object> item = jourCatalogNumberList
						.get(position);
				JourCatalogInfo jourCatalogInfo = (JourCatalogInfo) item
						.get("jourCatalogInfo");
				// Removes any "Pages=" text and appends "&Pages=" so the search page can add a
				// page number; for example list?id=7 becomes JOURNAL_URL_HOST +
				// "list?id=7&Pages=".
				String url = jourCatalogInfo.getUrl().replace("Pages=", "");
				String searchUrl = WebInterfaces.JOURNAL_URL_HOST + url
						+ "&Pages=";
				Intent intent = new Intent(JourIssueNumberActivity.this,
						SearchResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("searchPath", searchUrl);
				bundle.putString("channelName", "JourCategoryActivity");
				bundle.putString("domain", WebInterfaces.JOURNAL_URL_HOST
						+ WebInterfaces.DETAIL_PATH);
				bundle.putString("hasSort", "NO");
				bundle.putString("type", "journal");
				// Builds the title from the current title, ">" and the catalog name.
				bundle.putString("title", tvTitle.getText() + ">"
						+ jourCatalogInfo.getName());
				intent.putExtras(bundle);
				((HomeHostActivity) HomeHostActivity.context).switchActivity(
						"searchResultActivity", intent);
			}
		}
	}

	/**
	 * 分类目录处理类（采用Handler机制，将子线程发送的消息在主线程中执行）
	 */
	class JourCategoryHandler extends Handler {
		public static final int CATALOGNUMBER_DATA_READY = 5;
		public static final int CATALOGNUMBER_DATA_REST = 6;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CATALOGNUMBER_DATA_READY:// 获取到了刊期分类数据，更新显示
				pbWait.setVisibility(View.GONE);
				List<Map<String, Object>> tempList = (List<Map<String, Object>>) msg.obj;
				add2CatalogNumList(tempList);// Catalog Number数据源更新
				catalogNumberAdapter.notifyDataSetChanged();
				break;
			case CATALOGNUMBER_DATA_REST:// 刚开始，原则上说应该先执行这个
				pbWait.setVisibility(View.VISIBLE);
				jourCatalogNumberList.clear();
				catalogNumberAdapter.notifyDataSetChanged();// 添加完过后就需要调用这个通知它
				break;
			default:
				break;
			}
		}

		/**
		 * Catalog Number数据源更新
		 * 
		 * @param tempList
		 */
		private void add2CatalogNumList(List<Map<String, Object>> tempList) {
			if (tempList != null) {
				jourCatalogNumberList.addAll(tempList);
				// After copying, the worker's list is emptied; jourCatalogNumberList keeps its own
				// references to the same maps.
				tempList.clear();
			}
		}
	}

	class GetCatalogYearThread extends Thread {
		private boolean finished = false;
		private String url = "";

		public GetCatalogYearThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// The reset is posted before parsing starts, so old entries disappear and the wait bar
			// shows while this thread works.
			clearCatalogList();// 清空数据并显示等待条
			List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
			JsonParser.getJourCatalogMagidNum(url, tempList);// 通过url返回此时的list列表
			// 获取url的数据信息并解析、数据更新、及其他处理...
			if(!finished) {// 此标志用于当换页的时候避免意外对不需要更新的页进行更新
				handler.obtainMessage(JourCategoryHandler.CATALOGNUMBER_DATA_READY, tempList).sendToTarget();
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}
	}
}
