/*
 * Shows the user's shelf of books, read from a content provider, as either a grid or a list inside
 * a view switcher, filtered by one classify or by a title search. Each book has context actions:
 * open, delete, resume or cancel its download, move it to another classify, and show its details.
 * An edit panel works on many selected books at once. The shelf style and the current classify are
 * written to shared preferences on stop and pause, and read back on create and resume. Downloads
 * resume either directly from a book's stored protocol or after a path request resolves the file
 * URL, and a broadcast receiver lets other components trigger a resume by book id.
 */
package com.belvoro.capitallib.bookshelf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elnoren.core.util.StringUtil;
import com.elnoren.core.widget.AbsAdapterView;
import com.elnoren.core.widget.GLViewSwitcher;
import com.elnoren.core.widget.MaskView;
import com.elnoren.core.widget.MaskView.AnimationEventListener;
import com.elnoren.core.widget.XToggleButton;
import com.elnoren.core.widget.XToggleButton.BeforeCheckedChangeListener;
import com.elnoren.download.BookDownloadBridgeProvider;
import com.elnoren.download.dao.BookDownloadManager;
import com.elnoren.download.dao.BookDownloadManager.DownloadEventAdapter;
import com.elnoren.download.dao.BookDownloadManager.DownloadHandler;
import com.elnoren.download.dao.BookDownloadManager.PdzListener;
import com.elnoren.download.util.DownloadingXmlParser;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IClassifyDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.document.Classify;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.AsynPathRequest;
import com.elnoren.pathserver.AsynPathRequestHelper;
import com.elnoren.pathserver.PathResponse;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.bookshelf.BookOperation.BookViewEventAdapter;
import com.belvoro.capitallib.bookshelf.BookOperation.WindowListener;
import com.belvoro.capitallib.bookshelf.ClassifyButton.OnItemListener;
import com.belvoro.capitallib.bookshelf.SearchBarControl.SearchBarActionListener;
import com.belvoro.capitallib.bookshelf.dao.ShlefProviderModel;
import com.belvoro.capitallib.bookshelf.util.AnimationControl;
import com.belvoro.capitallib.bookshelf.util.UtilBookshelf;
import com.belvoro.capitallib.ui.IHostActivity;
import com.belvoro.capitallib.util.StatWrapper;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A singleton that also acts as its own Provider of BookViewEventAdapter through get(), so
 * anything injected with that provider receives this activity as the handler for book events.
 */
@SuppressWarnings({"unchecked" })
@Singleton
public class BookShelf extends AbsSearchActivity implements BookViewEventAdapter, Provider<BookViewEventAdapter>, SearchBarActionListener, OnClickListener , OnTouchListener{
	private static final String TAG = BookShelf.class.getSimpleName();
	// These are the values stored under the "bookStyle" preference and compared by switchStyle and
	// BooksViewWrapper to pick the visible view.
	private static final int STYLE_SHELF = 0, STYLE_LIST = 1;
	// Assigned to the newest instance in onCreate and passed to the StatWrapper calls.
	public static Context context = null;
	@Inject
	private IBookDao bookDao;

	@Inject
	private IShelfDao shelfDao;

	@Inject
	private IClassifyDao classifyDao;

	@Inject
	private IRecentBookDao recentDao; // 最近阅读的书的
	private ToggleButton editButton;

	private BookControlPanel bookControlPanel;
	private View booksGridContainer;
	private AbsAdapterView<Adapter> booksGridView;
	private View booksListContainer;
	private AbsAdapterView<Adapter> booksListView;
	@Inject
	private BookAdapter booksAdapter;
	// Cursor currently behind booksAdapter. switchClassify, refreshClassify and doAction replace
	// it, and it is requeried after deletions.
	private Cursor booksCursor;
	private GLViewSwitcher bookSwitcher;
	// Changes only when the switcher actually switched views. onStop saves it.
	private int bookStyle = STYLE_SHELF;
	private WindowEventMgr windowEventMgr = new WindowEventMgr();
	private BooksViewWrapper booksViewWrapper;
	private String defaultClassifyName;
	// null means books with no classify. "unknown" marks search results or the state before any
	// classify loads, so the next switchClassify call always differs from it and reloads.
	private String classifyId = "unknown";
	// Classify shown just before the latest title search replaced the cursor.
	private String preClassifyId;
	// When true, the next classify chosen in ClassOnItemClick moves the selected books there
	// instead of only switching the view.
	private boolean startClassifyWithEdit = false;
	// Edit panel view, inflated from its stub the first time edit mode is toggled.
	private View bookPanel;
	private XToggleButton btnBooklist;
	@Inject
	private SharedPreferences preferences;
	
	private boolean isReceiverAvailable = false;
	private boolean isAutoResumedDownload = false;
	
	@Inject
	private BookDownloadBridgeProvider bdBridgeProvider; // 用来接收下载通知
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	@Inject
	private AsynPathRequest pathClient;
	private Button btnBack;
	private Button btnRecentRead;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// injectViews looks views up in the content view, so the layout must be set first.
		setContentView(R.layout.bookshelf);
		context = this;
		injectViews();
		booksViewWrapper = new BooksViewWrapper();

		defaultClassifyName = getString(R.string.default_book_classify);

		// Grid and list share one adapter. Each is tagged with its own item layout id: book for
		// the grid, book1 for the list.
		booksGridView.setAdapter(booksAdapter);
		booksGridView.setTag(R.layout.book);

		booksListView.setAdapter(booksAdapter);
		booksListView.setTag(R.layout.book1);

