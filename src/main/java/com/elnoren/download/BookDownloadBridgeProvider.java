package com.elnoren.download;

import com.elnoren.download.dao.BookDownloadManager;
import com.elnoren.download.dao.BookDownloadManager.DownloadHandler;
import com.elnoren.download.dao.BookDownloadManager.PdzListener;
import com.elnoren.download.dao.BookDownloadManager.PdzListenerAdapter;
import com.elnoren.http.AbsServiceProvider;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Inject;
import com.belvoro.capitallib.bookshelf.util.UtilBookshelf;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Binds the book download service and adds downloads to it. A book whose download ends gets
 * its shelf entry marked complete.
 */
public class BookDownloadBridgeProvider extends AbsServiceProvider {

	@Inject
	private IShelfDao shelfDao;

	@Override
	protected String getAction() {
		return ConstantModule.BookDownloadManagerAction;
	}

	public DownloadHandler addDownloadTask(Book book, URI uri) throws IOException {
		return addDownloadTask(book, null, uri, null, true);
	}

	public DownloadHandler addDownloadTask(Book book, URI uri, PdzListener listener)
			throws IOException {
		return addDownloadTask(book, null, uri, listener, true);
	}

	/**
	 * @param saveTo the book file; null for the book's own place (UtilBookshelf.getBookFile)
	 * @param resume go on from the bytes an earlier download of the book left
	 */
	public DownloadHandler addDownloadTask(Book book, File saveTo, URI uri,
			PdzListener listener, boolean resume) throws IOException {
		DownloadHandler handler = BookDownloadManager.addDownloadTask(book,
				saveTo != null ? saveTo : UtilBookshelf.getBookFile(book), uri, listener, resume);
		BookDownloadManager.getEventAdapter(book).addListener(completedMarker);
		return handler;
	}

	private final PdzListener completedMarker = new PdzListenerAdapter() {
		@Override
		public void onCompleted(Book book, File file) {
			shelfDao.updateCompletedFlag(book.ssid);
		}
	};
}
