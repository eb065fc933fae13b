/*
 * Shows one journal's detail page: a list header filled from the launching intent's extras (name,
 * ISSN, period, cover) and a paged list of articles fetched from the server. onCreate wires the
 * views, builds the first page URL from magid and pages, and starts a worker thread. The thread
 * posts a hit count and then the article list to JourContentHandler, which runs on the main
 * thread. The handler appends the items and uses hitcounts to decide whether the footer's More
 * button appears. Each More click reuses pages, which the handler has already advanced after the
 * previous page, and the cover comes back through CoverService as a COVER_OK message.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JourContent;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;

public class JourContentActivity extends Activity implements View.OnTouchListener {
	// 刊内文章列表
	private ListView jclistview;
	// 封面
	private ImageView jourcover;
	// 期刊目录
	private TextView jctitle;
	// 刊名
	private TextView jcname;
	// 语种
	private TextView jclanguage;
	private TextView tvjclanguage;
	// 国际标准刊号
	private TextView jcissn;
	// 出版周期
	private TextView jccatalogs;
	private TextView tvjccatalogs;
	private Button jcbutton;
	private TextView jcqihao;
	// 下方数据等待条
	private ProgressBar pbWait;
	// 期刊列表项数据
	private JourContentAdapter adapter;

	/**
	 * Page number put into JOURNAL_CONTENT_URL; it starts at 1 and is incremented only after a
	 * page arrives while the list is still short of hitcounts, so the next More click asks for the
	 * following page.
	 */
	private int pages = 1;
	private JourContentHandler handler;
	private String magid;
	private String title;
	private ArrayList<JourContent> tempList;
	private String imageurl = "";
	/**
	 * Total article count reported by the server; it stays 0 if the hit count request fails, so
	 * the list size never equals it and More keeps appearing.
	 */
	public int hitcounts = 0;
	private View headerView;
	private View footerView;
	private RelativeLayout view1;
	private RelativeLayout rlWaitMore;
	private Button  btnMore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jour_content);
		this.injectViews();
		// The handler is created on the main thread here, so messages that worker threads post to
		// it are handled on the UI thread, where views may be changed.
		handler = new JourContentHandler();
		tempList = new ArrayList<JourContent>();
		adapter = new JourContentAdapter(this, tempList);
		jclistview.setAdapter(adapter);
		Intent intent = getIntent();
		magid = intent.getStringExtra("magid");
		title = intent.getStringExtra("title");
		jctitle.setText(title);
		String url = String
				.format(WebInterfaces.JOURNAL_CONTENT_URL, magid, pages);
		startGetCataLogData(url);
		jcbutton.setOnTouchListener(this);
		jcbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JourContentActivity.this,
						JourYearActivity.class);
				String yearUrl = String.format(WebInterfaces.JOUR_MAGID_URL,
						magid);
				intent.putExtra("jourYearUrl", yearUrl);
				intent.putExtra("title", title);
				((HomeHostActivity) HomeHostActivity.context).switchActivity(
						"JourYearActivity", intent);
			}
		});
		// Shows the footer's waiting bar and hides the button before fetching page pages; the
		// result is appended to tempList, not swapped in.
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = String.format(WebInterfaces.JOURNAL_CONTENT_URL,
						magid, pages);
				handler.obtainMessage(JourContentHandler.MOREDATARESET).sendToTarget();
				GetCatalogDataThread getCateThread = new GetCatalogDataThread(
						url, "jourconent");
				getCateThread.start();
			}
		});
		jclistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header and footer were added without data, so getItemAtPosition returns null
				// for them and the click is ignored; for article rows it also accounts for the
				// header offset.
				JourContent jc = (JourContent) parent
						.getItemAtPosition(position);
				if (jc == null) {
					return;
				}
				Intent intent = new Intent(JourContentActivity.this,
						WebViewer.class);
				String url = WebInterfaces.JOUR_CONTENT + jc.getUrl();
				intent.putExtra("url", url);
				intent.putExtra("title", jc.getTitle());
				((IHostActivity) JourContentActivity.this.getParent())
						.switchActivity("WebViewer", intent);
			}
		});
		initUI(getIntent());
	}

	/**
	 * Fills the header from the title, issn, period and imgLink extras, hides both the language
	 * label and its value, and starts the cover download for the imgLink URL.
	 */
	public void initUI(Intent intent) {
		String jcnamedata = intent.getStringExtra("title");
		jcname.setText(jcnamedata);
		jclanguage.setVisibility(View.GONE);
		tvjclanguage.setVisibility(View.GONE);
		String jcissndata = intent.getStringExtra("issn");
		jcissn.setText(jcissndata);

		tvjccatalogs.setText("出版周期：");
		String jccatalogsdata = intent.getStringExtra("period");
		jccatalogs.setText(jccatalogsdata);

		imageurl = intent.getStringExtra("imgLink");

		getdownloadcover(imageurl);

	}

	// 获取目录
	public void startCatalogData(String url) {
		GetCatalogDataThread getCateThread = new GetCatalogDataThread(url,
				"jourconent");
		getCateThread.start();
	}

	/**
	 * 数据拉取子线程类，用来从server端获得分类项和list项子线程数据
	 */
	class GetCatalogDataThread extends Thread {
		private String url = "";
		private String name = "";

		public GetCatalogDataThread(String url, String name) {
			this.url = url;
			this.name = name;
		}

		@Override
		public void run() {
			// The hit count is fetched before the list, and both messages go from this one thread
			// to one handler, so CATALOG_HIT_COUNT is handled first and hitcounts is current when
			// CATALOG_DATA_READY compares it. A count of 0 or less posts CATALOG_ERROR, but the
			// list is still fetched.
			int hitcount = JsonParser.getContenthit(this.url);
			if (hitcount > 0) {// 获得刊的点击量
				handler.obtainMessage(JourContentHandler.CATALOG_HIT_COUNT, hitcount)
						.sendToTarget();
			} else {
				handler.obtainMessage(JourContentHandler.CATALOG_ERROR).sendToTarget();
			}
			ArrayList<JourContent> jclist = JsonParser
					.getContentJourList(this.url);
			// An empty page also posts CATALOG_ERROR, which shows a toast and brings back the More
			// button if its waiting bar was showing.
			if (jclist.size() > 0) {// 获得刊期列表
				handler.obtainMessage(JourContentHandler.CATALOG_DATA_READY, jclist)
						.sendToTarget();
			} else {
				handler.obtainMessage(JourContentHandler.CATALOG_ERROR).sendToTarget();
			}
		}
	}

	class JourContentHandler extends Handler {
		public static final int CATEGORY_DATA_RESET = 1;
		public static final int CATALOG_DATA_READY = 2;
		public static final int CATALOG_DATA_REST = 3;
		public static final int CATALOG_HIT_COUNT = 4;
		public static final int JOUR_INFO = 5;
		public static final int CATALOG_ERROR = 11;
		public static final int MOREDATARESET = 12;
		public static final int COVER_OK = 13;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CATALOG_HIT_COUNT:
				hitcounts = (Integer) msg.obj;
				break;
			case CATALOG_DATA_READY:
				rlWaitMore.setVisibility(View.GONE);
				ArrayList<JourContent> jclist = (ArrayList<JourContent>) msg.obj;// 存放期刊目录信息的类
				tempList.addAll(jclist);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (tempList.size() != 0) {// 获取到数据
					pbWait.setVisibility(View.GONE);
					view1.setVisibility(View.VISIBLE);
					// The issue label always uses the year and issue number of the first item in
					// the list.
					JourContent jc = tempList.get(0);
					jcqihao.setText(jc.getYear() + "." + jc.getQihao()
							+ "   刊内文章");
					// Example: hitcounts 25 and a first page of 10 items gives size 10, so pages
					// becomes 2 and More is shown; once the appended size reaches exactly 25 the
					// footer is removed and no further page can be requested.
					if (tempList.size() != hitcounts) {// 列表数据小于最大数据
						pages++;
						btnMore.setVisibility(View.VISIBLE);
					} else {// 列表数据达到最大数据
						jclistview.removeFooterView(footerView);
					}
				}
				break;
			case CATALOG_DATA_REST:
				pbWait.setVisibility(View.VISIBLE);
				break;
			case CATALOG_ERROR:
				pbWait.setVisibility(View.GONE);
				// The button is restored only when a More request was in flight, so the user can
				// retry; pages was not advanced, so the retry asks for the same page.
				if (rlWaitMore.getVisibility() == View.VISIBLE) {
					rlWaitMore.setVisibility(View.GONE);
					btnMore.setVisibility(View.VISIBLE);
				}
				Toast.makeText(JourContentActivity.this, "数据获取信息有误，请重试！！",
						Toast.LENGTH_LONG).show();
				break;
			case COVER_OK:// 如果获取到了封面，并且获取成功了，就加载封面
				String url = (String) msg.obj;
				// COVER_OK carries the image URL, and the bitmap is read back from CoverService
				// for that URL; on null the placeholder background set in injectViews stays.
				Bitmap bitmap = ((CoverService) CoverService.context)
						.getCover(url);
				if (bitmap != null) {
					jourcover.setBackgroundDrawable(null);
					jourcover.setImageBitmap(bitmap);
				}
				break;
			case MOREDATARESET:
				rlWaitMore.setVisibility(View.VISIBLE);
				btnMore.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Header and footer are inflated and attached here, before onCreate calls setAdapter; the
	 * footer's More button and waiting bar start hidden until the first page is handled.
	 */
	public void injectViews() {
		jctitle = (TextView) findViewById(R.id.jcTitle);
		/***** 选择类List列表项 begin ****/
		jclistview = (ListView) findViewById(R.id.jclistview);
		pbWait = (ProgressBar) findViewById(R.id.pbCateWait);
		/***** list列表项 begin *******/
		headerView = LayoutInflater.from(this).inflate(R.layout.jour_content_head, null);
		jcname = (TextView) headerView.findViewById(R.id.jcnamedata);
		jclanguage = (TextView) headerView.findViewById(R.id.jclanguagedata);
		jcissn = (TextView) headerView.findViewById(R.id.jcissndata);
		jccatalogs = (TextView) headerView.findViewById(R.id.jccatalogsdata);
		jourcover = (ImageView) headerView.findViewById(R.id.jourcover);
		jcbutton = (Button) headerView.findViewById(R.id.jcbutton);
		jcqihao = (TextView) headerView.findViewById(R.id.jcqihao);
		tvjclanguage = (TextView) headerView.findViewById(R.id.jclanguage);
		tvjccatalogs = (TextView) headerView.findViewById(R.id.jccatalogs);
		jourcover.setBackgroundResource(R.drawable.jour_cover_content_bg);
		view1 = (RelativeLayout) headerView.findViewById(R.id.view1);
		jclistview.addHeaderView(headerView);
		footerView = LayoutInflater.from(this).inflate(R.layout.listview_footer_more, null);
		rlWaitMore = (RelativeLayout) footerView.findViewById(R.id.rlWaitMore);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		jclistview.addFooterView(footerView);
		btnMore.setVisibility(View.GONE);
		rlWaitMore.setVisibility(View.GONE);
	}

	public void getdownloadcover(String url) {
		// The message is built with COVER_OK and the URL and handed to CoverService.downloadCover;
		// its delivery is handled by the COVER_OK branch.
		Message msg = handler.obtainMessage(JourContentHandler.COVER_OK);
		msg.obj = url;
		((CoverService) CoverService.context).downloadCover(url, msg);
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

	private void onBackBtnPressed() {
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent; the header and list loaded in onCreate are not
		// refreshed from it.
		setIntent(intent);
	}

	/**
	 * Posts CATALOG_DATA_REST first so the progress bar shows, then starts the worker for url.
	 */
	protected void startGetCataLogData(String url) {
		// 在进度圈转，提示用户注意，当然可以添加动画效果
		handler.obtainMessage(JourContentHandler.CATALOG_DATA_REST)
				.sendToTarget();
		// 线程send信息
		startCatalogData(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		onBackBtnPressed();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press the matrix subtracts 50 from each red, green and blue channel of the
		// background, so a channel value of 200 becomes 150 and the button darkens; on release the
		// identity matrix restores the colours.
		if(event.getAction() == MotionEvent.ACTION_DOWN){//判断事件类型
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(new float[]{  
				1,0,0,0,-50,  
				0,1,0,0,-50,  
				0,0,1,0,-50,  
				0,0,0,1,0 
			}));  
            v.setBackgroundDrawable(v.getBackground());//添加的这句话表示将背景颜色加进去  
       } else if(event.getAction() == MotionEvent.ACTION_UP){  
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(new float[]{  
			    1,0,0,0,0,  
			    0,1,0,0,0,  
			    0,0,1,0,0,  
			    0,0,0,1,0  
           }));  
           v.setBackgroundDrawable(v.getBackground());//表示回复原来的背景颜色  
       }   
		// Returning false leaves the event unconsumed, so the click listener on jcbutton still
		// runs.
		return false;
	}
}
