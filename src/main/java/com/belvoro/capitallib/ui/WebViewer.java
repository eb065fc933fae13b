/*
 * Hosts a WebView that loads a start URL from the launching Intent and intercepts each navigation
 * the WebView client is asked about. Special action URLs are routed to native screens: the epub,
 * txt and pdf online readers, a shelf download or book-open flow through a path-request activity,
 * a picture-book reader built from a fetched journal record, and a document-delivery request. All
 * other URLs are loaded back into the same WebView. Book delivery first slides in a panel where
 * the user enters a page range; the request then runs on a worker thread and reports back through
 * a Handler. onCreate must call injectViews before any listener or WebView setup, because every
 * view field is filled there.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.core.util.AlertDialogUtil;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderEx;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JournalDetailInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.NetUtil;
import com.belvoro.capitallib.util.StatWrapper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import roboguice.activity.RoboActivity;

/**
 * The protocol prefix fields are protected and not final, so a subclass can reassign them before
 * navigation starts to change what gets intercepted.
 */
public class WebViewer extends RoboActivity {

	private final String TAG = WebViewer.class.getSimpleName();

	protected static final int RESULT_CODE_BOOKSHELF = 2;
	protected static final int RESULT_CODE_READER = 3;
	
	/**
	 * Message.what codes that the transmitDocument worker thread posts and that handler switches
	 * on.
	 */
	protected static final int TRANSMIT_OK = 0;
	protected static final int TRANSMIT_ERROR = 1;
	
	//打开PathRequestActivity时使用的请求码
	protected static final int ACTIVITY_PATH_REQUEST = 1026561;
	
	/**
	 * Protocol prefixes that onOverridUrlLoading compares with startsWith. Because "action=read"
	 * is also the start of "action=read_abstract…", the abstract checks must run before the plain
	 * read check.
	 */
	protected String PROTOCOL_LOCAL_BOOK_URL = "http://m.library-portal.example/mobilelibraryactions?action=local_book_shelf";
	protected String PROTOCOL_LOG_OUT_URL = "logout.jspx";
	protected String PROTOCOL_BROWSE_HISTORY_URL = "http://m.library-portal.example/mobilelibraryactions?action=browse_history";
	protected String PROTOCOL_SEARCH_HISTORY_URL = "http://m.library-portal.example/mobilelibraryactions?action=search_history";
	protected String PROTOCOL_READ_URL = "http://m.library-portal.example/mobilelibraryactions?action=read";
	protected String PROTOCOL_READ_ABSTRACT_URL = "http://m.library-portal.example/mobilelibraryactions?action=read_abstract&param";
	//epub文档的摘要阅读
	protected String PROTOCOL_READ_ABSTRACT_EPUB_URL = "http://m.library-portal.example/mobilelibraryactions?action=read_abstract&url="; 
	protected String PROTOCOL_DOWNLOAD_URL = "http://m.library-portal.example/mobilelibraryactions?action=download";
	protected String PROTOCOL_DOCUMENT_TRANSMIT_URL = "http://m.library-portal.example/mobilelibraryactions?action=document_transmit";
	/**
	 * Unlike the other markers, this one is matched with contains, so it may appear anywhere in a
	 * URL.
	 */
	protected String PROTOCOL_PIC_READ_FLAG = "shownv=false";
	protected String PROTOCOL_BOOK_RECOMMEND_URL = "/api/bookrecom/addBookRecomInfo.jspx?bookRecommend.dxid=";
	/**
	 * The query of an intercepted transmit URL is appended after the "?" of one of these two
	 * endpoints.
	 */
	protected String BOOK_DOCUMENT_TRANSMIT_REQUEST_URL = "http://www.docdelivery.example/booksubmit.do?";
	protected String QK_NP_DOCUMENT_TRANSMIT_REQUEST_URL = "http://www.docdelivery.example/magsubmit.do?";

