/*
 * Shows a paged list of newspaper categories fetched from a web service and opens a detail screen
 * when an entry is tapped. onStart and onNewIntent reset the page to 1 and call initUi, which
 * posts a reset message and starts a worker thread that fetches one page through JsonParser. The
 * worker returns its page as a message to NPCategoryHandler on the main thread. The handler
 * appends the rows to the list shared with NPCategoryAdapter and shows or removes the "more"
 * footer by comparing the row count with the hit count. The footer button asks the handler for the
 * next page, and both back paths stop delivery from the current worker before returning through
 * the host activity.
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
import com.belvoro.capitallib.document.NPCategoryInfo;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class NPCategoryActivity extends Activity {
	private String TAG = NPCategoryActivity.class.getSimpleName();
	/**
	 * The most recent worker. Starting another one marks this one finished so that its page is
	 * dropped.
	 */
	private GetCategoryDataThread getCategoryDataThread;
	
	// List of the search results;
	private List<NPCategoryInfo> categoryList;
	/**
	 * Wraps categoryList itself, so every change to that list must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private NPCategoryAdapter categoryAdapter;
	private NPCategoryHandler handler;

	private ListView lvSearchRst;
	private Button btnBack;
	private TextView tvTitle;
	private ProgressBar pbWait;
	private TextView tvResultCount;
	
	private RelativeLayout rlWaitMore;
	private Button btnMore;
	private View footerView;
	
	/**
	 * Page number appended to the request URL. It starts at 1 and goes back to 1 in onStart and
	 * onNewIntent.
	 */
	private int categoryNowPage = 1;
	/**
	 * Total hit count from the last fetch. The worker writes it and the handler reads it to decide
	 * whether more pages remain.
	 */
	private int categoryHitCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.np_category);

		// initialize the widgets in the activity
		injectViews();
		
		handler = new NPCategoryHandler();

		BtnOnClickListener btnOnClickListener = new BtnOnClickListener();
		btnBack.setOnClickListener(btnOnClickListener);
		
		categoryList = new ArrayList<NPCategoryInfo>();
		categoryAdapter = new NPCategoryAdapter(this, categoryList);
		lvSearchRst.setAdapter(categoryAdapter);
		
		btnMore.setOnClickListener(btnOnClickListener);
				
		lvSearchRst.setOnItemClickListener(new CategoryOnItemClickListener());
	}

	private void injectViews(){
		lvSearchRst = (ListView) findViewById(R.id.lvSearchRst);
		btnBack = (Button) findViewById(R.id.btnCateBack);
		
		tvTitle = (TextView) findViewById(R.id.tvCateTitle);
		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
		tvResultCount = (TextView)findViewById(R.id.tvSearchRstCount);
		
		footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		
		lvSearchRst.addFooterView(footerView);
		
		// Both footer parts start hidden, and add2CategoryList reveals the button once a page has
		// arrived.
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
		
	}
	
	class CategoryOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions at or past the list size belong to the footer row, so taps on the footer
			// are ignored.
			if(position < categoryList.size()){
				NPCategoryInfo categoryItem = categoryList.get(position);
				Intent intent = new Intent(NPCategoryActivity.this.getParent(), NPDetailInfoActivity.class);
				intent.putExtra("title", categoryItem.getNpname());// 中文名称
				intent.putExtra("npId", categoryItem.getNpid());// np_id
				// The item's cover link is relative, so it is prefixed with the cover host before
				// being passed on.
				intent.putExtra("imgLink", "http://covers.example/" + categoryItem.getImgLink());// 封面
				intent.putExtra("issn", categoryItem.getIssn());// issn
				intent.putExtra("period", categoryItem.getPeriod());// 出版周期
              
				((HomeHostActivity)HomeHostActivity.context).switchActivity("NPDetailInfoActivity",intent);
			}			
		}
	}
	
	//_________________________________________________________________________
	// Using thread to accomplish simple task. 
	//_________________________________________________________________________
	class GetCategoryDataThread extends Thread {
		/**
		 * Set from the main thread to drop this worker's result. It is checked once, after the
		 * fetch, so a request already in progress still runs to completion.
		 */
		private boolean finished = false;
		private boolean more = false;
		
		public GetCategoryDataThread(boolean more){
			this.more = more;
		}
		@Override
		public void run() {
			List<NPCategoryInfo> tempList = new ArrayList<NPCategoryInfo>();
			String categoryUrl = WebInterfaces.NP_CATE_URL + "&page=" + categoryNowPage;
			// JsonParser fills tempList and returns the total hit count. The count is stored
			// before the message is sent, so the handler sees the new value.
			categoryHitCount = JsonParser.getNPCategoryList(categoryUrl, tempList);
			if(!finished){
				// A "more" page is only appended, while a first page also hides the spinner and
				// updates the count label.
				if(more){
					handler.obtainMessage(NPCategoryHandler.CATEGORY_MORE_DATA_OK, tempList).sendToTarget();	
				}
				else{
					handler.obtainMessage(NPCategoryHandler.CATEGORY_DATA_READY, tempList).sendToTarget();
				}
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}
	};

	/**
	 * Marks any earlier worker finished, so its page is not delivered unless it has already passed
	 * its check.
	 */
	private void asynGetCategoryList(boolean more) {
		if (getCategoryDataThread != null) {
			getCategoryDataThread.setFinished(true);
		}
		getCategoryDataThread = new GetCategoryDataThread(more);
		getCategoryDataThread.start();
	}
	//End of thread codes

	private void onBackBtnPressed(){
		if (getCategoryDataThread != null) {
			getCategoryDataThread.setFinished(true);
		}
		// Clears the rows and shows the spinner so the screen starts empty if it is shown again.
		handler.obtainMessage(NPCategoryHandler.CATEGORY_DATA_RESET).sendToTarget();
        ((HomeHostActivity)HomeHostActivity.context).back();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		categoryNowPage = 1;
		
		initUi(intent);
	}
	
	protected void startGetCategoryData(){
		// Queued before the worker starts, so the clear always runs before the first page's
		// message.
		handler.obtainMessage(NPCategoryHandler.CATEGORY_DATA_RESET).sendToTarget();
		asynGetCategoryList(false);
	}

	@Override
	protected void onStart() {
		categoryNowPage = 1;
		Intent intent = getIntent();
		initUi(intent);
		super.onStart();
	}

	protected void initUi(Intent intent) {
		startGetCategoryData();
		tvTitle.setText(R.string.news_paper_guice);
	}
	
	class BtnOnClickListener implements View.OnClickListener  {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnCateBack){
				onBackBtnPressed();
			}
			else if(v.getId() == R.id.btnMore){
				// Routed through the handler so the page counter changes only on the main thread.
				handler.obtainMessage(NPCategoryHandler.CATEGORY_DATA_MORE).sendToTarget();
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}
	class NPCategoryHandler extends Handler{
		public static final int CATEGORY_DATA_READY = 0;
		public static final int CATEGORY_DATA_RESET = 1;
		public static final int CATEGORY_MORE_DATA_OK = 2;
		public static final int CATEGORY_DATA_MORE = 3;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case CATEGORY_MORE_DATA_OK:
			{
				List<NPCategoryInfo> tempCategoryList = (List<NPCategoryInfo>) msg.obj;
				add2CategoryList(tempCategoryList);
				categoryAdapter.notifyDataSetChanged();
				break;
			}
			
			case CATEGORY_DATA_RESET:
				{
					pbWait.setVisibility(View.VISIBLE);
					categoryList.clear();
					categoryAdapter.notifyDataSetChanged();
					break;
				}
			case CATEGORY_DATA_READY:
			{
				pbWait.setVisibility(View.GONE);
				
				// Reads the hit count that the worker stored just before posting this message.
				tvResultCount.setText(getString(R.string.search_result_count, categoryHitCount));
				
				List<NPCategoryInfo> tempCategoryList = (List<NPCategoryInfo>) msg.obj;
				
				add2CategoryList(tempCategoryList);
				categoryAdapter.notifyDataSetChanged();
				break;
			}
			case CATEGORY_DATA_MORE:{
				// For example, with a hit count of 45 and 20 rows loaded, the page goes to 2 and a
				// fetch starts. With 45 rows loaded, a toast is shown and the footer is hidden.
				if(categoryList.size() < categoryHitCount){
					categoryNowPage++;
					asynGetCategoryList(true);
					rlWaitMore.setVisibility(View.VISIBLE);
					btnMore.setVisibility(View.GONE);
				}
				else{//没有更多数据
					Toast.makeText(NPCategoryActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
        			footerView.setVisibility(View.GONE);
        		}
			}
			default:
				break;
			}
		}

		private void add2CategoryList(List<NPCategoryInfo> tempList) {
			if(tempList != null){
				categoryList.addAll(tempList);
				// Empties the worker's list after copying its rows, so the displayed list holds
				// the only copy.
				tempList.clear();
			}
		
			btnMore.setVisibility(View.VISIBLE);
			rlWaitMore.setVisibility(View.GONE);
		
			// For example, with a hit count of 45, the footer is removed once 45 rows are shown
			// and re-added if a later reset leaves fewer rows.
			if (categoryHitCount <= categoryList.size()) {
				lvSearchRst.removeFooterView(footerView);
			} else if (lvSearchRst.getFooterViewsCount() == 0) {
				footerView.setVisibility(View.VISIBLE);
				lvSearchRst.addFooterView(footerView);
			}
		}
	}
}
