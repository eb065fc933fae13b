/*
 * Sets up the shared library application for one school. It fills ConstantModule with storage
 * paths, intent actions and provider URIs, and points WebInterfaces at this app's servers once
 * creation is done. It also hands the shared activities small callback objects that supply layout
 * choices, drawables, visibility flags and the school's login record. The superclass decides when
 * initGlobalVariables and each getter are called. Each getter builds a new anonymous object per
 * call, and every value it returns is fixed. The empty checkUpdate override means no update check
 * runs.
 */
package com.belvoro.xajd;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.elnoren.other.util.ConstantModule;
import com.google.inject.Module;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.LoginActivity;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.PersonalCenter;
import com.belvoro.capitallib.ui.WebViewer;

import java.io.File;
import java.util.List;

public class XAJDRoboApplication extends BelvoroRoboApplication {

	/**
	 * The values here are identical to those in BooksProviderMgr.initGlobalVariables. Change both
	 * together so the two paths keep producing the same global state.
	 */
	@Override
	protected void initGlobalVariables() {
		ConstantModule.isLibrary = false;
		// As in the other class, the folder name here is written separately from the Users path
		// below it.
		ConstantModule.homeFolder = new File(
				Environment.getExternalStorageDirectory(),
				"elnoren/iXAJDLibrary");
		ConstantModule.USER_AGENT = "SSREADER/3.9.4.2010_ANDROID_2.6";
		ConstantModule.SS_VER = "android2.2_SSREADER/4.0.0.0001";
		ConstantModule.ReaderExAction = "com.elnoren.reader.ReaderEx";
		ConstantModule.packageName = "com.belvoro.xajd";
		ConstantModule.RebootActivityName = "com.belvoro.capitallib.ui.LoginActivity";
		// Equals homeFolder's path plus /Users/. With storage at /sdcard it becomes
		// /sdcard/elnoren/iXAJDLibrary/Users/.
		ConstantModule.USER_ROOT_DIR = Environment
				.getExternalStorageDirectory()
				+ "/elnoren/iXAJDLibrary/Users/";
		ConstantModule.PathRequestActivityAction = "com.elnoren.pathserver.PathRequestActivity";

		// 图书馆相关的ACTION
		ConstantModule.BookShelfAction = "com.belvoro.xajd.bookshelf.BookShelf";
		ConstantModule.HttpServerAction = "com.belvoro.xajd.HttpAsyncService";
		ConstantModule.BookDownloadManagerAction = "com.belvoro.xajd.SsreaderBookDownloadManager";

		ConstantModule.HostActivityAction = "com.belvoro.capitallib.ui.LocalResourceHostActivity";
		ConstantModule.SettingsActivityAction = "com.elnoren.widget.SettingsActivity";
		ConstantModule.SettingsActivityItemAccount = 0;

		ConstantModule.BooksProviderModel_ALL_BOOKS_URI = Uri
				.parse("content://com.belvoro.xajd.dao/books");
		ConstantModule.BooksProviderModel_BOOK_BY_ID_URI = Uri
				.parse("content://com.belvoro.xajd.dao/book/");

		ConstantModule.ProviderPackage = "com.belvoro.xajd.dao";
		ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S = Uri
				.parse("content://com.belvoro.xajd.dao/shelf/simple/books");
		ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S = Uri
				.parse("content://com.belvoro.xajd.dao/shelf/simple/book/");
		ConstantModule.ShlefProviderModel_ALL_BOOKS_URI = Uri
				.parse("content://com.belvoro.xajd.dao/shelf/books");
		ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI = Uri
				.parse("content://com.belvoro.xajd.dao/shelf/book/");
	}