	//卡片热门书
	protected String PROTOCAL_CARD_HOTBOOK_URL = "http://book1.m.library-portal.example/views/specific/iphone/bookDetail.jsp";
	
	//flash视频播放地址
	protected String PROTOCAL_FLASH_URL = "http://video.media-host.example/";
	/**
	 * All view fields are looked up in injectViews; the ones inside the delivery panel are looked
	 * up through transView.
	 */
	protected WebView wvContent;
	protected Button btnBackward;
	protected Button btnForward;
	protected Button btnRefresh;
	protected Button btnSubmit;
	protected Button btnCancel;
	protected Button btnSwitch;
	private FrameLayout blankView;
	protected ProgressBar pbWait;
	private TextView wvErrorMsg;
	protected TextView tvTitle;
	protected EditText etStartPageNum;
	protected EditText etEndPageNum;
	protected TextView tvPageNumNotice;
	protected  ProgressDialog progressDlg;
	/**
	 * Total page count of the book being delivered, read from the "pages" query parameter and
	 * parsed when the form is submitted.
	 */
	protected String pageNum;

	/**
	 * 标识是否可放大
	 */
	protected boolean scaleable = false;
	
    /**
     * The inflated root layout, kept from onCreate.
     */
    private View contentView;

	/**
	 * 文献传递的滑动区域
	 */
	protected View transView;
	
	/**
	 * 文献传递请求的URL
	 */
	protected String transmitUrl;

	/**
	 * 文献传递中的选项开关是否打开 
	 */
	protected boolean switchOn = false;
	
	/**
	 * 开始URL
	 */
	protected String url;
	
	/**
	 * 文献传递中URL链接请求的参数
	 */
	protected List<NameValuePair> params;

	protected Animation slideInBottomAnim;
	protected Animation slideOutBottomAnim;
	
	/**
	 * Format for the page range added to transmitUrl: start "3", end "10" with the switch on gives
	 * "&stpage=3&etpage=10&fbf.mulutag=1"; with the switch off the last value is 0.
	 */
	protected String pagesParam = "&stpage=%s&etpage=%s&fbf.mulutag=%d";
	
	/**
	 * Used by openBook to reject a download whose ssid is already on the shelf.
	 */
	@Inject
    protected IShelfDao shelfDao;
	
	/**
	 * Forwarded as the "uniqueId" extra to PathRequestActivity.
	 */
	@Inject
	@Named("uniqueId")
	private String uniqueId;
	
	
	public WebViewer() {
	}


	/**
	 * 为了便于定制，允许改换topToolBar的背景
	 */
	public interface IWebViewer{
		public int getTopToolBarBackgroudRes();
	}
	
	/**
	 * The order matters: views are bound first, the delivery panel starts hidden, the WebView
	 * clients are installed before getUrl triggers the first load, and the progress dialog uses
	 * the parent activity when this screen is embedded in a host.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(this).inflate(R.layout.detail_webviewer, null);
		this.setContentView(contentView);
		injectViews();
		
		slideInBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		slideOutBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		transView.setVisibility(View.GONE);
		BtnOnClickListener listener = new BtnOnClickListener();
		btnBackward.setOnClickListener(listener);
		btnForward.setOnClickListener(listener);
		btnRefresh.setOnClickListener(listener);
		btnSubmit.setOnClickListener(listener);
		btnCancel.setOnClickListener(listener);
		btnSwitch.setOnClickListener(listener);
		settingWebView(wvContent); //进行一些设置工作
		getUrl();
		getTitleStr();
		if(getParent() != null) {
			progressDlg = new ProgressDialog(getParent());
		} else {
			progressDlg = new ProgressDialog(this);
		}
		progressDlg.setCancelable(false);
	}

	/**
	 * Goes through loadurl, so the hot-book host rewrite also applies to the start page.
	 */
	protected void getUrl(){
		url = getIntent().getStringExtra("url");
		loadurl(wvContent, url);
	}

	
	/**
	 * A missing "title" extra shows an empty title rather than leaving the layout text in place.
	 */
	protected void getTitleStr(){
		String title = getIntent().getStringExtra("title");
		if(title != null)
			tvTitle.setText(title);
		else
			tvTitle.setText("");
	}
	
