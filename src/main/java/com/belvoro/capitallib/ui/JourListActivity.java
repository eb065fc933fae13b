/*
 * Shows a paged list of journals for one category inside a host activity, loading each page on a
 * background thread and handing the result to a handler on the UI thread. initUi reads the
 * category URL and the title from the intent, posts a reset and starts the first fetch. The
 * footer's more button posts DATA_MORE, which advances nowPage and fetches the next page. The
 * thread and the handler share cateList, hitcount and nowPage: the thread stores the parser's
 * total in hitcount, and the handler compares it with cateList.size() to decide whether more pages
 * remain and when to drop the footer. Starting a fetch or going back marks the running thread
 * finished so that it posts nothing.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JourCategoryInfo;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JourListActivity extends Activity {
	private String TAG = JourListActivity.class.getSimpleName();
	private ListView lvSearchRst;

	private Button btnBack, btnMore;
	private TextView tvTitle, tvResultCount;
	/**
	 * Rows shown by the adapter; each map holds a JourCategoryInfo under the key "categoryInfo",
	 * which onItemClick reads back.
	 */
	private List<Map<String, Object>> cateList;
	private JourCategoryHandler handler;
	private JourCategoryAdapter categoryAdapter;
	private ProgressBar pbWait;
	private RelativeLayout rlSearchRstCount, rlWaitMore;
	/**
	 * The fetch in flight, if any; it is replaced on every new fetch.
	 */
	private GetCategoryThread getDataThread;

	private View footerView;
	/**
	 * Total number of results reported by the last parse; it bounds paging and fills the result
	 * count text.
	 */
	private int hitcount = 0;
	/**
	 * 1-based page number appended to categoryUrl; it is reset to 1 on each start and on each new
	 * intent.
	 */
	private int nowPage = 1;
	private String categoryUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jour_category);

		injectViews();
		// Created on the UI thread, so every message it handles runs there and may touch the
		// views.
		handler = new JourCategoryHandler();

		// 按钮监听事件
		BtnOnClickListener listener = new BtnOnClickListener();
		btnBack.setOnClickListener(listener);

		// The adapter keeps this same list object, so later code clears and appends to it in place
		// and then calls notifyDataSetChanged, rather than replacing it.
		cateList = new ArrayList<Map<String, Object>>();
		categoryAdapter = new JourCategoryAdapter(this, cateList);
		lvSearchRst.setAdapter(categoryAdapter);
		btnMore.setOnClickListener(listener);

		lvSearchRst.setOnItemClickListener(new CategoryOnItemClickListener());
	}

	private void injectViews() {
		btnBack = (Button) findViewById(R.id.btnCateBack);
		tvTitle = (TextView) findViewById(R.id.tvCateTitle);
		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
		lvSearchRst = (ListView) findViewById(R.id.lvSearchRst);
		tvResultCount = (TextView) findViewById(R.id.tvSearchRstCount);
		rlSearchRstCount = (RelativeLayout) findViewById(R.id.rlSearchRstCount);
		// The footer holds the more button and the waiting indicator and is added to the list
		// here, before onCreate sets the adapter.
		footerView = LayoutInflater.from(this).inflate(
				R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		lvSearchRst.addFooterView(footerView);

		// Both footer parts start hidden; add2CategoryList shows the more button once a page
		// arrives.
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
	}

	private void asynGetDataList(boolean more) {
		// Marking the old thread finished keeps it from posting if it has not yet reached its
		// check, so a stale page is not appended after a newer request.
		if (getDataThread != null)
			getDataThread.setFinished(true);
		getDataThread = new GetCategoryThread(more);
		getDataThread.start();
	}

	private void onBackBtnPressed() {
		if (getDataThread != null)
			getDataThread.setFinished(true);
		// The reset clears the rows and shows the progress bar before the host navigates back.
		handler.obtainMessage(JourCategoryHandler.CATEGORY_DATA_RESET)
				.sendToTarget();
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// 窗口实例已经启动，重新启动时赋予新的intent
		setIntent(intent);
		// The page is reset before initUi so that the first fetch asks for page 1.
		nowPage = 1;
		initUi(intent);
	}

	protected void initUi(Intent intent) {
		categoryUrl = intent.getStringExtra("category");

		// With no category URL nothing is loaded and the title is left unchanged.
		if (null != categoryUrl && !categoryUrl.equals(""))
		{

			String name = intent.getStringExtra("name");
			startGetCategoryData();
			tvTitle.setText(name);
		}

	}

	protected void startGetCategoryData() {

		handler.obtainMessage(JourCategoryHandler.CATEGORY_DATA_RESET)
				.sendToTarget();

		
		if (cateList != null) {
			asynGetDataList(false);
		}

	}

	@Override
	protected void onStart() {
		// onStart runs each time the activity becomes visible, so page 1 is reloaded on every
		// return.
		nowPage = 1;
		initUi(this.getIntent());
		super.onStart();
	}

	/**
	 * 按下android手机back键 <li>
	 * Function:onBackPressed <li>
	 * 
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
			} else if (v.getId() == R.id.btnMore) {
				// Paging goes through the handler so that the check against hitcount and the
				// change to nowPage happen on the UI thread.
				handler.obtainMessage(JourCategoryHandler.DATA_MORE)
						.sendToTarget();
			}
		}

	}

	/********** 窗口控制 事件处理结束 **********/
	/********** 列表控制 事件处理开始 **********/
	class CategoryOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer row sits at position cateList.size(), so clicks on it are ignored here.
			if (position < cateList.size()) {
				JourCategoryInfo jourCategoryInfo = (JourCategoryInfo) cateList
						.get(position).get("categoryInfo");
				String magid = jourCategoryInfo.getMagid();
				// 生成刊期ulr
				String yearUrl = String.format(WebInterfaces.JOUR_MAGID_URL,
						magid);

				// Uses the parent activity as the intent's context and passes the journal's fields
				// to the content screen through the host.
				Intent intent = new Intent(JourListActivity.this.getParent(),
						JourContentActivity.class);
				intent.putExtra("magid", magid);
				intent.putExtra("jourYearUrl", yearUrl);
				intent.putExtra("title", jourCategoryInfo.getMagname());
				intent.putExtra("issn", jourCategoryInfo.getIssn());
				intent.putExtra("imgLink", jourCategoryInfo.getImgLink());
				intent.putExtra("period", jourCategoryInfo.getPeriod());

				((HomeHostActivity) HomeHostActivity.context).switchActivity(
						"JContentActivity", intent);
			}
		}

	}

	/********** 列表控制 事件处理结束 **********/

	/********** 基于线程的事件处理开始 **********/
	class GetCategoryThread extends Thread {
		private boolean finished = false;
		private boolean more = false;

		public GetCategoryThread(boolean more) {
			this.more = more;
		}

		@Override
		public void run() {
			List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
			// The page number is appended as text; with nowPage 3 the URL is categoryUrl followed
			// by "3".
			String url = categoryUrl + JourListActivity.this.nowPage;
			hitcount = JsonParser.getJourCategoryList(url, tempList);

			// A thread cancelled while parsing still finishes the request but delivers no message.
			if (!finished) {
				if (more)
					handler.obtainMessage(
							JourCategoryHandler.DATA_MORE_OK,
							tempList).sendToTarget();
				else
					handler.obtainMessage(
							JourCategoryHandler.CATEGORY_DATA_READY, tempList)
							.sendToTarget();
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}
	}

	class JourCategoryHandler extends Handler {
		public static final int CATEGORY_DATA_READY = 0x00;
		public static final int CATEGORY_DATA_RESET = 0x01;
		public static final int DATA_MORE = 0x02;
		public static final int DATA_MORE_OK = 0x03;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CATEGORY_DATA_READY:
				pbWait.setVisibility(View.GONE);
				lvSearchRst.setVisibility(View.VISIBLE);
				rlSearchRstCount.setVisibility(View.VISIBLE);
				tvResultCount.setText(getString(R.string.search_result_count,
						hitcount));
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> t_list = (List<Map<String, Object>>) msg.obj;
				add2CategoryList(t_list);

				categoryAdapter.notifyDataSetChanged();
				break;
			// The footer is added back if add2CategoryList removed it after an earlier complete
			// load.
			case CATEGORY_DATA_RESET:
				pbWait.setVisibility(View.VISIBLE);
				cateList.clear();
				if (lvSearchRst.getFooterViewsCount() == 0) {
					lvSearchRst.addFooterView(footerView);
				}
				footerView.setVisibility(View.VISIBLE);
				categoryAdapter.notifyDataSetChanged();
				break;

			case DATA_MORE:
				// Example: with hitcount 45 and 20 rows loaded, 20 < 45, so nowPage goes from 1 to
				// 2 and the more button gives way to the waiting view until DATA_MORE_OK arrives.
				// With all 45 loaded, a toast shows and the footer is hidden instead.
				if (cateList.size() < hitcount) {
					nowPage += 1;
					asynGetDataList(true);
					btnMore.setVisibility(View.GONE);
					rlWaitMore.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(JourListActivity.this, "没有更多数据",
							Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
				}
				break;
			case DATA_MORE_OK:
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> t_list1 = (List<Map<String, Object>>) msg.obj;
				add2CategoryList(t_list1);
				categoryAdapter.notifyDataSetChanged();
				btnMore.setVisibility(View.VISIBLE);
				rlWaitMore.setVisibility(View.GONE);
				break;
			default:
				break;
			}

		}

		/**
		 * 将数据加入到自定义列表
		 * 
		 * @param t_list
		 */
		private void add2CategoryList(List<Map<String, Object>> t_list) {
			// The rows are copied and the thread's list is emptied; a null list only resets the
			// footer controls.
			if (t_list != null) {
				cateList.addAll(t_list);
				t_list.clear();
			}
			btnMore.setVisibility(View.VISIBLE);
			rlWaitMore.setVisibility(View.GONE);

			// Once the loaded rows reach the total, the footer goes so that no further page can be
			// requested; CATEGORY_DATA_RESET adds it back.
			if (hitcount <= cateList.size()) {
				// 将列表脚部移去

				lvSearchRst.removeFooterView(footerView);
			}
		}
	}

}
