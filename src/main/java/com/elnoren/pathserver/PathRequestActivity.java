package com.elnoren.pathserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elnoren.core.util.StringUtil;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.reader.ReaderEx;
import com.google.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.net.URI;

/**
 * Resolves a book protocol (extra "bookProtocal") on the path server while the loading screen
 * shows. Its usestyle 1 opens the book online in the reader ("readerIntent", else the action
 * "readerAction"); 2 is a download, which the caller does. The result: RESULT_OK with usestyle,
 * response and bookProtocal, or the HTTP status of a failed request (AsynPathRequest.CONNECT_ERROR
 * when no server answered).
 */
public class PathRequestActivity extends LoadingActivity {
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	@Inject
	private AsynPathRequest pathClient;
	@Inject
	private IBookDao bookDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpClientProvider.bridge(this);
		pathClient.setClient(httpClientProvider);
		loading();
	}

	@Override
	protected void onDestroy() {
		httpClientProvider.destroy();
		super.onDestroy();
	}

	@Override
	protected int process(Intent result) {
		Intent intent = getIntent();
		String bookProtocol = intent.getStringExtra("bookProtocal");
		int usestyle = -1;
		try {
			for (NameValuePair p : URLEncodedUtils.parse(new URI(bookProtocol), "gbk")) {
				if (p.getName().equals("usestyle"))
					usestyle = StringUtil.parseInt(p.getValue());
			}
		} catch (Exception e) {
			return 400;
		}
		if (!httpClientProvider.isReady())
			httpClientProvider.awaitForReady();
		PathResponse response;
		try {
			response = pathClient.request(bookProtocol, intent.getStringExtra("userName"),
					intent.getStringExtra("uniqueId"));
		} catch (AsynPathRequest.PathRequestException e) {
			return e.getCode();
		}
		if (usestyle != 2)
			openReader(intent, bookProtocol, response);
		result.putExtra("usestyle", usestyle);
		result.putExtra("response", response);
		result.putExtra("bookProtocal", bookProtocol);
		return Activity.RESULT_OK;
	}

	/**
	 * Opens the book online: the reader gets the answer (resdata) and the book, read with
	 * fromType 1; a chapter's page_type and page_no go along.
	 */
	private void openReader(Intent intent, String bookProtocol, PathResponse response) {
		Book book = ReaderEx.onlineBook(bookDao, bookProtocol, response);
		Intent reader = intent.getParcelableExtra("readerIntent");
		if (reader == null)
			reader = new Intent(intent.getStringExtra("readerAction")).setPackage(getPackageName());
		Bundle bundle = new Bundle();
		bundle.putInt("readtype", 1);
		bundle.putSerializable("resdata", response);
		reader.putExtras(bundle);
		reader.putExtra("fromType", 1);
		reader.putExtra("bookProtocal", bookProtocol);
		reader.putExtra("bookInfo", book);
		if (intent.hasExtra("page_type")) {
			reader.putExtra("page_type", intent.getIntExtra("page_type", 0));
			reader.putExtra("page_no", intent.getIntExtra("page_no", 0));
		}
		startActivity(reader);
	}
}
