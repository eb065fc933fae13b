/*
 * Fills the shared static fields in ConstantModule when the superclass calls initGlobalVariables,
 * so that the common bookshelf code uses this app's storage folder, intent actions and content
 * provider URIs. It assigns exactly the same values as XAJDRoboApplication.initGlobalVariables, so
 * whichever path runs leaves the same global state.
 */
package com.belvoro.xajd;

import android.net.Uri;
import android.os.Environment;

import com.elnoren.other.util.ConstantModule;

import java.io.File;

public class BooksProviderMgr extends
        com.belvoro.capitallib.bookshelf.dao.BooksProviderMgr {

    /**
     * This only assigns statics. Any code that read ConstantModule before this call ran keeps
     * whatever value it already copied.
     */
    @Override
    protected void initGlobalVariables() {
        ConstantModule.isLibrary = false;
        // homeFolder and USER_ROOT_DIR are each built from the storage root on their own, so
        // renaming the folder means editing both strings.
        ConstantModule.homeFolder = new File(
                Environment.getExternalStorageDirectory(),
                "elnoren/iXAJDLibrary");
        ConstantModule.USER_AGENT = "SSREADER/3.9.4.2010_ANDROID_2.6";
        ConstantModule.SS_VER = "android2.2_SSREADER/4.0.0.0001";
        ConstantModule.ReaderExAction = "com.elnoren.reader.ReaderEx";
        ConstantModule.packageName = "com.belvoro.xajd";
        ConstantModule.RebootActivityName = "com.belvoro.capitallib.ui.LoginActivity";
        // This is homeFolder's path plus Users/, with a trailing slash so names can be appended.
        // With storage at /sdcard it is /sdcard/elnoren/iXAJDLibrary/Users/.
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
        // The simple and full shelf pairs differ only by the /simple path segment. Each pair has
        // an all-books URI and a by-id prefix.
        ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S = Uri
                .parse("content://com.belvoro.xajd.dao/shelf/simple/books");
        ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S = Uri
                .parse("content://com.belvoro.xajd.dao/shelf/simple/book/");
        ConstantModule.ShlefProviderModel_ALL_BOOKS_URI = Uri
                .parse("content://com.belvoro.xajd.dao/shelf/books");
        ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI = Uri
                .parse("content://com.belvoro.xajd.dao/shelf/book/");
    }

}
