/*
 * Lists top-level video categories fetched as XML on a background thread, and opens a video search
 * screen for the chosen one inside the home host. The fetch starts from injectViews during
 * onCreate and reports through CategoryHandler. DATA_READY builds the adapter and click listener;
 * DATA_RESET hides the spinner and shows a toast. cateNameListFirst is set only by the handler, so
 * item clicks work only after a successful load.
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
import android.widget.Toast;

import com.elnoren.video.document.VideoCategoryNameInfo;
import com.elnoren.video.parser.XmlParserFactory;
import com.belvoro.capitallib.R;

import java.util.ArrayList;

public class CategoryVideoActivity extends Activity {
	private String TAG = CategoryVideoActivity.class.getSimpleName();

	private ListView lvCategory;
	private Button btnBack;
	private TextView tvTitle;
	private ProgressBar pbWait;

	private String cateUrl = "http://www.videoportal.example/ipad/getdata.aspx?action=cate&u=&type=1"; 
	private ArrayList<VideoCategoryNameInfo> cateNameListFirst;
	private CategoryVideoAdapter adapter;
	private CategoryHandler handler;
	private String catevideoURL="http://www.videoportal.example/ipad/getdata.aspx?action=cate&cate=%s";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		injectViews();
		tvTitle.setText("视频分类");
		handler = new CategoryHandler();
		BtnOnClickListener btnOnClickListener = new BtnOnClickListener();
		btnBack.setOnClickListener(btnOnClickListener);

	}

	private void injectViews() {
		lvCategory = (ListView) findViewById(R.id.lvCategory);
		btnBack = (Button) findViewById(R.id.btnCateBack);
		tvTitle = (TextView) findViewById(R.id.tvCateTitle);
		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
		// The request starts here, before onCreate creates the handler and before onResume
		// replaces cateUrl from the intent, so it uses the field's initial value.
		this.getCategoryName(cateUrl);//获得视频的一级分类名称
	}
	
	private void getCategoryName(String url){
		Thread categoryNameThread = new Thread(){
			public void run(){
				Message msgNameData = new Message();
				try {

					Log.d(TAG, "get-CategoryName");
					XmlParserFactory xmlParserTop = new XmlParserFactory();
					xmlParserTop.getRequestFile(url);
					// A response of 0 means the request and parse went through. -1, 1, 2 and any
					// other value each log a different message, and all of them end in DATA_RESET.
					int ires = xmlParserTop.getResponse();
					if(ires != 0){
						if(ires == -1){
							Log.d(TAG,"初始化失败！-get-CategoryName");
						}else if(ires == 1){
							Log.d(TAG,"下载失败！-get-CategoryName");
						}else if(ires == 2){
							Log.d(TAG,"数据长度为0-get-CategoryName");
						}else{
							Log.d(TAG,"解析失败！-get-CategoryName");
						}
						//获取数据分类名称失败
						msgNameData.what = CategoryVideoActivity.CategoryHandler.DATA_RESET;
						handler.sendMessage(msgNameData);		
					}else {
						// A success code with a null list is handled like a failure and also sends
						// DATA_RESET.
						ArrayList<VideoCategoryNameInfo> listCateName = xmlParserTop.getCategoryNameInfoListtPull();
						if(listCateName != null){
							int ilen = listCateName.size();
							msgNameData.what = CategoryVideoActivity.CategoryHandler.DATA_READY;
							msgNameData.obj = listCateName;
							Log.d(TAG, "get-CategoryName serListCate length is:"+ilen);
							handler.sendMessage(msgNameData);
						}else{
							msgNameData.what = CategoryVideoActivity.CategoryHandler.DATA_RESET;
							handler.sendMessage(msgNameData);
						}
					}
				} catch (Exception e) {
					// An exception sends no message, so the spinner stays visible and no toast
					// appears.
					e.printStackTrace();
				}
			}
		};
		categoryNameThread.start();
	}

	private void onBackBtnPressed() {
		((HomeHostActivity) HomeHostActivity.context).back();
	}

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
		// Replaces cateUrl on every resume; the load already started in onCreate never sees this
		// value, and no new load begins here.
		cateUrl = this.getIntent().getStringExtra("cateUrl");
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

	class CateListOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Reached only after DATA_READY, since that is where this listener is attached.
			VideoCategoryNameInfo item = cateNameListFirst.get(position);
			Intent intent = new Intent(CategoryVideoActivity.this,
					SearchVideoResultActivity.class);
			Bundle extras = new Bundle();
			extras.putString("title", item.getTitle());
			// The title and the category id are the only extras the video search screen receives.
			extras.putString("cateid", new String(item.getCateId()));
			intent.putExtras(extras);
			Log.i("wzw", new String(item.getCateId()));
			((HomeHostActivity) HomeHostActivity.context).switchActivity(
					"searchvideoResultActivity", intent);
		}
	}

	class CategoryHandler extends Handler {
		public static final int DATA_READY = 0;
		public static final int DATA_RESET = 1;
		public static final int DATA_RESTART = 2;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_READY:
				pbWait.setVisibility(View.GONE);
				cateNameListFirst = new ArrayList<VideoCategoryNameInfo>();
				// The list made on the line above is replaced at once by the message's list, which
				// becomes the adapter's data.
				cateNameListFirst = (ArrayList<VideoCategoryNameInfo>)msg.obj;
				
				adapter = new CategoryVideoAdapter(CategoryVideoActivity.this,cateNameListFirst);
				lvCategory.setAdapter(adapter);
				// Each DATA_READY sets a new adapter and listener rather than refreshing the old
				// ones.
				lvCategory.setOnItemClickListener(new CateListOnItemClickListener());

				adapter.notifyDataSetChanged();
				Log.i("wsg", "视频分类");
				break;
			case DATA_RESET:
				pbWait.setVisibility(View.GONE);				
				Toast.makeText(CategoryVideoActivity.this, "服务器连接失败，请重试！", Toast.LENGTH_LONG).show();
				break;
			case DATA_RESTART:
				// DATA_RESTART shows the spinner and then falls through to default.
				pbWait.setVisibility(View.VISIBLE);
			default:
				break;
			}
		}
	}

}