		btnBack.setOnClickListener(this);
		btnRecentRead.setOnClickListener(this);
		btnRecentRead.setOnTouchListener(this); //自定义触摸事件
		editButton.setOnTouchListener(this);
		bookControlPanel = new BookControlPanel();

		// The panel is inflated lazily. The adapter's remembered selection is cleared on every
		// toggle, so entering or leaving edit mode starts with nothing preselected.
		editButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (bookPanel == null) {
					bookPanel = bookControlPanel.inflate();
				}
				booksAdapter.setSelectedBooks(null);
				bookControlPanel.setInEditMode(isChecked);

			}
		});
		
		booksAdapter.setBookControlPanel(bookControlPanel);
		((ClassifyButton) view(R.id.btnClassify)).setOnItemListener(new ClassOnItemClick());
		// 不显示打开外部图书的button
		btnOpenExternalBook.setOnClickListener(onOpenExternalBooks);
		btnOpenExternalBook.setVisibility(View.GONE);

		// This local shadows the field. The button is checked before its before-change listener is
		// attached, so restoring the state bypasses that listener and switchStyle is called
		// directly once.
		int bookStyle = preferences.getInt("bookStyle", STYLE_SHELF);
		btnBooklist.setChecked(bookStyle == STYLE_LIST);
		switchStyle(bookStyle);
		btnBooklist.setBeforeCheckedChangeListener(new BeforeCheckedChangeListener() {

			public boolean beforeCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The result of switchStyle goes back to the button, so the button's check follows
				// whether the switcher really changed views.
				return switchStyle(isChecked ? STYLE_LIST : STYLE_SHELF);
			}
		});
		setExtHomeFolderFile();
		httpClientProvider.bridge(this); // 初始化httpclient,用于读取外部服务器pdz路径时所用
		bdBridgeProvider.bridge(this); //初始化用于接收下载通知
		// The receiver lets other components ask this shelf to resume a book's download. onDestroy
		// unregisters it.
		RDReceiver = new ResumeDownloadBroadcastReceiver();
		filter = new IntentFilter();
        filter.addAction("com.belvoro.capitallib.bookshelf.BookShelf.ResumeDownloadBroadcastReceiver");
        registerReceiver(RDReceiver, filter);
        
        // When hosted inside a parent activity, the dialog belongs to the parent. It cannot be
        // cancelled by the user; onReadBook dismisses it after its delay.
        progressDlg = new ProgressDialog(getParent() == null ? this : getParent() );
        progressDlg.setCancelable(false);
	}

	// Caches the external library directory. isLocalLibraryBook compares book paths against it,
	// and a null value makes every book count as non-library.
	private void setExtHomeFolderFile() {
		StorageChangeReceiver s = new StorageChangeReceiver();
		extHomeFolderPath = s.getExtInfoDirs();
	}

	@Override
	protected void injectViews() {
		super.injectViews();

		booksGridContainer = create(R.layout.bookshelf_grid);
		booksGridView = view(booksGridContainer, R.id.bookshelf);

		booksListContainer = create(R.layout.bookshelf_list);
		booksListView = view(booksListContainer, R.id.booklist);

		btnBooklist = (XToggleButton) view(R.id.btnBooklist);
		bookSwitcher = (GLViewSwitcher) view(R.id.bookSwitcher);
		editButton = (ToggleButton) view(R.id.editBtn);

		btnBack = (Button) view(R.id.btnBack);
		btnRecentRead = (Button) view(R.id.btnRecent);
		
		// 顶层栏的背景
		view(R.id.topToolBar).setBackgroundResource(
			((BelvoroRoboApplication)getApplication()).getIWebViewer().getTopToolBarBackgroudRes());
		btnOpenExternalBook = view(R.id.btn_open_external_book);
	}
	public void onClick(View v) {
		if (v.getId()==R.id.btnBack) {
			onBackPressed();
		}
		else if (v.getId()==R.id.btnRecent) {
			Log.v(TAG, "------btnRecent-"+(getParent() == null ? this : getParent()).getLocalClassName());
			Intent intent = new Intent();
			intent.setClass(this, RecentBookActivity.class);
			// Inside a host, the host swaps in the recent-books activity by class name instead of
			// starting a new one.
			if (getParent() == null)
				startActivity(intent);
			else
			((IHostActivity)getParent()).switchActivity("com.belvoro.capitallib.bookshelf.RecentBookActivity", intent);;
		}
		
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Requery so the shelf reflects changes made while another activity was in front, then
		// relayout both views.
		booksCursor.requery();
		booksViewWrapper.requestLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Persists the style last applied, which onCreate reads back.
		preferences.edit().putInt("bookStyle", bookStyle).commit();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		httpClientProvider.destroy();
		bdBridgeProvider.destroy();
		unregisterReceiver(RDReceiver);
	}
	
	// refreshClassify always reloads, unlike switchClassify. If no classify was stored or the
	// lookup returns null, the unclassified books are shown.
	@Override
	protected void onResume() {
		super.onResume();
		windowEventMgr.fireWindowShowEvent();
		String classifyId = preferences.getString("classify", null);
		refreshClassify(classifyId);
		bookSwitcher.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		windowEventMgr.fireWindowHiddenEvent();
		Editor editor = preferences.edit();
		// A null classifyId removes the key, so the next resume shows the unclassified books
		// again.
		if (classifyId != null)
			editor.putString("classify", classifyId);
		else
			editor.remove("classify");
		editor.commit();
		bookSwitcher.onPause();
	}

	@Override
	public void onBackPressed() {
		// While editing, back only leaves edit mode. Otherwise it goes to the host when there is
		// one.
		if (bookControlPanel.isInEditMode()) {
			editButton.setChecked(false);
			bookControlPanel.setInEditMode(false);
		} else {
			if(getParent()!=null){
				((IHostActivity) getParent()).back();
			}else{
				super.onBackPressed();
			}
		}
	}

	// In edit mode the current selection is handed to the adapter first, so the views of the other
	// style can show the same books as selected. Returns whether the switcher changed view; for
	// example, asking for STYLE_LIST while the list already shows leaves bookStyle as it was if
	// showNext returns false.
	public boolean switchStyle(int style) {
		if (bookControlPanel.isInEditMode()) {
			booksAdapter.setSelectedBooks(bookControlPanel.getSelectedBooks());
		}

		booksViewWrapper.requestLayout();

		boolean switched = style == STYLE_LIST ? bookSwitcher.showNext(booksListContainer)
				: bookSwitcher.showPrevious(booksGridContainer);
		if (switched)
			bookStyle = style;
		return switched;
	}

	///////////////////////////////
	public void switchClassify(String classify) {
		switchClassify(classify, null);
	}
	
	// Reloads only when the target differs from the current classify; both null is a no-op.
	// classifyId takes the uuid of the looked-up Classify, so an id with no match becomes null,
	// the unclassified shelf. Example: current "a" and target "a" does nothing, while current null
	// and target "b" reloads and animates.
	public void switchClassify(String classify, Set<Book> selected) {
		Classify c = null;
		if (classify != null) {
			c = classifyDao.get(classify);
		}

		if (classifyId != null || classify != null) {
			if (classifyId == null || !classifyId.equals(classify)) {
				classifyId = c == null ? null : c.uuid;
				if (booksCursor != null) {
					// The old cursor is deactivated before the adapter receives the new one.
					booksCursor.deactivate();
				}
				booksCursor = getBooksCursor(classifyId);
				booksAdapter.setSelectedBooks(selected);
				booksAdapter.changeCursor(booksCursor);
				
				booksViewWrapper.startLayoutAnimation();
			}
		}
	}

	// Same as switchClassify but unconditional, and it always clears the adapter's selection.
	public void refreshClassify(String classify){
		Classify c = null;
		if (classify != null) {
			c = classifyDao.get(classify);
		}

		classifyId = c == null ? null : c.uuid;
		if (booksCursor != null) {
			booksCursor.deactivate();
		}
		booksCursor = getBooksCursor(classifyId);
		booksAdapter.setSelectedBooks(null);
		booksAdapter.changeCursor(booksCursor);
		
		booksViewWrapper.startLayoutAnimation();
	}
	
	// The menu info carries the BookOperation of the pressed book. Item ids 0 to 5 select read,
	// delete, resume, cancel, move and details, each with the book's event view. Delete first asks
	// for confirmation.
	public boolean onContextItemSelected(MenuItem item) {
		BookOperation operation = (BookOperation) item
				.getMenuInfo();
		
		int i_do = item.getItemId();

		switch (i_do) {
		case 0:
			// 此处只根据 id 对相关对象进行操作
			onReadBook(operation.doRead(), operation.getOnEventView());
			break;
		case 1:
			onDeleteBook(operation);
			break;
		case 2:
			onReusmeDL(operation.doResumeDL(), operation.getOnEventView());
			break;
		case 3:
			onCancelDL(operation.doResumeDL(), operation.getOnEventView());
			break;
		case 4:
			onMoveBook(operation.doMoveBook(), operation.getOnEventView());
			break;
		case 5:
			onShowDetail(operation.doShowDetail(), operation.getOnEventView());
			break;
		}

		return super.onContextItemSelected(item);
	}
	
	
	// Cleared while a book is opening and set again when the delayed runnable fires, or at once if
	// no intent was built.
	protected boolean canOpenBook = true;
	// A second tap within 1000 ms is ignored because canOpenBook is still false. If UtilBookshelf
	// gives no intent, the flag is reset immediately and nothing opens.
	public void onReadBook(int book_id, BookView view) {
		// 增加了在1秒内只能触发“打开图书”事件1次
		
		if(canOpenBook==true){
			canOpenBook = false;
			Book book = view.getBook();
			Intent intent = null;
			if(getParent()==null){
				// The intent is built against the host when there is one.
				intent = UtilBookshelf.getOpenIntent(this, book);
			}else {
				intent = UtilBookshelf.getOpenIntent(getParent(), book);
			}
			if (intent != null) {
				
				progressDlg.setMessage("正在打开图书…");
				progressDlg.show();
				
		        // 延时1秒后关闭progressDlg对话框
				getWindow().getDecorView().postDelayed(new Runnable(){
		        
		        
					public void run() {
		    	        progressDlg.dismiss();
		    	        canOpenBook = true;
					}
					
				}, 1000);
				startActivity(intent);
				StatWrapper.onBsReadBook(context);				
			} else {
				canOpenBook = true;
			}
		}
	}
	
	// A book found in the downloading list resumes directly from its stored protocol. Otherwise a
	// path request resolves the download URL first, and the view is registered to get the result.
	public void onReusmeDL(int book_id, BookView view) {
		DownloadingXmlParser downloadingXmlParser = DownloadingXmlParser.getInstance();
		Book book = downloadingXmlParser.getDownloadingBook(book_id);
		// 用来过滤OPDS进来的下载任务
		if(book!=null){
			onReusmeDLOPDS(book, view);
		}else{
			pathClient.setClient(httpClientProvider);
			ResumeAsynPathRequestHelper pathRequestHelper = new ResumeAsynPathRequestHelper();
			pathRequestHelper.setContext(this).setPathClient(pathClient).setAlert(false);
			// 在获取到数据请求以后，对view进行操作
			pathRequestHelper.setListener(view);
			
			// 开始下载吧！
			BookDownloadManager.IndexInfo indexInfo = BookDownloadManager.getIndexInfo(book_id);
			if(indexInfo!=null){
				// awaitForReady blocks until the HTTP client is bridged, so the request below has
				// a client.
				if (!httpClientProvider.isReady()) {
					httpClientProvider.bridge(this);
					httpClientProvider.awaitForReady();
				}
				pathRequestHelper.execute(indexInfo.getBookProtocol());
			}
			
			// These steps run even when no index info was found and no request was sent.
			view.setProgressColor(false); // 重置进度条颜色
			// 已移出的图书恢复为未完成状态
			if(view.getBook().completed==2){
				shelfDao.updateCompletedFlag(book_id, 0);
				view.getBook().completed = 0;
			}
		}
	}
	
	// The book record is deleted only if the shelf row was removed. Unlike the context-menu path,
	// there is no confirmation.
	public void onDeleteBook(int book_id, BookView view) {
		if (shelfDao.delete(book_id)) {
			booksCursor.requery();
			bookDao.delete(book_id);
		}
	}
	private void onDeleteBook(BookOperation operation){
		showDelAlertDlg(operation);
	}
	// Stops a running download, then marks the book with completed 2 in the store and in memory,
	// which onReusmeDL later resets.
	public void onCancelDL(int book_id, BookView view) {
		Book book = view.getBook();
		if (BookDownloadManager.isRunning(book)) {
			DownloadHandler handler = BookDownloadManager
					.getDownloadHandler(book);
			handler.cancel();
		}
		
		shelfDao.updateCompletedFlag(book_id, 2);
		book.completed = 2;
		view.setProgressColor(true);
	}

	// The view is marked selected so the move flow picks it up, and the flag makes the next
	// classify choice reassign it.
	public void onMoveBook(int book_id, BookView view) {
		startClassifyWithEdit = true;
		view.setSelected(true);
		bookControlPanel.onClickMoveTo(view);
	}

	public void onShowDetail(int book_id, BookView view) {
		// The inflater and dialog use the host when there is one, so the dialog attaches to the
		// visible window.
		LayoutInflater factory_detail = LayoutInflater.from(getParent() == null ? this : getParent());
		View detailView = factory_detail.inflate(R.layout.book_detail, null);
		viewBookInfo(detailView, view.getBook());
		
		new AlertDialog.Builder(getParent() == null ? this : getParent()).setTitle(R.string.book_detail_title).setView(
				detailView).setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create().show();
	}
	
	// The full record is reloaded by ssid, since the view's Book may hold fewer fields. The page
	// count is set only when positive. bookType values without a case, such as 4, leave the type
	// text as inflated.
	private void viewBookInfo(View view,Book book ) {
		// 根据book标识查询SQLITE库并返回book对象
		Book book1 = bookDao.get(book.getSsid(), SqliteBookDao.BOOK_INFO_MAPPER);
		// 计算图书路径文件
		File bookFile = UtilBookshelf.getBookFile(book1);
		
		TextView bkName = (TextView) view.findViewById(R.id.book_name_detail);
		TextView bkAuthor = (TextView) view.findViewById(R.id.author_detail);
		TextView bkPublisher = (TextView) view.findViewById(R.id.publisher_detail);
		TextView bkPublishDate = (TextView) view.findViewById(R.id.publish_date_detail);
		TextView bkPages = (TextView) view.findViewById(R.id.total_pages_detail);
		TextView bkBookType =  (TextView) view.findViewById(R.id.book_type_detail);
		TextView bkFilePath =   (TextView) view.findViewById(R.id.file_path_detail);
		
		bkName.setText(book1.getTitle());
        bkAuthor.setText(book1.getAuthor());
        bkPublisher.setText(book1.getPublisher());
        bkPublishDate.setText(book1.getPublishdate());
        
        int pageNum = book1.getPageNum();
        if(pageNum>0){
        	bkPages.setText(String.valueOf(pageNum));
        }
        bkFilePath.setText(bookFile.getAbsolutePath());
        switch (book1.bookType) {
		case 0:
			bkBookType.setText("pdz");
			break;
		case 1:
			bkBookType.setText("epub");
			break;
		case 2:
			bkBookType.setText("pdf");
			break;
		case 3:
			bkBookType.setText("pdg");
			break;
		case 5:
			bkBookType.setText("pdzx");
			break;
		default:
			break;
		}
	}
	
	// The notice text is shown only for files inside the external library directory.
	// deleteLocalBook never removes those files, even when the box is checked.
	private void showDelAlertDlg(final BookOperation operation){
        Book temBook = operation.getOnEventView().getBook();
        final Book book = bookDao.get(temBook.getSsid(), SqliteBookDao.BOOK_INFO_MAPPER);
        final File bookFile = UtilBookshelf.getBookFile(book);
        
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.book_delete_alert, null);
        TextView tvDeleteBookName = (TextView)view.findViewById(R.id.tvDeleteBookName);
        tvDeleteBookName.setText(getString(R.string.sure_to_delete_book, book.getTitle()));
        final CheckBox cbWithDeleteLocalBook = (CheckBox)view.findViewById(R.id.cbWithDeleteLocalBook);
        TextView tvDeleteBookNotice = (TextView)view.findViewById(R.id.tvDeleteBookNotice);
        boolean isLocalLibraryBook = this.isLocalLibraryBook(bookFile.getAbsolutePath());
        if(!isLocalLibraryBook){
        	tvDeleteBookNotice.setVisibility(View.GONE);
        }else{
        	tvDeleteBookNotice.setVisibility(View.VISIBLE);
        }
        
        new AlertDialog.Builder(getParent() == null ? this : getParent()).setTitle(R.string.warning)
        		.setView(view)
                // 确定按钮，相应的单击事件
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            	// The cursor requery, the book record deletion, cancelling the
                            	// download and clearing the cache happen only if the shelf row was
                            	// deleted. Removing the local file and the downloading-list entry
                            	// below do not depend on that result.
                            	if(shelfDao.delete(operation.doDelete())){
                        			booksCursor.requery();
                        			bookDao.delete(book.getSsid());
                        			DownloadHandler task = BookDownloadManager.getDownloadHandler(book);
                        			if (task != null) {
                        				task.cancel();
                        			}
                        			StatWrapper.onBsRemoveBook(context);
                        			// 删除对应的本地缓存文件
                        			new Thread(new Runnable() {
        				        		// 将删除操作异步执行
        				        		public void run() {
        				        				deleteLocalBookCache(book);	
        				        		}
        				        	}).start();
                        		}
                        		//如果checkbox被选中了那么删除本地图书处理。做本地文件的删除处理。
                        		if(cbWithDeleteLocalBook.isChecked()){
                        			//启动线程删除本地图书文件
                        			new Thread(new Runnable() {
					            		// 将删除操作异步执行
					            		public void run() {
					            				deleteLocalBook(book);	
					            		}
					            	}).start();
                        		}
                        		
                        		//同步把下载中列表的记录删除
                        		DownloadingXmlParser downloadingXmlParser = DownloadingXmlParser.getInstance();
                        		Book tempbook = downloadingXmlParser.getDownloadingBook(book.ssid);
                        		// 用来过滤OPDS进来的下载任务
                        		if(tempbook!=null){
                    				downloadingXmlParser.removeDownloadingBook(book.ssid);
                        		}
                            }
                        })
                // 取消按钮，相应的单击事件
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                            }
                        }).create().show();

	}
	//用于删除本地已被删除的图书的包括在sd卡空间中的项
	private void deleteLocalBook(Book book){
		File bookFile = UtilBookshelf.getBookFile(book);
		boolean isLocalLibraryBook = this.isLocalLibraryBook(bookFile.getAbsolutePath());
		Log.i(TAG, "deleteLocalBook:" + bookFile.getAbsolutePath());
		// 如果不是图书馆扩展空间的图书的话，删除之
		if(!isLocalLibraryBook&&bookFile.exists()){
			bookFile.delete(); 		
		}
	}
	// 删除图书的下载缓存文件
	private void deleteLocalBookCache(Book book) {
		// The cache lives in a folder named by the book's _id under the home folder. Only dl.temp
		// and dl.index are removed; the folder stays.
		File bookFileDir = new File( ConstantModule.homeFolder.getPath() + "/" + book.get_id());
		Log.i(TAG, "cache file folder:" + bookFileDir.getAbsolutePath());
		File dlTempFile = new File(bookFileDir, "dl.temp");
		if (dlTempFile.exists()) {
			Log.i(TAG, "delete cache file" + dlTempFile.getAbsolutePath());
			dlTempFile.delete();
		}

		File dlIndexFile = new File(bookFileDir, "dl.index");
		if (dlIndexFile.exists()) {
			Log.i(TAG, "delete cache file" + dlIndexFile.getAbsolutePath());
			dlIndexFile.delete();
		}
	}
	private String extHomeFolderPath = null;
	
	/**
	 * 判断当前项是否为图书馆的项
	 */
	private boolean isLocalLibraryBook(String bookPath) {
		boolean isLocalLibraryBook = false;
		if(extHomeFolderPath!=null&&bookPath.startsWith(extHomeFolderPath)){
			isLocalLibraryBook = true;
		}
		return isLocalLibraryBook;
	}
	
	// Provider method that returns this activity as the book event adapter.
	public BookViewEventAdapter get() {
		return this;
	}

	// An empty keyword after escaping gives no cursor and the shelf stays as it is. Either way the
	// search bar is hidden. classifyId becomes "unknown", so picking any classify afterwards
	// reloads.
	public void doAction(SearchBarControl control, String kw) {
		Cursor likeCursor = getLikeBooksCursor(kw);
		if (likeCursor != null) {
			booksCursor = likeCursor;
			preClassifyId = classifyId;
			classifyId = "unknown";
			booksAdapter.changeCursor(booksCursor);
			booksViewWrapper.requestLayout();
		}
		control.show(false);
	}

	// 继续下载OPDS进来的图书
	private void onReusmeDLOPDS(Book book, BookView view) {
		// The HTTP client is bridged only when index info exists for the book. The download bridge
		// is always made ready before the task is added.
		BookDownloadManager.IndexInfo indexInfo = BookDownloadManager.getIndexInfo(book.ssid);
		if (indexInfo != null && !httpClientProvider.isReady()) {
			httpClientProvider.bridge(this);
			httpClientProvider.awaitForReady();
		}
		try {
			if (!bdBridgeProvider.isReady()) {
				bdBridgeProvider.bridge(this);
				bdBridgeProvider.awaitForReady();
			}
			// The task URI comes from the book's stored protocol. The view is added as a listener
			// before start(), so it receives events from the beginning.
			DownloadHandler handler = bdBridgeProvider.addDownloadTask(book,
					null, new URI(book.bookProtocol), null, true);
			DownloadEventAdapter adapter = BookDownloadManager
					.getEventAdapter(book);
			if (adapter != null) {
				adapter.addListener(view);
			}
			if (handler != null) {
				handler.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These updates run even if adding or starting the task threw.
		view.setProgressColor(false);
		if (book.completed == 2) {
			shelfDao.updateCompletedFlag(book.get_id(), 0);
			book.completed = 0;
		}
	}

	public void addWindowListener(WindowListener l) {
		windowEventMgr.addWindowListener(l);
	}

	public void removeWindowListener(WindowListener l) {
		windowEventMgr.removeWindowListener(l);
	}

	// The keyword is escaped by safeSqlLike, wrapped in % for a substring match, and bound as a
	// selection argument. For example, "java" becomes "%java%". Results are sorted by orderBy
	// descending.
	private Cursor getLikeBooksCursor(String kw) {
		String s = UtilBookshelf.safeSqlLike(kw);
		return !StringUtil.isEmpty(s) ? getContentResolver().query(
				ShlefProviderModel.ALL_BOOKS_URI, null, "title like ?",
				new String[] { "%" + s + "%" }, "orderBy desc") : null;
	}

	private Cursor getBooksCursor(String classifyId) {
		Cursor booksCursor;
		// SQL's "= ?" never matches NULL, so unclassified books need the "is null" form.
		if (classifyId != null) {
			booksCursor = getContentResolver().query(
					ShlefProviderModel.ALL_BOOKS_URI, null, "classify=?",
					new String[] { classifyId }, "orderBy desc");
		} else {
			booksCursor = getContentResolver().query(
					ShlefProviderModel.ALL_BOOKS_URI, null, "classify is null",
					null, "orderBy desc");
		}
		return booksCursor;
	}

	private ProgressDialog progressDlg;
	private IntentFilter filter;
	private ResumeDownloadBroadcastReceiver RDReceiver; 
	
	// Sends child queries and animations to whichever of the grid or list matches bookStyle.
	class BooksViewWrapper {

		public void startLayoutAnimation() {
			AbsAdapterView<Adapter> booksView = getBooksView();
			booksView.scheduleLayoutAnimation();
		}

		public int getChildCount() {
			return getBooksView().getChildCount();
		}

		public View getChildAt(int index) {
			return getBooksView().getChildAt(index);
		}

		public void requestLayout() {
			// Both views are laid out, so the hidden one is current when the switcher brings it
			// in.
			booksListView.requestLayout();
			booksGridView.requestLayout();
		}

		private final AbsAdapterView<Adapter> getBooksView() {
			return bookStyle == STYLE_LIST ? booksListView
					: booksGridView;
		}
		public void removeViews(View[] views){
			getBooksView().removeViews(views);
		}
	}

	class ClassOnItemClick implements OnItemListener {
		
		/**
		 * The selection is acted on only after the mask's hide animation has ended.
		 */
		public void onSelected(final Classify c,
				ClassifyButton button) {
			MaskView maskView = button.getMaskView();
			maskView.hide(new AnimationEventListener() {
				
				public void onShowAnimationEnd(MaskView view) {
				}
				
				public void onHideAnimationEnd(MaskView view) {
					// Move mode: each selected book is reassigned to the chosen classify, and the
					// set is passed on so those books stay selected in the new view.
					if (startClassifyWithEdit) {
						startClassifyWithEdit = false;
						Set<Book> l = bookControlPanel
								.getSelectedBooks();
						for (Book b : l)
							shelfDao.updateClassify(b.ssid, c.uuid);
						switchClassify(c.uuid, l);
					}else{
						switchClassify(c.uuid);
					}
				}
			});
		}
		
		public void onRemove(Classify c) {
			// If the removed classify is the one shown, the shelf falls back to the unclassified
			// books; if those are shown, they are read again with the books that come back.
			if (classifyId == null || c.uuid.equals(classifyId)) {
				refreshClassify(null);
			}
		}
	}

	// Only the window-listener part is used here. The book-event methods of the interface throw.
	class WindowEventMgr implements BookViewEventAdapter {
		List<WindowListener> listeners = Collections
				.synchronizedList(new LinkedList<WindowListener>());
		public void onReadBook(int book_id, BookView view) {
			throw new UnsupportedOperationException();
		}

		public void onReusmeDL(int book_id, BookView view) {
			throw new UnsupportedOperationException();
		}

		public void onDeleteBook(int book_id, BookView view) {
			throw new UnsupportedOperationException();
		}
		
		public void onCancelDL(int book_id, BookView view) {
			throw new UnsupportedOperationException();
		}

		public void onMoveBook(int book_id, BookView view) {
			throw new UnsupportedOperationException();
		}

		public void onShowDetail(int book_id, BookView view) {
			throw new UnsupportedOperationException();
		}

		public void addWindowListener(WindowListener l) {
			listeners.add(l);
		}

		public void removeWindowListener(WindowListener l) {
			listeners.remove(l);
		}
		
		/**
		 * Each listener is called in its own try block, so one throwing listener does not stop the
		 * rest.
		 */
		public void fireWindowHiddenEvent() {
			for (WindowListener l : listeners) {
				try {
					l.onWindowHidden();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
				
			}
		}
		
		public void fireWindowShowEvent() {
			for (WindowListener l : listeners) {
				try {
					l.onWindowShow();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 继续下载时获取图书的下载路径并开始下载
	 */
	class ResumeAsynPathRequestHelper extends AsynPathRequestHelper {

		/**
		 * The BookView given by onReusmeDL. onException casts it back to BookView.
		 */
		PdzListener listener;
		/**
		 * 这个是当我们申请预订下载资源信息完成时，将对资源进行下载。
		 * 
		 * @param response
		 *            申请预定下载服务得到的返回的预定pdz下载资源对象
		 */
		@Override
		protected void proccesPathResponse(String bookProtocol, PathResponse response) {

			// A new Book holding only what the download needs: ssid, protocol, title and, for the
			// "book/epubpdg" media type, bookType 5.
			Book book = new Book();
			book.ssid = StringUtil.parseInt(response.getSSId());
			book.bookProtocol = bookProtocol; // 用于继续下载
			book.title = response.getBookName();//书籍的真实名称

			//当需要下载的是epubpdg的图书的时候
			if (response.getMediaType() != null
					&& response.getMediaType().equals(
							"book/epubpdg")) {
				book.bookType = 5;
			}

			try {
				if (!bdBridgeProvider.isReady()) {
					bdBridgeProvider.bridge(BookShelf.this);
					bdBridgeProvider.awaitForReady();
				}
				String bookUrl = response.getPdzUrl();
				
				// A response without a URL goes to onException with code 404, which falls back to
				// auto download.
				if (bookUrl == null) {
					// 获取bookUrl失败。
					onException(404, response);
				} else {
					// 对bookUrl进行处理：文件名部分单独进行URL编码
					// 1切割为两部分
					int index = bookUrl.lastIndexOf('/');
					if(index>-1){
						String bookPath = bookUrl.substring(0, index + 1);
						String bookName = bookUrl.substring(index + 1);
						bookUrl = bookPath + URLEncoder.encode(bookName, "utf-8");
					}
					
					DownloadHandler handler = bdBridgeProvider
							.addDownloadTask(book, new URI(bookUrl));
					DownloadEventAdapter adapter = BookDownloadManager
							.getEventAdapter(book);
					if (adapter != null) {
						adapter.addListener(listener);
					}
					if (handler != null) {
						handler.start();
					}
					// 下载开始弹出进度条通知
					sendEmptyMessage(1);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setListener(PdzListener listener) {
			this.listener = listener;
		}

		/**
		 * Any failure to get the path makes the view download its own book automatically.
		 */
		@Override
		protected void onException(int errorCode, PathResponse response) {
			// 获取下载路径失败时改为自动下载
			BookView view = (BookView) listener;
			view.autoDownload(view.getBook());
		}

	}
	
	/**
	 * 这个接收器用于接收继续下载某本图书的广播
	 */
	public class ResumeDownloadBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

        	if( intent.getAction().equals("com.belvoro.capitallib.bookshelf.BookShelf.ResumeDownloadBroadcastReceiver") )
        	{
        		// 获取传入的ID号，对各个图书控件循环判断得到相应的控件对象，然后执行该控件的onResumeDL方法
        		int bookId = intent.getIntExtra("bookId", 0);
        		
        		if (bookId != 0) {
					int count = booksViewWrapper.getChildCount();
					for (int i = 0; i < count; i++) {
						BookView view = (BookView) booksViewWrapper.getChildAt(i);
						Book book = view.getBook();
						if (book.get_id() == bookId
								&& book.completed == 0) {
							onReusmeDL(book.get_id(), view);
							return;
						}
					}
				}
        	}
        	    
        }
	}

	// On press, the first matrix shifts the red, green and blue channels down by a constant. On
	// release, the identity matrix restores the colours. Returning false lets the click listener
	// still run.
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			v.getBackground().setColorFilter(new ColorMatrixColorFilter(
		    		new float[] {
		               1, 0, 0, 0, -50,
		               0, 1, 0, 0, -50,
		               0, 0, 1, 0, -50,
		               0, 0, 0, 1, 0
		    }));
			v.setBackgroundDrawable(v.getBackground());
		}
		else if(event.getAction() == MotionEvent.ACTION_UP){
			v.getBackground().setColorFilter(new ColorMatrixColorFilter(
		    		new float[] {
		               1, 0, 0, 0, 0,
		               0, 1, 0, 0, 0,
		               0, 0, 1, 0, 0,
		               0, 0, 0, 1, 0
		    }));
			v.setBackgroundDrawable(v.getBackground());	
		}
		return false;
	}
	
	// 控制面板
	public class BookControlPanel implements OnClickListener {
		boolean inEditMode = false;
		Button moveToButton;
		Button delButton;
		Button selectAllButton;
		Button inverseButton;
		Button finishButton;

		/**
		 * A ViewStub can be inflated only once, so the caller checks bookPanel before calling
		 * this.
		 */
		View inflate() {
			ViewStub stub = (ViewStub) view(R.id.bookshelf_control_panel_stub);
			bookPanel = stub.inflate();

			moveToButton = (Button) view(R.id.moveTo);
			delButton = (Button) view(R.id.delete);
			selectAllButton = (Button) view(R.id.selectAll);
			inverseButton = (Button) view(R.id.inverse);
			finishButton = (Button) view(R.id.finish);

			moveToButton.setOnClickListener(this);
			delButton.setOnClickListener(this);
			selectAllButton.setOnClickListener(this);
			inverseButton.setOnClickListener(this);
			finishButton.setOnClickListener(this);

			return bookPanel;
		}

		void setInEditMode(boolean b) {
			if (isInEditMode() == b)
				return;
			inEditMode = b;

			if (b) {
				bookPanel.setVisibility(View.VISIBLE);

				Animation animation = AnimationControl
						.slideinParentBottom(BookShelf.this);
				
				animation.setStartTime(SystemClock.currentThreadTimeMillis());
				// Both slide animations start after a 200 ms offset.
				animation.setStartOffset(200);
				bookPanel.startAnimation(animation);
			} else {
				bookPanel.clearAnimation();
				
				// The panel is set to GONE in the end callback, so it stays visible while it
				// slides out.
				Animation animation = AnimationControl
						.slideoutParentBottom(BookShelf.this, new Runnable(){
							
							public void run() {
								bookPanel.setVisibility(View.GONE);
							}
						});
				animation.setStartTime(SystemClock.currentThreadTimeMillis());
				animation.setStartOffset(200);
				bookPanel.startAnimation(animation);
			}

			setBookViewsInEditMode(b);
		}

		/**
		 * Only the child views currently attached are switched.
		 */
		void setBookViewsInEditMode(boolean b) {
			int k = booksViewWrapper.getChildCount();
			for (int i = 0; i < k; i++) {
				BookView v = (BookView) booksViewWrapper.getChildAt(i);
				v.setInEditMode(b);
			}
		}

		/**
		 * Built from the attached child views' selected state, not from the adapter.
		 */
		Set<Book> getSelectedBooks() {
			HashSet<Book> l = new HashSet<Book>();
			int k = booksViewWrapper.getChildCount();
			for (int i = 0; i < k; i++) {
				BookView v = (BookView) booksViewWrapper.getChildAt(i);
				if (v.isSelected())
					l.add(v.getBook());
			}
			return l;
		}

		public boolean isInEditMode() {
			return inEditMode;
		}


		public void onClick(View v) {
			if (v == moveToButton) {
				startClassifyWithEdit = true;
				onClickMoveTo(v);
			} else if (v == delButton) {
				onClickDelete();
			} else if (v == selectAllButton) {
				onClickSelectAll();
			} else if (v == inverseButton) {
				onClickInverse();
			} else if (v == finishButton) {
				onClickFinish();
			}
		}

		/**
		 * With nothing selected it does nothing. Otherwise it opens the classify chooser, and
		 * ClassOnItemClick finishes the move.
		 */
		void onClickMoveTo(View v) {
			Set<Book> l = getSelectedBooks();
			if (l.isEmpty()) {

			} else {
				((ClassifyButton) view(R.id.btnClassify)).performClick();
			}
		}

		void onClickDelete() {
			final Set<Book> s = getSelectedBooks();
			if (s.isEmpty())
				return;// 未选择，不做任何响应
			
			LayoutInflater factory = LayoutInflater.from(BookShelf.this);
	        View view = factory.inflate(R.layout.book_delete_alert, null);
	        TextView tvDeleteBookName = (TextView)view.findViewById(R.id.tvDeleteBookName);
	        tvDeleteBookName.setText(R.string.del_books__tip);
	        final CheckBox cbWithDeleteLocalBook = (CheckBox)view.findViewById(R.id.cbWithDeleteLocalBook);

			new AlertDialog.Builder(getParent() == null ? BookShelf.this : getParent()).setTitle(R.string.warning)
					.setView(view)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Each selected book is removed from the shelf by ssid, and
									// any download task for it is cancelled. The result of each
									// delete is not checked.
									for (Book book : s) {				//遍历选中的图书，从书架删除
										shelfDao.delete(book.ssid);
										StatWrapper.onBsRemoveBook(context);
										DownloadHandler task = BookDownloadManager.getDownloadHandler(book);
										if (task != null) {
											task.cancel();
										}
									}
									
									// After the requery, the selected child views are removed at
									// once instead of waiting for the adapter to redraw.
									booksCursor.requery();
									int k = booksViewWrapper.getChildCount();
									List<View> l = new ArrayList<View>(s.size());
									for (int i = 0; i < k; i++) {
										BookView v = (BookView) booksViewWrapper.getChildAt(i);
										if (v.isSelected()) {
											l.add(v);
										}
									}																			//删除选中的项
									booksViewWrapper.removeViews(l.toArray(new View[0]));
									// Files are removed only when the box is checked, on a
									// background thread, through deleteLocalBook, which keeps
									// library-space files.
									if(cbWithDeleteLocalBook.isChecked()){
										new Thread(new Runnable() {
							            		// 将删除操作异步执行
							            		public void run() {
							            			for (Book book : s) {
							            				deleteLocalBook(book);
													}		
							            		}
						            	}).start();
									}
								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();

		}

		/**
		 * Selects every attached book view. onClickInverse flips each attached view in the same
		 * way.
		 */
		void onClickSelectAll() {
			int k = booksViewWrapper.getChildCount();
			for (int i = 0; i < k; i++) {
				BookView v = (BookView) booksViewWrapper.getChildAt(i);
				v.setSelected(true);
			}
		}

		void onClickInverse() {
			int k = booksViewWrapper.getChildCount();
			for (int i = 0; i < k; i++) {
				BookView v = (BookView) booksViewWrapper.getChildAt(i);
				v.toggle();
			}
		}

		/**
		 * Toggling the edit button goes through its checked-change listener, which leaves edit
		 * mode.
		 */
		void onClickFinish() {
			editButton.toggle();
		}
	}
	
	private Button btnOpenExternalBook = null;
	// Starts the external books activity. The button that uses it is hidden in onCreate.
	OnClickListener onOpenExternalBooks = new OnClickListener() {
		
		public void onClick(View v) {
			// 这里打开外部图书管理页面
			Intent intent = new Intent(BookShelf.this, OpenExternalBookActivity.class);
			startActivity(intent);
		}
	};
	
	// Resumes each attached book whose completed value is 0, through the same path as the
	// context-menu resume.
	private void startPauseDownloadingBook(){
		if (booksViewWrapper != null ) {
			Log.i(TAG, "book shelf startPauseDownloadingBook");
			int count = booksViewWrapper.getChildCount();
			for (int i = 0; i < count; i++) {
				BookView view = (BookView) booksViewWrapper.getChildAt(i);
				Book book = view.getBook();
				if (book.getCompleted() == 0 ) {
					onReusmeDL(book.get_id(), view);
				}
			}
		}
	}
}
