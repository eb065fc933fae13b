/*
 * Lists book categories fetched from a URL passed in the intent, and opens a search-result screen
 * for the chosen one inside the home host. onResume starts a GetDataThread while the list is
 * empty. The thread parses off the UI thread and hands its results to CategoryHandler, which alone
 * changes cateList and refreshes the adapter. Starting a new fetch, or going back, flags the
 * previous thread finished so that its late result is dropped.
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

public class CategoryActivity extends Activity {
	private String TAG = CategoryActivity.class.getSimpleName();
	
	private ListView lvCategory;
	private Button btnBack;
	private TextView tvTitle;
	private ProgressBar pbWait;


	private String cateUrl;
	
	private List<CateInfo> cateList;
	private CategoryAdapter adapter;
	private CategoryHandler handler;
	private GetDataThread getDataThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		injectViews();
		tvTitle.setText("图书分类");
		handler = new CategoryHandler();
		BtnOnClickListener btnOnClickListener = new BtnOnClickListener();
		btnBack.setOnClickListener(btnOnClickListener);
		
		cateList = new ArrayList<CateInfo>();
		// The adapter holds this same list object, so the handler's clear and addAll appear after
		// notifyDataSetChanged without needing a new adapter.
		adapter = new CategoryAdapter(this,cateList);
		lvCategory.setAdapter(adapter);
		lvCategory.setOnItemClickListener(new CateListOnItemClickListener());

	}
	
	private void injectViews(){
		lvCategory = (ListView)findViewById(R.id.lvCategory);
		btnBack = (Button)findViewById(R.id.btnCateBack);
		tvTitle = (TextView)findViewById(R.id.tvCateTitle);	
		pbWait = (ProgressBar)findViewById(R.id.pbCateWait);

	}
	
	private void asynGetDataList(){
		// The older thread is only flagged, not stopped: it still finishes its parse but skips
		// sending DATA_READY.
		if(getDataThread != null)getDataThread.setFinished(true);
		getDataThread = new GetDataThread();
		getDataThread.start();
	}
	
	private void onBackBtnPressed(){
		if(getDataThread != null)getDataThread.setFinished(true);
		((HomeHostActivity)HomeHostActivity.context).back();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {

		setIntent(intent);
		// Calling onResume directly rereads cateUrl from the new intent, but a fetch follows only
		// if the list is still empty, so a loaded list is not refreshed.
		onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {

		cateUrl = this.getIntent().getStringExtra("cateUrl");
		// Runs on every resume but fetches only while the list is empty, for example the first
		// time or while an earlier fetch is still under way.
		if(cateList.isEmpty())asynGetDataList();
		super.onResume();
	
	}
	
	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	
	class BtnOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btnCateBack) {
				onBackBtnPressed();
			} 
		}
	}
	
	class GetDataThread extends Thread{
		private boolean finished=false;
		public void run(){

				// cateList is shared with the UI thread. It is changed only in the handler, on
				// the UI thread, where the adapter is told.

			// The UI empties the list and shows the progress bar.
			handler.obtainMessage(CategoryHandler.DATA_RESET).sendToTarget();
			
			List<CateInfo> tempList = null;
			tempList = JsonParser.getCateInfo(cateUrl);
			// A thread flagged finished during the parse returns here, so only the newest thread's
			// list reaches the handler.
			if(finished)return;
			handler.obtainMessage(CategoryHandler.DATA_READY, tempList).sendToTarget();
		}
		public boolean isFinished() {
			return finished;
		}
		public void setFinished(boolean finished) {
			this.finished = finished;
		}
		
	}
	
	class CateListOnItemClickListener implements AdapterView.OnItemClickListener{


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			CateInfo item = cateList.get(position);
						
			// The category id fills both the search URL and the sort URL formats; the other extras
			// tell the result screen that it has sorting and shows books.
			String url = String.format(WebInterfaces.BOOK_CATEGORY_URL, item.getcId());
			Intent intent = new Intent(CategoryActivity.this,SearchResultActivity.class);
			Bundle extras = new Bundle();
			extras.putString("searchPath", url);
			extras.putString("sortUrl", String.format(WebInterfaces.BOOK_CATEGORY_DATAIL_REQUEST_URL_SORT, item.getcId()));
			extras.putString("domain", WebInterfaces.BOOK_URL_HOST + WebInterfaces.DETAIL_PATH);
			extras.putString("hasSort", "YES");
			extras.putString("type", "book");
			extras.putString("title", item.getName());
			intent.putExtras(extras);
			((HomeHostActivity)HomeHostActivity.context).switchActivity("SearchResultActivity", intent);
		
		}		
	}
	
	/**
	 * Created in onCreate on the UI thread, so its messages are handled there. DATA_RESET empties
	 * the list and shows the spinner; DATA_READY fills the list and hides it.
	 */
	class CategoryHandler extends Handler{

		public static final int DATA_READY = 0;
		public static final int DATA_RESET = 1;

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case DATA_READY:
				synchronized(cateList){
					cateList.clear();
					cateList.addAll((List<CateInfo>)msg.obj);
				}
				pbWait.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				Log.i("wsg", "图书分类=========" + cateList.size());
				break;
			case DATA_RESET:
				synchronized(cateList){
					cateList.clear();
				}
				pbWait.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				Log.i("wsg", "图书分类：----------" + cateList.size());
			// DATA_RESET falls through to default, which only breaks.
			default:
				break;
			}
		}		
	}

}
