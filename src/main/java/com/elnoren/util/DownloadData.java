package com.elnoren.util;

import android.util.Log;

import com.belvoro.capitallib.WebInterfaces;
import com.elnoren.core.HttpAsyncClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Fetches a file over HTTP: as a stream, or into a local file through the app's HTTP client. A
 * file is written only from a 200 answer, so a failed fetch leaves it as it was.
 */
public class DownloadData {
	private static final String TAG = "DownloadData";

	/**
	 * The URL of a book's contents XML on the library's book server.
	 */
	public static String getCatUrl(String ssid) {
		return "http://" + WebInterfaces.BOOK_DOMAIN + "/views/specific/mobilejson/bookcat.jsp?ssid=" + ssid;
	}

	/**
	 * Opens the body of url. Throws for a failed connection or an answer other than 200.
	 */
	public InputStream download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn.getInputStream();
	}

	/**
	 * Starts fetching url into file and returns at once.
	 */
	public void download(HttpAsyncClient client, String url, final File file) {
		client.execute(new HttpGet(url), new HttpAsyncClient.CompletedCallback() {
			@Override
			public void completed(HttpUriRequest request, HttpResponse response, Object attachment) {
				try {
					save(response, file);
				} catch (IOException e) {
					Log.e(TAG, "saving " + request.getURI() + " failed", e);
				}
			}

			@Override
			public void failed(HttpUriRequest request, Exception e, Object attachment) {
				Log.e(TAG, "download of " + request.getURI() + " failed", e);
			}
		});
	}

	/**
	 * Fetches url into file and returns when the file is written.
	 */
	public void downloadSync(HttpAsyncClient client, String url, File file)
			throws IOException, InterruptedException, ExecutionException {
		HttpResponse response = client.execute(new HttpGet(url)).get();
		save(response, file);
	}

	private static void save(HttpResponse response, File file) throws IOException {
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
			Log.d(TAG, "not saved: " + response.getStatusLine());
			return;
		}
		InputStream in = entity.getContent();
		File part = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			in.transferTo(out);
		} finally {
			out.close();
			in.close();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("could not replace " + file);
		}
	}
}
