/*
 * Builds a tabbed main screen with home, library, an optional information tab and a personal tab,
 * whose order, icons and visibility come from the iMainActivity settings the application supplies.
 * On creation it restores the current school if it was lost, starts CoverService and may offer an
 * app update; the download bridge is bound in onStart and destroyed in onStop. A result from the
 * path request either queues a book download and opens the bookshelf inside the personal tab, or
 * shows an error alert. Back presses go to the current tab's child activity, and a finishing child
 * asks whether to exit the whole process.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.elnoren.core.util.AlertDialogUtil;
import com.elnoren.core.util.StringUtil;
import com.elnoren.download.BookDownloadBridgeProvider;
import com.elnoren.download.dao.BookDownloadManager;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.document.Global;
import com.elnoren.pathserver.PathResponse;
import com.google.inject.Inject;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.dao.SaveLoginInfo;
import com.belvoro.capitallib.dao.SqliteSchoolsDao;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.logic.SchoolHolder;
import com.belvoro.capitallib.logic.UpdateService;
import com.belvoro.capitallib.util.StatWrapper;
import com.belvoro.capitallib.widget.AnimationTabHost;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import roboguice.activity.RoboTabActivity;

public class MainActivity extends RoboTabActivity implements
		TabHost.OnTabChangeListener, AnimationTabHost.OnTabSelectListener {
	protected final String TAG = "MainActivity";

	/**
	 * Evaluates to 1026561; onActivityResult handles only this request code, and every other code
	 * goes straight to the superclass.
	 */
	protected static final int ACTIVITY_PATH_REQUEST = 1026 * 1000 + 561;
	/**
	 * Used as a result code under ACTIVITY_PATH_REQUEST to open the bookshelf without starting a
	 * download.
	 */
	protected static final int RESULT_CODE_BOOKSHELF = 2;
	protected static final int RESULT_CODE_READER = 3;

	// static tag
	public static final String TAG_HOME = "HomeHostActivity";
	/**
	 * The tab tags are the keys passed to addTab and setCurrentTabByTag and stored as "currentTag"
	 * in the saved state.
	 */
	public static final String TAG_LIBRARY = "LibraryCatalog";
	public static final String TAG_INFORMATION = "Information";
	public static final String TAG_PERSONAL = "PersonalCenterHostActivity";
	public static final String TAG_SCANNER = "BarcodeHostActivity";
	public static final String TAG_BOOKSHELF = "bookShelf";
	/**
	 * Holds the most recently created instance; startBookShelf and the alert dialogs use it
	 * instead of this.
	 */
	public static Context context;

	@Inject
	private IShelfDao shelfDao;
	@Inject
	private IBookDao bookDao;
	@Inject
	private SharedPreferences preferences;

	/**
	 * Created in onCreate rather than injected; only getSchoolInfo reads it.
	 */
	private SqliteSchoolsDao schoolsDao;

	@Inject
	private BookDownloadBridgeProvider bdBridgeProvider;

	private AnimationTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		context = this;
		// The cast only works if the main layout declares an AnimationTabHost as its tab host;
		// otherwise it throws ClassCastException.
		mTabHost = (AnimationTabHost) getTabHost();
		mTabHost.setOpenAnimation(true);
		mTabHost.setTabAnimation(new int[] { R.anim.alpha_in, R.anim.alpha_out,
				R.anim.alpha_in, R.anim.alpha_out });

		schoolsDao = new SqliteSchoolsDao(this);

		// without a current school (the process was restarted) the school is restored first
		if (SchoolHolder.getCurrentSchool() == null) {
			SchoolHolder
					.setCurrentSchool(((BelvoroRoboApplication) getApplication())
							.getILoginActivity().getSchoolInfo());
		}

		// addTab appends, so the call order here fixes whether home or library comes first.
		if (getIMainActivity().isMainFirst()) {
			addMainChannel();
			addLibraryChannel();
		} else {
			addLibraryChannel();
			addMainChannel();
		}

		// With the information tab hidden there are three tabs instead of four.
		if (!getIMainActivity().isInfoDataChannelHide())
			addInfoDataChannel();

		addPersonalChannel();

		mTabHost.setOnTabChangedListener(this);
		mTabHost.setOnTabSelectedListener(this);
		// Must run after every tab is added, because it styles only the indicator children that
		// already exist.
		initTabWidget();

		Intent intentService = new Intent(this, CoverService.class);
		startService(intentService);
		checkVersion();

		// Runs after all tabs exist so the saved tag can be matched to a tab.
		if (savedInstanceState != null
				&& savedInstanceState.getString("currentTag") != null) {
			if(mTabHost != null){
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("currentTag"));
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to reopen the same tab after recreation.
		outState.putString("currentTag", MainActivity.this.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	private void addPersonalChannel() {
		Intent intent = new Intent(this, PersonalCenterHostActivity.class);
		intent.putExtra("url", WebInterfaces.CHANNEL_PERSONAL);
		addChannel(TAG_PERSONAL, createTabView(getIMainActivity()
				.getChannelPersonCenterBG()), intent);
	}

	private void addMainChannel() {
		Intent intent = new Intent(this, HomeHostActivity.class);
		addChannel(TAG_HOME,
				createTabView(getIMainActivity().getChannelMainBG()), intent);
	}

	/**
	 * The indicator view keeps the content intent as its tag.
	 */
	private void addChannel(String tag, View indicatorView, Intent intent) {
		indicatorView.setTag(intent);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicatorView)
				.setContent(intent));
	}

	private void addLibraryChannel() {
		Intent intent = new Intent(this, LibraryCatalog.class);

		// The catalog URL comes from the login activity's school info, not from SchoolHolder.
		intent.putExtra(
				"url",
				((BelvoroRoboApplication) getApplication())
						.getILoginActivity().getSchoolInfo().getOpacUrl());
		addChannel(TAG_LIBRARY,
				createTabView(getIMainActivity().getChannelLibraryBG()), intent);
	}

	/**
	 * Unlike the other tabs, its icon is a fixed drawable rather than one chosen through
	 * iMainActivity.
	 */
	protected void addInfoDataChannel() {
		Intent intent = new Intent(this, InformationData.class);
		intent.putExtra("url", WebInterfaces.CHANNEL_INFORMATION_DATA);
		addChannel(TAG_INFORMATION, createTabView(R.drawable.tab_btn_info_selector),intent);
	}

	protected View createTabView(final int drawableId) {
		View tabIndicator = getLayoutInflater().inflate(R.layout.tab_view,
				null);
		ImageView tabImg = (ImageView) tabIndicator
				.findViewById(R.id.tabImageView);
		tabImg.setImageResource(drawableId);
		tabImg.setScaleType(getIMainActivity().getTabBtnImageScaleType());
		return tabIndicator;
	}

	/**
	 * Replaces each indicator's background with the shared tab button selector.
	 */
	protected void initTabWidget() {
		TabWidget tabWidget = getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_button_selector);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	public void setCurrentTabByTag(String tabId) {
		// Skips the switch when the requested tab is already showing.
		if (!mTabHost.getCurrentTabTag().equals(tabId)) {
			mTabHost.setCurrentTabByTag(tabId);
		}
	}

	public String getCurrentTabTag() {
		return mTabHost.getCurrentTabTag();
	}

	/**
	 * A finishing child tab activity does not close the screen directly; instead the user
	 * confirms, and Yes finishes this activity, stops CoverService and ends the process with
	 * System.exit(0), while No just dismisses the dialog.
	 */
	@Override
	public void finishFromChild(Activity child) {
		AlertDialog dialog;
		DialogInterface.OnClickListener onClickListener;

		onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
				Intent intentService = new Intent(MainActivity.this,
						CoverService.class);
				MainActivity.this.stopService(intentService);
				System.exit(0);
			}
		};
		dialog = new AlertDialog.Builder(context).setTitle(R.string.notice)
				.setMessage(R.string.sure_to_exit)
				.setPositiveButton(R.string.yes, onClickListener)
				.setNegativeButton(R.string.no, null).create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back is delegated to the current tab's child; when there is none, nothing happens and
		// this activity stays open.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity != null)
			activity.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_PATH_REQUEST:
			Log.i(TAG, "resultCode:" + resultCode);
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.i(TAG, "onActivityResult getting download...");
				// following is for bookDownload
				int usestyle = data.getIntExtra("usestyle", -1);
				PathResponse response = (PathResponse) data
						.getSerializableExtra("response");
				String bookUrl = data.getStringExtra("bookProtocal");
				Log.i(TAG, "usestyle = " + usestyle);
				boolean result;
				if (usestyle == 1) {
					// Open it online
				} else if (usestyle == 2) {
					// Download

					result = proccesPathResponse(response, bookUrl);

					if (result) {
						startBookShelf();
					} else {
						Log.i(TAG, "proccessPathResponse0() is false");
					}

				}
				break;
			case RESULT_CODE_BOOKSHELF:
				// 跳转到书架
					startBookShelf();
				break;
			// The result codes match HTTP status numbers: 0x0190 is 400, 0x0194 is 404 and 0x01f4
			// is 500, while 0x0384 (900) shows the connection error.
			case 0x0190:
				AlertDialogUtil.alert(context, R.string.error,
						R.string.http_error_400);
				break;
			case 0x0194:
				AlertDialogUtil.alert(context, R.string.error,
						R.string.http_error_404);
				break;
			case 0x01f4:
				AlertDialogUtil.alert(context, R.string.error,
						R.string.http_error_500);
				break;
			case 0x0384:
				AlertDialogUtil.alert(context, R.string.error,
						R.string.http_error_connect);

			}
			break;
		}
		// Called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies the path response into a new Book and queues its download, returning true only when a
	 * pdz URL exists, the ssid is nonzero and no exception is thrown while adding the task.
	 */
	private boolean proccesPathResponse(PathResponse resData,
			String bookProtocol) {
		boolean result = false;
		Book book = new Book();
		book.title = resData.getBookName();
		book.author = resData.getAuthor();
		// An ssid that parses to 0 skips the download below.
		book.ssid = StringUtil.parseInt(resData.getSSId());
		book.publisher = resData.getPublisher();
		book.publishdate = resData.getPublishDate();
		book.pageNum = resData.getPages();
		book.bookProtocol = bookProtocol;

		if (resData.getMediaType() != null
				&& resData.getMediaType().equals("book/epubpdg")) {
			// Only the "book/epubpdg" media type sets a type here; other types keep Book's
			// default.
			book.bookType = 5;
		}

		String bookUrl = resData.getPdzUrl();
		if (bookUrl != null && book.ssid != 0) {
			try {
				// 对路径最后一段进行编码
				int index = bookUrl.lastIndexOf('/');
				// Only the last path segment is URL-encoded, so ".../d/a b.pdz" becomes
				// ".../d/a+b.pdz" while the slashes before it stay as they are.
				if (index > -1) {
					String path = bookUrl.substring(0, index + 1);
					String file = bookUrl.substring(index + 1);
					bookUrl = path
							+ URLEncoder.encode(file, "utf-8");
				}

				// 添加下载task
				BookDownloadManager.DownloadHandler handler = bdBridgeProvider.addDownloadTask(book,
						new URI(bookUrl),
						new BookDownloadManager.PdzListenerAdapter() {
							// On download start the book gets the "classify" preference (null if
							// unset), is updated and added to the shelf, and the listener then
							// detaches itself from the book's event adapter if one exists.
							@Override
							public void onStart(Book book,
									BookDownloadManager.DownloadHandler pdzDownloadTask) {
								// 为书籍分配分类id
								String classifyId = preferences.getString(
										"classify", null);
								Log.v(TAG,
										"proccesPathResponse bdBridgeProvider.addDownloadTask  BookDownloadManager.PdzListenerAdapter()");
								book.classify = classifyId;
								bookDao.update(book); // a row written when it was read online gets the download's type
								shelfDao.insert(book);
								BookDownloadManager.DownloadEventAdapter eventAdapter = BookDownloadManager
										.getEventAdapter(book);
								if (eventAdapter != null) {
									eventAdapter.removeListener(this);
								}
							}
						});

				// 开始下载task
				if (handler != null) {
					handler.start();
				}
				// Set even when handler is null, so the caller still opens the bookshelf.
				result = true;
			} catch (IOException e) {
				Log.e(TAG, "", e);
			} catch (URISyntaxException e) {
				Log.e(TAG, "", e);
			}
		}

		return result;
	}

	/**
	 * The tab switch comes first so the personal host is the visible tab when the bookshelf is
	 * pushed into it.
	 */
	protected void startBookShelf() {
		Intent intent = new Intent(this, BookShelf.class);

		((MainActivity) context).setCurrentTabByTag(TAG_PERSONAL);
		((IHostActivity) PersonalCenterHostActivity.context).switchActivity(
				"com.belvoro.capitallib.bookshelf.BookShelf", intent);
	}

	@Override
	public void onTabSelected(boolean isFocused) {
		// When called with false, the current tab's host goes back to its first activity.
		if(!isFocused){
		((IHostActivity) getLocalActivityManager().getCurrentActivity()).backToFirst();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with destroy in onStop, so the bridge exists only while the activity is started.
		bdBridgeProvider.bridge(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		bdBridgeProvider.destroy();
	}

	public void checkVersion() {
		String message;
		AlertDialog.Builder alert;

		// Prompts only when checking is enabled and the server version is newer; cancelling sets
		// checkUpdate to 0, so later calls in the same process do not prompt again.
		if (Global.checkUpdate != 0
				&& Global.localVersion < Global.serverVersion) {
			message = getString(R.string.update_tip1) + Global.verName + "\n\n"
					+ getString(R.string.update_tip2) + "\n"
					+ Global.updateInfo;

			alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.update_title))
					.setMessage(message)
					.setPositiveButton(getString(R.string.update_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(MainActivity.this,
											UpdateService.class);
									intent.putExtra("titleId", R.string.app_name);
									startService(intent);

									StatWrapper.onAppUpdate(MainActivity.this);
								}
							})
					.setNegativeButton(getString(R.string.update_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Global.checkUpdate = 0;
									dialog.dismiss();
								}
							});

			alert.create().show();
		}
	}

	public void reLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns true only when a saved school id other than -1 is found in the local DAO, and in
	 * that case it also sets the current school.
	 */
	public boolean getSchoolInfo() {
		boolean result = false;

		int schoolId = SaveLoginInfo.getSchoolId(this);
		if (schoolId != -1) {
			SchoolInfo schoolInfo = schoolsDao.get(schoolId);
			if (schoolInfo != null) {
				SchoolHolder.setCurrentSchool(schoolInfo);
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "MainActivity on resume");
		StatWrapper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatWrapper.onPause(this);
	}

	/**
	 * Looked up from the application on each call, not cached.
	 */
	private iMainActivity getIMainActivity() {
		return ((BelvoroRoboApplication) getApplication()).getIMainActivity();
	}

	/**
	 * Supplied through the application; onCreate and createTabView consult it for tab order,
	 * information tab visibility and tab icons.
	 */
	public interface iMainActivity {
		/** 设置tab button icon的scaleType*/
		public ImageView.ScaleType getTabBtnImageScaleType();

		/** 设置'首页'button的icon*/
		public int getChannelMainBG();

		/** 设置'图书馆'button的icon*/
		public int getChannelLibraryBG();

		/** 设置'个人'button的icon*/
		public int getChannelPersonCenterBG();

		/** 当返回true时，隐藏Information button；否则，显示*/
		public boolean isInfoDataChannelHide();

		/** 当返回true时，'首页'button在'图书馆'button之前；否则，互换位置*/
		public boolean isMainFirst();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
