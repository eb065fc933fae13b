/*
 * Shows journal categories fetched from a web address on a background thread and, on a tap, passes
 * a category URL and name to a list screen through the hosting activity. onResume starts a fetch
 * only while the list is empty. The worker thread posts a reset message and then a ready message
 * to CategoryHandler, which runs on the main thread and alone changes cateList and the adapter.
 * Starting a new fetch or leaving marks the previous thread finished, so any result it has not yet
 * posted is dropped.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.CateInfo;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class JournalCategoryActivity extends Activity {
	private String TAG = JournalCategoryActivity.class.getSimpleName();
	private ProgressBar pbWait;
	private Button btnBack;
	private TextView tvTitle;
	private CategoryHandler handler;
	private CategoryAdapter adapter;
	/**
	 * Backing list that the adapter also reads. It is changed only in CategoryHandler, so rows and
	 * positions stay in step.
	 */
	private List<CateInfo> cateList;

	private ListView lvCategory;
	private GetDataThread getDataThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		
		injectViews();
		
		tvTitle.setText("期刊分类");
		handler = new CategoryHandler();
		BtnOnClickListener listener = new BtnOnClickListener();
		btnBack.setOnClickListener(listener);
		cateList = new ArrayList<CateInfo>();
		adapter = new CategoryAdapter(this, cateList);
		lvCategory.setAdapter(adapter);
		lvCategory.setOnItemClickListener(new CateListOnItemClickListener());

	}
	
	private void injectViews() {
		lvCategory = (ListView) findViewById(R.id.lvCategory);
		btnBack = (Button) findViewById(R.id.btnCateBack);
		tvTitle = (TextView) findViewById(R.id.tvCateTitle);
		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
	}

	/**
	 * The old thread is only flagged, not stopped. It still finishes its network call but skips
	 * posting, so only the newest thread fills the list.
	 */
	private void asynGetDataList() {
		if (getDataThread != null)
			getDataThread.setFinished(true);
		getDataThread = new GetDataThread();
		getDataThread.start();
	}

	private void onBackBtnPressed() {
		if (getDataThread != null)
			getDataThread.setFinished(true);
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	/**
	 * Stores the new intent and reruns the resume check, so a fetch starts again only if the list
	 * is still empty.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// A non-empty list skips refetching when returning to this screen. An empty one, including
		// after a fetch that yielded nothing, triggers a new fetch.
		if (cateList.isEmpty()) {
			asynGetDataList();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	class BtnOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.btnCateBack) {
				onBackBtnPressed();
			}
		}
	}

	class CateListOnItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes cateList directly, which is valid because the adapter wraps the
			// same list.
			CateInfo item = cateList.get(position);
			// The category id is put into the format string, and the result travels as the
			// "category" extra.
			String url = String.format(
					WebInterfaces.JOURNAL_ALL_CATEGORY_URL,
					item.getcId());
			Log.i(TAG, "start jour list activity:"
					+ WebInterfaces.JOURNAL_ALL_CATEGORY_URL);
			Intent intent = new Intent(JournalCategoryActivity.this,
					JourListActivity.class);
			intent.putExtra("category", url);
			intent.putExtra("name", item.getName());
			((HomeHostActivity) HomeHostActivity.context).switchActivity(
					"JourListActivity", intent);
		}

	}

	class GetDataThread extends Thread {
		/**
		 * Set from the main thread and read by the worker after the fetch returns.
		 */
		private boolean finished = false;

		public void run() {
			// Reset is posted first so the progress bar shows and the old rows clear while the
			// blocking fetch runs.
			handler.obtainMessage(CategoryHandler.DATA_RESET).sendToTarget();
			Log.i(TAG,
					"get jour cate info:"
							+ WebInterfaces.JOURNAL_CATEGORY_URL);
			List<CateInfo> tempList = JsonParser
					.getJourCateInfo(WebInterfaces.JOURNAL_CATEGORY_URL);
			if (!finished) {
				handler.obtainMessage(CategoryHandler.DATA_READY, tempList)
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

	class CategoryHandler extends Handler {
		public static final int DATA_READY = 0;
		public static final int DATA_RESET = 1;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DATA_READY:
				pbWait.setVisibility(View.GONE);
				// A null list is tolerated by add2CateList. cateList then stays empty and the next
				// resume fetches again.
				List<CateInfo> tempList = (List<CateInfo>) msg.obj;
				add2CateList(tempList);
				adapter.notifyDataSetChanged();
				Log.i("wsg", "期刊分类========="+cateList.size());
				break;
			case DATA_RESET:
				pbWait.setVisibility(View.VISIBLE);
				cateList.clear();
				adapter.notifyDataSetChanged();
				Log.i("wsg", "期刊分类："+"----------"+cateList.size());
			default:
				break;
			}

		}

		private void add2CateList(List<CateInfo> tempList) {
			if (tempList != null) {
				cateList.addAll(tempList);
				// Empties only the worker's list after copying. The items remain referenced from
				// cateList.
				tempList.clear();
			}
		}

	}
}
