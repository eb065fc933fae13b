/*
 * Shows news notices that the caller passes in as a serializable list under newsInfoList, reusing
 * the category screen layout. Nothing is fetched here, so the progress bar is hidden at once.
 * Tapping a notice opens its href in WebViewer through the home host activity. The back button and
 * the hardware back key both call the home host's back().
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.NewsInfo;

import java.util.ArrayList;

/**
 *  公告栏列表activity
 */
public class NoticeActivity extends Activity {
	
	private ListView listView;
	private NoticeAdapter adapter;
	/**
	 * Taken from the intent; the adapter and the click listener both index this same list, so list
	 * positions match entries.
	 */
	private ArrayList<NewsInfo> newsInfoList;
	
	private Button btnBack;
	private ProgressBar pbBar;
	private TextView tvNoticeTitle;
	private String newsUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		injectViews();
		tvNoticeTitle.setText("新闻公告");
		// Hidden because the data already came with the intent.
		pbBar.setVisibility(View.GONE);
		
		newsInfoList   =  (ArrayList<NewsInfo>) getIntent().getSerializableExtra("newsInfoList");
		
		BtnOnClickListener buttonListener = new BtnOnClickListener();
		btnBack.setOnClickListener(buttonListener);
		adapter = new NoticeAdapter(NoticeActivity.this, newsInfoList);
		Log.i("wsg", "newsInfoList.size()=="+newsInfoList.size());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new NoticeOnItemClickListener());

	}

	/**
	 * The IDs belong to the shared category layout, which is why they carry Cate names.
	 */
	private void injectViews() {
		listView = (ListView) findViewById(R.id.lvCategory);
		btnBack = (Button) findViewById(R.id.btnCateBack);
		pbBar = (ProgressBar) findViewById(R.id.pbCateWait);
		tvNoticeTitle = (TextView) findViewById(R.id.tvCateTitle);
	}
	
	private void onBackBtnPressed() {
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}
	
	class BtnOnClickListener implements View.OnClickListener{
		
		public void onClick(View v) {
			// Only the back button is handled; other views do nothing.
			switch (v.getId()) {
			case R.id.btnCateBack:
				onBackBtnPressed();
			}
		}
	}
	/**
	 * listView的item监听器，到相应的item详细信息界面
	 *
	 */
	class NoticeOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The clicked position indexes newsInfoList directly, since the adapter shows that
			// list in order.
			String newsHref = newsInfoList.get(position).getHref();
			String title = newsInfoList.get(position).getTitle();
			Intent intent = new Intent(NoticeActivity.this,WebViewer.class);
			intent.putExtra("url", newsHref);
			intent.putExtra("title", title);
			((HomeHostActivity)HomeHostActivity.context).switchActivity("WebViewer", intent);
		}
	}

}
