/*
 * Shows one newspaper's header, with its name, publication period, ISSN and cover, above a paged
 * list of its articles, plus links to a calendar screen and to a web viewer for each article.
 * onCreate reads the extras sent by the category screen, starts the cover download through
 * CoverService and fetches page 1 on a worker thread. The worker fills the buffer list through
 * JsonParser and posts the hit count to NPContentHandler. The handler copies the buffer into
 * tempList, which the adapter shows, and advances pages. The footer button clears the buffer and
 * fetches the current page number again, so pages moves forward only after a page arrives.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JourContent;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;

public class NPDetailInfoActivity extends Activity implements
		View.OnTouchListener {
	private String TAG = "NPDetailInfoActivity";
	/**
	 * Buffer the worker fills with one page. It is cleared before each fetch starts.
	 */
	private ArrayList<JourContent> list;
	/**
	 * Rows the adapter shows. It only grows, by one copied page at a time.
	 */
	private ArrayList<JourContent> tempList;
	/**
	 * Next page to request. It starts at 1 and is incremented by the handler after each non-empty
	 * page.
	 */
	private int pages = 1;
	private TextView jcnamedata;
	
	private TextView jclanguage;
	private TextView jclanguagedata;
	private TextView jccatalogs;
	private TextView jccatalogsdata;
	private TextView jcqihao;
	private TextView jcissndata;
	private ImageView jourcover;
	private Button jcbutton;
    private TextView jcTitle;
	
	private NPDetailInfoAdapter adapter;
	private ListView jclistview;
	private NPContentHandler handler;
	private RelativeLayout rlWaitMore;
	private Button btnMore;
	private RelativeLayout view1;
	private View footerView;
	private View headerView;
	private String title;
	private String npId;
	private String imgLink;
	private String period;
	private String issn;
	private ProgressBar pbCateWait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jour_content);

		injectViews();
		
		handler = new NPContentHandler();
		list = new ArrayList<JourContent>();
		tempList = new ArrayList<JourContent>();
		// The adapter gets tempList rather than the buffer, so the worker writing into the buffer
		// does not change what the ListView is showing.
		adapter = new NPDetailInfoAdapter(this, tempList);
		jclistview.setAdapter(adapter);
		jcbutton.setOnTouchListener(this);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");// 中文名称
		npId = intent.getStringExtra("npId");// np_id
		imgLink = intent.getStringExtra("imgLink");// 封面
		period = intent.getStringExtra("period");// 出版周期
		issn = intent.getStringExtra("issn");// issn

		Log.i(TAG, "npId = " + npId + ",title = " +title + ",imgLink = " + imgLink + ",period = " + period + ",issn = " + issn);
		jcTitle.setText(title);
		jcnamedata.setText(title);
		// An empty period or ISSN is shown as a placeholder text instead.
		if (!period.equals("")) {
			jclanguagedata.setText(period);
		} else {
			jclanguagedata.setText("暂无");
		}
		if (!issn.equals("")) {
			jcissndata.setText(issn);
		} else {
			jcissndata.setText("暂无");
		}
		if (imgLink != null) {
			getdownloadcover(imgLink);
		} 

		// NP_CONTENT_URL is a format string that takes the newspaper id and the page number.
		String url = String.format(WebInterfaces.NP_CONTENT_URL, npId, pages);
		startGetCataLogData(url);
		
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = String.format(WebInterfaces.NP_CONTENT_URL, npId, pages);
				// Queued before the thread starts, so the spinner shows. The page buffer is
				// cleared before the worker fills it.
				handler.obtainMessage(NPContentHandler.MOREDATARESET).sendToTarget();
				list.clear();
				GetCatalogDataThread catalogDataThread = new GetCatalogDataThread(url);
				catalogDataThread.start();
			}

		});
       
		jcbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The calendar screen is opened only when the newspaper id came in with the
				// intent.
				if(npId != null){
					Intent intent = new Intent(NPDetailInfoActivity.this,
							NPCalendarActivity.class);
				    intent.putExtra("npId", npId);
				    intent.putExtra("title", title);
					((HomeHostActivity)HomeHostActivity.context).switchActivity("NPCalendarActivity",intent);
				}
			}
		});
		jclistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// With a header and footer present, positions on those rows return null and are
				// ignored.
				JourContent jourContent = (JourContent) arg0.getItemAtPosition(arg2);
				if (jourContent == null) {
					return;
				}
		        Intent intent = new Intent(NPDetailInfoActivity.this, WebViewer.class);
		       
		        intent.putExtra("url", WebInterfaces.NEWSPAPERURL_HOST+WebInterfaces.DETAIL_PATH+jourContent.getUrl());
		        intent.putExtra("title", jourContent.getTitle());

				((IHostActivity)NPDetailInfoActivity.this.getParent()).switchActivity("WebViewer",intent);
			}
		});
	}
	
	private void injectViews(){
		jcTitle = (TextView) findViewById(R.id.jcTitle);
		jclistview = (ListView) findViewById(R.id.jclistview);
		pbCateWait = (ProgressBar) findViewById(R.id.pbCateWait);
		
		headerView = LayoutInflater.from(this).inflate(R.layout.jour_content_head, null);
		jcnamedata = (TextView) headerView.findViewById(R.id.jcnamedata);	
		jclanguage = (TextView) headerView.findViewById(R.id.jclanguage);
		jclanguagedata = (TextView) headerView.findViewById(R.id.jclanguagedata);
		jccatalogs = (TextView) headerView.findViewById(R.id.jccatalogs);
		jccatalogsdata = (TextView) headerView.findViewById(R.id.jccatalogsdata);
		jcqihao = (TextView) headerView.findViewById(R.id.jcqihao);
		jcissndata = (TextView) headerView.findViewById(R.id.jcissndata);
		jourcover = (ImageView) headerView.findViewById(R.id.jourcover);
		jcbutton = (Button) headerView.findViewById(R.id.jcbutton);				
		view1 = (RelativeLayout) headerView.findViewById(R.id.view1);
		
		jclanguage.setText("出版周期:");
		// The header row sits above the articles and holds every info field and the calendar
		// button.
		jclistview.addHeaderView(headerView);
		// The catalog fields are not used for newspapers, so they are hidden.
		jccatalogs.setVisibility(View.GONE);
		jccatalogsdata.setVisibility(View.GONE);
		
		footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		
		jclistview.addFooterView(footerView);
		
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
	}
	
	//_________________________________________________________________________
	// Using thread to accomplish simple task. 
	//_________________________________________________________________________
	class GetCatalogDataThread extends Thread {
		private String url = "";
		public GetCatalogDataThread(String url){
			this.url = url;
		}
		@Override
		public void run() {
			// JsonParser appends this page's rows to the shared buffer and returns the total
			// number of articles.
			int hitcount = JsonParser.getContentNewspaperList(url, list);
			// An empty page is reported as an error, whatever the reason for it.
			if(list.size() > 0){
				handler.obtainMessage(NPContentHandler.CATALOG_DATA_READY, hitcount).sendToTarget();
			}
			else{
				handler.obtainMessage(NPContentHandler.CATALOG_ERROR).sendToTarget();
			}
		}
	}

	private void startGetCataLogData(String url) {		
		handler.obtainMessage(NPContentHandler.CATALOG_DATA_REST).sendToTarget();
		list.clear();
		GetCatalogDataThread catalogDataThread = new GetCatalogDataThread(url);
		catalogDataThread.start();
	}
	//End of thread codes

	public void getdownloadcover(String url){
		// The message carries the URL so that the COVER_OK case can fetch the bitmap from
		// CoverService by that key.
		Message msg=handler.obtainMessage(NPContentHandler.COVER_OK);
		msg.obj=url;
        ((CoverService)CoverService.context).downloadCover(url,msg);
	}
	
	class NPContentHandler extends Handler{
		public static final int CATALOG_DATA_READY = 1;
		public static final int CATALOG_DATA_REST = 2;
		public static final int CATALOG_ERROR = 3;
		public static final int MOREDATARESET = 4;
		public static final int COVER_OK = 5;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case CATALOG_DATA_READY:{
				pbCateWait.setVisibility(View.GONE);
				rlWaitMore.setVisibility(View.GONE);
				
				view1.setVisibility(View.VISIBLE);
				
				int hitcount = (Integer)msg.obj;
				// Copies the page buffer into the displayed list. The buffer is cleared when the
				// next fetch starts.
				tempList.addAll(list);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				if(tempList.size()!=0){
					JourContent jc =tempList.get(0);
		          //for...qihao...  
				jcqihao.setText(" " + jc.getYear() + "   报内文章 ");
				// The page number advances only here, so a failed "more" request retries the same
				// page.
				pages++;
				btnMore.setVisibility(View.VISIBLE);
				}
				if(tempList.size() == hitcount){
					rlWaitMore.setVisibility(View.GONE);
					btnMore.setVisibility(View.GONE);
				}
				break;
			}
			case CATALOG_ERROR:{
				pbCateWait.setVisibility(View.GONE);
				rlWaitMore.setVisibility(View.GONE);
				// The button is restored only if MOREDATARESET made it INVISIBLE. An error on the
				// first load leaves it GONE.
				if (btnMore.getVisibility() == View.INVISIBLE) {
					btnMore.setVisibility(View.VISIBLE);
				}
				break;
			}
			case CATALOG_DATA_REST:{
				pbCateWait.setVisibility(View.VISIBLE);
				break;
			}
			case MOREDATARESET:{
				rlWaitMore.setVisibility(View.VISIBLE);
				btnMore.setVisibility(View.INVISIBLE);
				break;
			}case COVER_OK:{
		        String url = (String) msg.obj;
		        Bitmap bitmap = ((CoverService)CoverService.context).getCover(url);
		        // The default background is removed only when a bitmap exists. A null bitmap
		        // clears the image.
		        if(bitmap != null){
		          jourcover.setBackgroundDrawable(null);
		        }
		        jourcover.setImageBitmap(bitmap);
		        break;
			}
			default:
				break;
		    }
		}
	}
	
	private void onBackBtnPressed(){
		((HomeHostActivity)HomeHostActivity.context).back();
	}
		
	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent. The extras are read in onCreate, so a new intent does not
		// refresh the screen.
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}
	
	/**
	 * Darkens the button background on press by subtracting 50 from its red, green and blue
	 * channels, then restores the identity matrix on release. It returns false so the click
	 * listener still fires.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			v.getBackground().setColorFilter(
					new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, -50,
							0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 }));
			v.setBackgroundDrawable(v.getBackground());
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.getBackground().setColorFilter(
					new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, 0, 0,
							1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 }));
			v.setBackgroundDrawable(v.getBackground());
		}
		return false;
	}
}
