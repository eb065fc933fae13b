/*
 * Supplies the app's dependency-injection bindings. The instance configure maps the shelf, book,
 * classify and recent-book interfaces to concrete classes and registers shared singletons.
 * createModule builds a separate module that prepares the home folder on disk and binds the
 * supplied default cover bitmap. BookShelf is provided per context through the activity provider,
 * and it is also the provider for the book-view event adapter. Both modules read
 * ConstantModule.homeFolder, so that field must be set before either one configures.
 */
package com.belvoro.capitallib;

import android.graphics.Bitmap;

import com.elnoren.download.dao.ShelfDao;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IClassifyDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.belvoro.capitallib.bookshelf.BookAdapter;
import com.belvoro.capitallib.bookshelf.BookOperation;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.bookshelf.dao.ClassifyDao;
import com.belvoro.capitallib.bookshelf.dao.RecentBookDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.config.AbstractAndroidModule;
import roboguice.inject.ActivityProvider;
import roboguice.inject.ContextScoped;

public class BelvoroModule extends AbstractAndroidModule {

	@Override
	protected void configure() {
        bind(BookAdapter.class);
        bind(IClassifyDao.class).to(ClassifyDao.class);
        bind(IRecentBookDao.class).to(RecentBookDao.class);
        // The adapter is obtained from a BookShelf instance acting as its provider, and is scoped
        // to the current context like BookShelf itself.
        bind(BookOperation.BookViewEventAdapter.class).toProvider(BookShelf.class).in(ContextScoped.class);
        bind(BookShelf.class).toProvider((Class)ActivityProvider.class).in(ContextScoped.class);
        // One list is created when the module configures, so every injection point named
        // cloudSearchHistory shares the same entries.
        bind(List.class).annotatedWith(Names.named("cloudSearchHistory")).toInstance(new ArrayList<>());
        bind(IShelfDao.class).to(ShelfDao.class);
        bind(IBookDao.class).to(SqliteBookDao.class);
        // Binds the File that ConstantModule.homeFolder holds at configure time; reassigning the
        // static field later does not change the injected value.
        bind(File.class).annotatedWith(Names.named("homeFolder")).toInstance(ConstantModule.homeFolder);
        // A single cache instance is shared by every injection of CoverBitmapCache.
        bind(CoverBitmapCache.class).toInstance(new CoverBitmapCache(100));
	}
	
	public static com.google.inject.Module createModule(final Bitmap defaultCover) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                // The folder must exist before the marker is created, since createNewFile fails
                // when its parent directory is missing.
                if (!ConstantModule.homeFolder.exists())
                    ConstantModule.homeFolder.mkdirs();
                // On Android an empty .nomedia file tells media scanners to skip this folder's
                // images. A failure to create it is only logged, and configuration continues.
                File nomedia = new File(ConstantModule.homeFolder, ".nomedia");
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The bitmap is decoded by the caller once, so every injection of defaultCover
                // gets the same object.
                bind(Bitmap.class).annotatedWith(Names.named("defaultCover")).toInstance(defaultCover); 
            }
        };
    }

}