	@Override
	public void onCreate() {
		// The superclass setup runs first, so anything it builds from WebInterfaces sees the
		// earlier domains. The assignments below then overwrite them.
		super.onCreate();
		WebInterfaces.DOMAIN = "wap.library.example";
		WebInterfaces.BOOK_DOMAIN = "book1.library.example";
		WebInterfaces.ENG_DOMAIN = "eng.library.example";
		WebInterfaces.JOUR_DOMAIN = "jour.library.example";
		WebInterfaces.NP_DOMAIN = "newspaper.library.example";
		WebInterfaces.QW_DOMAIN = "qw.library.example";
		WebInterfaces.WAP_DOMAIN = "mc.library.example";
		// This is called only after all seven domains are set, so whatever it rebuilds sees the
		// full new set, not a mix of old and new.
		WebInterfaces.resetWebInterfaces();
	}

	/**
	 * Empty on purpose in effect: this app does nothing when the superclass asks for an update
	 * check.
	 */
	@Override
	protected void checkUpdate() {
	}

	/**
	 * Passes the list straight to the superclass and adds no modules of its own.
	 */
	@Override
	protected void addSuperModule(List<Module> modules) {
		super.addSuperModule(modules);
	}

	@Override
	public MainActivity.iMainActivity getIMainActivity() {
		// A fresh object is built on every call. Since every method returns a constant, callers
		// get the same answers whether they keep it or fetch a new one.
		return new MainActivity.iMainActivity() {

			@Override
			public ImageView.ScaleType getTabBtnImageScaleType() {
				return ImageView.ScaleType.FIT_CENTER;
			}

			@Override
			public boolean isInfoDataChannelHide() {
				return true;
			}

			@Override
			public int getChannelLibraryBG() {
				return R.drawable.tab_btn_library_selector_new;
			}

			@Override
			public int getChannelMainBG() {
				return R.drawable.tab_btn_main_selector_new;
			}

			@Override
			public int getChannelPersonCenterBG() {
				return R.drawable.tab_btn_personal_selector_new;
			}

			@Override
			public boolean isMainFirst() {
				return true;
			}

		};
	}

	@Override
	public WebViewer.IWebViewer getIWebViewer() {
		return new WebViewer.IWebViewer() {

			@Override
			public int getTopToolBarBackgroudRes() {
				return R.drawable.standard_toolbar_background_new;
			}

		};
	}

	@Override
	public LoginActivity.ILoginActivity getILoginActivity() {
		// The login screen gets a touchable login button, a visible version text and a hidden
		// logo.
		return new LoginActivity.ILoginActivity() {

			@Override
			public boolean isBtnLoginOnTouchAble() {
				return true;
			}

			@Override
			public int getTvVersionVisibility() {
				return View.VISIBLE;
			}

			@Override
			public int getIvLogoVisiblility() {
				return View.GONE;
			}

			@Override
			public SchoolInfo getSchoolInfo() {
				// A new record is built on each call from an id of 63, a display name, a logo URL
				// and a search URL. setDomain then stores the same host that the search URL uses,
				// so the two must be edited together.
				SchoolInfo schoolInfo = new SchoolInfo(63, "示例学院",
						"http://wap.library.example/images/logos/schools/63/logo_phmbl_m.png",
						"http://203.0.113.31/sms/opac/search/showiphoneSearch.action");
				schoolInfo.setDomain("203.0.113.31");
				return schoolInfo;
			}

		};
	}

	@Override
	public PersonalCenter.IPersonalCenter getIPersonalCenter() {
		return new PersonalCenter.IPersonalCenter() {

			@Override
			public int getBtnBookShelfVisibility() {
				return View.VISIBLE;
			}

		};
	}

	@Override
	public HomeActivity.IHomeActivity getIHomeActivity() {
		// As with the other getters, each call returns a new object with fixed answers.
		return new HomeActivity.IHomeActivity() {

			@Override
			public int getRlLogoBarVisibility() {
				return View.VISIBLE;
			}

			@Override
			public String getHomeTitleText() {
				// The title is looked up through the Application's getString on every call, so it
				// follows the resources for the current configuration.
				return getString(R.string.home_title);
			}

		};
	}
}