	/**
	 * Installs MyWebViewClient, which routes every navigation through onOverridUrlLoading, and
	 * MyWebChromeClient, which turns JavaScript alerts and confirms into native dialogs.
	 */
	protected void settingWebView(WebView webview){
		scaleable = getIntent().getBooleanExtra("scaleable", false);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); //设置可以使用js
		webSettings.setDomStorageEnabled(true); //Sets whether the DOM storage API is enabled.The default value is false.
		webSettings.setPluginState(WebSettings.PluginState.ON); //设置网页插件状态
		//设置放大缩小
		if(scaleable){
			webSettings.setSupportZoom(true); 
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}
		webSettings.setAllowFileAccess(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setBackgroundColor(Color.WHITE);
		webview.setHorizontalScrollBarEnabled(true);
		webview.setVerticalScrollBarEnabled(true);
		webview.requestFocus(View.FOCUS_DOWN);
		//设置url拦截和网页对话框处理
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
	}

	/**
	 * The branches are tested in order and the first match wins. Only the final else loads the URL
	 * into the WebView, so an intercepted action never replaces the current page.
	 */
	protected void onOverridUrlLoading(WebView view, String url){
		Log.i("zj","onOverridUrlLoading url = "+url);
		if (url.startsWith(PROTOCOL_READ_ABSTRACT_EPUB_URL)) { //epub文档
			// The embedded reader address sits percent-encoded in the query, so the whole URL is
			// decoded before indexOf can find its literal start. If that address is not found, the
			// epub reader is started with an empty url.
			url = URLDecoder.decode(url); 
			Intent intent = new Intent(WebViewer.this,ReadOnlineEpub.class);
			int index = url.indexOf("http://"+WebInterfaces.BOOK_DOMAIN+"/views/specific/mobilejson/");
			String epubUrl = "";
			if(index >=0){
				epubUrl = url.substring(index, url.length());
			}
			intent.putExtra("url", epubUrl);
			String title = getIntent().getStringExtra("title");
			intent.putExtra("title", title); //传递进入当前的标题
			startActivity(intent);
		} else if(url.startsWith(PROTOCOL_READ_ABSTRACT_URL)){
			try {
				// If decoding fails, the URL stays in its encoded form and the search below
				// usually finds nothing.
				url = URLDecoder.decode(url,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// When found, the tail starting at "booktxt.jsp?bookname=" is re-rooted on
			// WebInterfaces.IPhoneBookread; otherwise the decoded URL is passed on unchanged.
			int index = url.indexOf("booktxt.jsp?bookname=");
			String txtReadUrl = url;
			if(index >=0){
				txtReadUrl = WebInterfaces.IPhoneBookread+url.substring(index, url.length());
			}
			//txt文档
			Intent intent = new Intent(WebViewer.this,ReadOnlineTxt.class);
			intent.putExtra("url", txtReadUrl);
			String title = getIntent().getStringExtra("title");
			intent.putExtra("title", title); //当前标题传递参数
			startActivity(intent);
		} else if (url.startsWith(PROTOCOL_READ_URL)) { // 在线阅读
			int start = url.indexOf("book://");
			if (start > -1) {
				String readUrl = url.substring(start);
				openBook(readUrl);
				StatWrapper.onReadBookOnLine(WebViewer.this);
			} else {
				 start = url.indexOf("readurl=")+8;
				String readUrl = url.substring(start);
				Log.i("WebViewer", "readeUrl = "+readUrl);
				Intent intent = new Intent(WebViewer.this,ReadOnlinePdf.class);
				intent.putExtra("url", readUrl);
				intent.putExtra("title", tvTitle.getText().toString()); //当前标题传递参数
				startActivity(intent);
				StatWrapper.onReadJournalOnLine(WebViewer.this);
			}
		} else if (url.startsWith(PROTOCOL_DOWNLOAD_URL)) { //下载书到书架
			int start = url.indexOf("book://");
			if (start > -1) {
				String downUrl = url.substring(start);
				Log.i(TAG, "download url = " + downUrl);
				//下载到书架
				openBook(getDownloadUrl(downUrl));
				StatWrapper.onDownloadBook(this);
			}
		} else if (url.startsWith(PROTOCOL_DOCUMENT_TRANSMIT_URL)) {
			// Drops everything up to and including the first '&':
			// "...?action=document_transmit&fbf=1&pages=200" gives "fbf=1&pages=200". Books,
			// marked by "fbf", get the page-range panel, while journals and newspapers are
			// submitted at once.
			String transmitParam = url.substring(url.indexOf('&')+1);
			if(url.contains("fbf")){ //如果是书
				showTransmitDlg(BOOK_DOCUMENT_TRANSMIT_REQUEST_URL+transmitParam);
			} else { //如果是期刊或报纸
				transmitDocument(QK_NP_DOCUMENT_TRANSMIT_REQUEST_URL+transmitParam);
			}
		} else if (url.contains(PROTOCOL_PIC_READ_FLAG)) { //如果是图片书
			// The query is parsed on the UI thread into the shared params field. openPicBook then
			// runs on a worker thread, because it loads the journal record from a request URL.
			params = parseUrl(url);
			new Thread() {
				public void run() {
					super.run();
					String dxid = getParam(params, "dxid");
					openPicBook(dxid);
					StatWrapper.onReadJournalOnLine(WebViewer.this);
				};
			}.start();
		} else if (url.equals(WebInterfaces.HOMEPAGE_URL)) { //跳转到首页
			// Navigation to the home page is swallowed and only logged.
			Log.e(TAG, "跳转页为首页，已屏蔽跳转" + WebInterfaces.HOMEPAGE_URL);
		} else {
			loadurl(view, url);
		}
	}
	
	/**
	 * Stores the base request URL for onSubmitBtnClick and redraws the switch to match switchOn,
	 * which keeps its value from earlier panels. It also takes the "pages" value for both the
	 * notice and the later range check.
	 */
	private void showTransmitDlg(String url){
		transmitUrl = url;
		if(!switchOn)
			btnSwitch.setBackgroundResource(R.drawable.switch_off);
		else
			btnSwitch.setBackgroundResource(R.drawable.switch_on);
		params = parseUrl(url);
		pageNum = getPageNum();
		tvPageNumNotice.setText(getString(R.string.transmit_pagenum_notice, pageNum));
		transmitDlgIn();
	}
	
	/**
	 * The panel is made visible as the animation starts, so the slide is seen. The listener is
	 * replaced on each call.
	 */
	private void transmitDlgIn(){
		slideInBottomAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				transView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				transView.setVisibility(View.VISIBLE);
			}
		});
		transView.startAnimation(slideInBottomAnim);
	}
	
	/**
	 * Works only while the panel is visible, so calling it again once the panel is gone does
	 * nothing. The panel is set to GONE only after the slide-out ends.
	 */
	private void transmitDlgOut(){
		if(transView.getVisibility() == View.VISIBLE){
			slideOutBottomAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					transView.setVisibility(View.GONE);
				}
			});
			transView.startAnimation(slideOutBottomAnim);
		}
	}
	
	private boolean openBook(String url) {
		Log.i(TAG, "openBook url = " + url);
		int ssid = 0;
		int usestyle = -1;
		List<NameValuePair> msg;
		try {
			msg = URLEncodedUtils.parse(new URI(url), "gbk");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		Log.i(TAG, "msg: " + msg);
		for (NameValuePair p : msg) {
			if (p.getName().equals("ssid")) {
				ssid = StringUtil.parseInt(p.getValue());
			} else if (p.getName().equals("usestyle")) {
				usestyle = StringUtil.parseInt(p.getValue());
			}
		}
		if (ssid == 0) {
			return false;
		}

		if(usestyle == 2){
			if(shelfDao.isExist(ssid)){ // 书架中已存在
				AlertDialogUtil.alert(getParent() == null ? this : getParent(), "这本书已经存在!");
				return false;
			}
		}
		
	    try {
			Intent intent = new Intent();
			// NO_HISTORY keeps the path-request screen off the back stack once it leaves.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setClass(this, PathRequestActivity.class);
			intent.putExtra("bookProtocal", url);
			intent.putExtra("readerAction",ConstantModule.ReaderExAction);
			// The reader launch Intent travels nested inside this Intent, for PathRequestActivity
			// to use after it resolves the book.
			intent.putExtra("readerIntent",new Intent(this,ReaderEx.class));

			String userName = "sample_user";
			intent.putExtra("userName", userName);
			
			intent.putExtra("uniqueId", uniqueId);
			
			((Activity)MainActivity.context).startActivityForResult(intent, ACTIVITY_PATH_REQUEST);
	    } catch (ActivityNotFoundException e){
	    	android.widget.Toast.makeText(this, "请安装超星阅读器！", android.widget.Toast.LENGTH_SHORT).show();
	    }
	    return true;
	}
	
	/**
	 * Runs on the worker thread started in onOverridUrlLoading. The page count covers the first to
	 * the last listed page: pageNums [5, …, 20] gives 16 pages, and reading starts at page 5.
	 */
	private void openPicBook(String dxid) {
		String url = String.format(WebInterfaces.JOURNAL_INFO_REQUEST_URL, dxid);
		JournalDetailInfo jourInfo = JsonParser.getJourDetailInfo(url);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setClass(this, ReaderEx.class);
		ArrayList<Integer> pageNums = jourInfo.getPageNums();
		Bundle bundle = new Bundle();
		bundle.putString("title", jourInfo.getKname());
		bundle.putSerializable("pageNums", pageNums);
		bundle.putInt("fromType", 3);
		
		PathResponse resData = new PathResponse();
		resData.setSSId(jourInfo.getSsnum());
		int pages = pageNums.get(pageNums.size()-1)-pageNums.get(0)+1;
		resData.setPages(pages);
		
		// Keys 1 through 9 of pageInfo are set to 0 first, then key 6 is overwritten with the page
		// count.
		for(int i=1;i<=9;i++){
			resData.pageInfo.put(i, 0);
		}
		resData.pageInfo.put(6, pages);
		
		bundle.putSerializable("resdata", resData);
		bundle.putInt("startPage", pageNums.get(0));
		intent.putExtras(bundle);
		((Activity)MainActivity.context).startActivity(intent);
	}

	private String getDownloadUrl(String downUrl) {
		int index = downUrl.lastIndexOf("coverurl=");
		if (index >= 0) {
			int length = downUrl.length();
			String beforIndex = downUrl.substring(0, index + 9);
			String afterIndex = downUrl.substring(index + 9, length);

			StringBuffer sBuffer = new StringBuffer(beforIndex);
			String encoded = null;
			try {
				encoded = URLEncoder.encode(afterIndex, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sBuffer.append(encoded);

			downUrl = sBuffer.toString();
		}
		return downUrl;
	}
	
	/**
	 * Hot-book card URLs have their host swapped for WebInterfaces.BOOK_DOMAIN before loading;
	 * String.replace changes every occurrence of that host text.
	 */
	public void loadurl(WebView view, String url) {
		if(url.startsWith(PROTOCAL_CARD_HOTBOOK_URL)){ //卡片热门书，主机替换为BOOK_DOMAIN
			String urlTmp = url.replace("book1.m.library-portal.example", WebInterfaces.BOOK_DOMAIN);
			Log.i(TAG, "after replace, url = "+urlTmp);
			view.loadUrl(urlTmp);
		} else {
			view.loadUrl(url);
			Log.i(TAG, "url="+url);
		}
	}
	
	/**
	 * The non-cancelable progress dialog blocks the screen while a worker thread fetches the
	 * response. A success marker in the text gives TRANSMIT_OK, an already-requested marker gives
	 * TRANSMIT_ERROR with its own message, and anything else, including a null response, gives a
	 * generic failure.
	 */
	public void transmitDocument(final String url) {
		progressDlg.setMessage("正在进行文献传递…");
		progressDlg.show();
		new Thread() {
			public void run() {
				String result = NetUtil.getString(url);
				if (result != null && result.contains("成功")) {
					handler.obtainMessage(TRANSMIT_OK, "咨询提交成功！我们会在2小时内把处理结果发送到您的邮箱内。").sendToTarget();
				} else if (result != null && result.contains("咨询过一次")) {
					handler.obtainMessage(TRANSMIT_ERROR, "此记录您已咨询过一次！").sendToTarget();
				} else {
					handler.obtainMessage(TRANSMIT_ERROR, "咨询提交失败！").sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Created as a field initializer on the UI thread, so its messages are handled on the main
	 * thread, where the dialog and panel may be touched. Both codes do the same three steps. For
	 * journal requests the panel is not visible, so transmitDlgOut does nothing.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text = (String) msg.obj;
			switch (msg.what) {
				case TRANSMIT_OK:
					progressDlg.dismiss();
					Toast.makeText(WebViewer.this, text, Toast.LENGTH_SHORT).show();
					transmitDlgOut();
					break;
				case TRANSMIT_ERROR:
					progressDlg.dismiss();
					Toast.makeText(WebViewer.this, text, Toast.LENGTH_SHORT).show();
					transmitDlgOut();
					break;
			}
		}
	};
	
	/**
	 * The toolbar background comes from the application's IWebViewer, so the application class
	 * must provide one before this activity is created.
	 */
	private void injectViews() {
		btnBackward = (Button) this.findViewById(R.id.btnWebBack);
		btnForward = (Button) this.findViewById(R.id.btnWebForward);
		btnRefresh = (Button) this.findViewById(R.id.btnWebRefresh);
		pbWait = (ProgressBar) this.findViewById(R.id.pbWebViewerWait);
		wvContent = (WebView) this.findViewById(R.id.wvContent);
		tvTitle = (TextView) this.findViewById(R.id.tvWebRecommend);
		wvErrorMsg = (TextView) this.findViewById(R.id.wvErrorMsg);
		transView = this.findViewById(R.id.transmitInfo);
		etStartPageNum = (EditText) transView.findViewById(R.id.etStartPage);
		etEndPageNum = (EditText) transView.findViewById(R.id.etEndPage);
		btnSubmit = (Button) transView.findViewById(R.id.btnSubmit);
		btnCancel = (Button) transView.findViewById(R.id.btnCancel);
		btnSwitch = (Button) transView.findViewById(R.id.btnSwitch);
		tvPageNumNotice = (TextView)transView.findViewById(R.id.tvPageNumNotice);
		View rlTopToolBar = this.findViewById(R.id.rlWebTopToolBar);
		rlTopToolBar.setBackgroundResource(((BelvoroRoboApplication)getApplication()).getIWebViewer().getTopToolBarBackgroudRes());
	}

	
	/**
	 * 点击提交按钮
	 */
	private void onSubmitBtnClick(){
		// The checks run in order: both fields filled, a span of 1 to 50 pages, then both ends
		// within the book's page count. For example, 3 to 60 is 58 pages and is rejected, and 10
		// to 5 is −4 and is rejected. Only then is the range appended to transmitUrl.
		String startPage = etStartPageNum.getText().toString();
		String endPage = etEndPageNum.getText().toString();
		if(startPage.equals("") || endPage.equals("")){
			Toast.makeText(this, "请输入起始页和结束页", Toast.LENGTH_SHORT).show();
			return;
		}
		int startPageI = Integer.parseInt(startPage);
		int endPageI = Integer.parseInt(endPage);
		int pages = endPageI-startPageI+1;
		if(pages > 50){
			Toast.makeText(this, "传递页数不能大于50", Toast.LENGTH_SHORT).show();
			return;
		} else if (pages<1) {
			Toast.makeText(this, "传递页数不能小于1", Toast.LENGTH_SHORT).show();
			return;
		}
		// pageNum comes from the "pages" parameter read when the panel was opened.
		int totalPages=Integer.parseInt(pageNum);
		if(startPageI > totalPages || endPageI > totalPages){
			Toast.makeText(this, String.format("页码无效，本书共有%d页", totalPages), Toast.LENGTH_SHORT).show();
			return;
		}
		transmitDocument(transmitUrl+String.format(pagesParam, startPage, endPage, switchOn ? 1 : 0));
	}
	
	
	/**
	 * Dismissing a dialog that is not showing has no effect, so this also works when no request is
	 * running.
	 */
	private void onCancelBtnClick(){
		progressDlg.dismiss();
		transmitDlgOut();
	}
	
	
	/**
	 * The new value is sent as fbf.mulutag on the next submit and is kept for later panels.
	 */
	private void onSwitchBtnClick(){
		switchOn = !switchOn;
		if(switchOn)
			btnSwitch.setBackgroundResource(R.drawable.switch_on);
		else
			btnSwitch.setBackgroundResource(R.drawable.switch_off);
	}
	
	/**
	 * Decodes the query as UTF-8; on a malformed URI it logs and returns null.
	 */
	private List<NameValuePair> parseUrl(String url) {
		List<NameValuePair> msg = null;
		try {
			msg = URLEncodedUtils.parse(new URI(url), "utf-8");
		} catch (URISyntaxException e) {
			Log.e(TAG, "", e);
		} catch (IllegalArgumentException e){
			Log.e(TAG, "", e);
		}
		return msg;
	}
	
	private String getPageNum(){
		return getParam(params, "pages");
	}
	
	/**
	 * Returns the value of the first parameter with that name, or null when none matches.
	 */
	private String getParam(List<NameValuePair> params, String name){
		for (NameValuePair p : params) {
			if (p.getName().equals(name)) {
				return p.getValue();
			}
		}
		return null;
	}

	/**
	 * One shared listener for the toolbar and panel buttons, dispatched by view id.
	 */
	class BtnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnWebBack) {
				onBackBtnPressed();
			} else if (v.getId() == R.id.btnWebForward) {
				gotoForward();
			} else if (v.getId() == R.id.btnWebRefresh) {
				onRefreshBtnPressed();
			} else if (v.getId() == R.id.btnSubmit) {
				onSubmitBtnClick();
			} else if (v.getId() == R.id.btnCancel) {
				onCancelBtnClick();
			} else if (v.getId() == R.id.btnSwitch) {
				onSwitchBtnClick();
			}
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from navigating by itself; onOverridUrlLoading
			// decides, and loads the URL only in its final branch.
			Log.i(TAG, "shouldOverrideUrlLoading!" + url);
			onOverridUrlLoading(view, url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each new page shows the spinner and clears any error text left from before.
			Log.i(TAG, "page started!" + url);
			if (pbWait != null)
				pbWait.setVisibility(View.VISIBLE);
			if (wvErrorMsg.getVisibility() == View.VISIBLE) {
				wvErrorMsg.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.i(TAG, "page finised!");
			if (pbWait != null)
				pbWait.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load errors are only logged; the error text view is not shown here.
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.i("zj", "errorCode = "+errorCode+", description ="+description+", failingUrl = "+failingUrl);
		};
	}
	
	class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
			// The context is the parent when this screen is embedded. The dialog cannot be
			// cancelled, so the JsResult is always settled by the button; returning true tells the
			// WebView the alert was handled.
			new AlertDialog.Builder(getParent() == null ? WebViewer.this : getParent())
							.setTitle("JavaScript Dialog").setMessage(message==null?"error:":message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		};
			
		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			super.onConsoleMessage(message, lineNumber, sourceID);
			Log.i(TAG,"onConsoleMessage：" + message + ", lineNumber" + lineNumber + ", sourceID" + sourceID);
		}
		
		 @Override
   	  	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
   	  			// OK confirms and No cancels the JavaScript confirm. Since the dialog cannot be
   	  			// cancelled, the script always gets one of the two answers.
   	  			new AlertDialog.Builder(getParent() == null ? WebViewer.this : getParent())
   		                .setTitle("JavaScript Dialog")
   		                .setMessage(message)
   		                .setPositiveButton(android.R.string.ok,
   		                        new DialogInterface.OnClickListener() {
   		                            @Override
									public void onClick(DialogInterface dialog, int which) {
   		                                    result.confirm();
   		                            }
   		                        })
   		                .setNegativeButton(android.R.string.no,
   	                        new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
   	                                    result.cancel();
   	                            }
   	                        })
   		                .setCancelable(false)
   		                .create()
   		                .show();
   	  			return true;
   	  }

	}
	
	/**
	 * 点击刷新按钮
	 */
	public void onRefreshBtnPressed() {
		wvContent.reload();
	}

	/**
	 * 点击前进按钮
	 */
	private void gotoForward() {
		// Does nothing when there is no forward history.
		if (wvContent.canGoForward())
			wvContent.goForward();
	}

	@Override
	public void onBackPressed() {
		// The system back key closes the delivery panel first, with its animation, and only when
		// the panel is hidden does it go back in history.
		if (transView.getVisibility() == View.VISIBLE) {
			transmitDlgOut();
		} else {
			onBackBtnPressed();
		}
	}

	/**
	 * 点击后退按钮
	 */
	protected void onBackBtnPressed() {
		// The toolbar back button hides the panel at once and then still navigates. Back goes
		// through WebView history first, then through the host's back() when embedded, else the
		// default activity back.
		if(transView.getVisibility() == View.VISIBLE)
			transView.setVisibility(View.GONE);
		//后退方式有两种，view的，activity的，当view能够回退时，回退，不能时，activity回退.
		if (wvContent.canGoBack()) {
			wvContent.goBack();
		}else {
			if (getParent() != null) {
				((IHostActivity) getParent()).back();
			} else {
				super.onBackPressed();
			}
		}

	}

	@Override
	protected void onPause(){
		super.onPause();
		StatWrapper.onPause(this);
		if(blankView==null)
			blankView = new FrameLayout(this);
		// pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
		// undo it with resumeTimers.
		wvContent.pauseTimers();
	}
	

	@Override
	protected void onResume(){
		super.onResume();
		wvContent.resumeTimers();
		StatWrapper.onResume(this);
	}

	/**
	 * Looks up a public, no-argument WebView method by name through reflection and calls it; a
	 * missing method or a failed call is logged, not thrown.
	 */
	private void callHiddenWebViewMethod(String name){
		if(wvContent!=null){
			try{
				Method method = WebView.class.getMethod(name);
				method.invoke(wvContent);
			}catch(NoSuchMethodException e){
				Log.i("No such method: " + name, e.toString());
			}catch(IllegalAccessException e){
				Log.i("Illegal Access: " + name, e.toString());
			}catch(InvocationTargetException e){
				Log.d("Invocation Target Exception: " + name, e.toString());
			}
		}
	}
}
