package com.belvoro.capitallib.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Message;

import com.belvoro.capitallib.util.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches cover images in the background and keeps them by URL while the main screen runs.
 * Screens reach the running service through the static context.
 */
public class CoverService extends Service {

	public static Context context;

	private final Map<String, Bitmap> covers = new ConcurrentHashMap<String, Bitmap>();

	private ExecutorService executor;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newFixedThreadPool(3);
		context = this;
	}

	@Override
	public void onDestroy() {
		context = null;
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The cover already fetched for url, or null; never waits.
	 */
	public Bitmap getCover(String url) {
		return url == null ? null : covers.get(url);
	}

	/**
	 * Fetches url unless it is cached, then sends msg as the caller built it.
	 */
	public void downloadCover(final String url, final Message msg) {
		executor.execute(new Runnable() {
			public void run() {
				if (url != null && !covers.containsKey(url)) {
					try {
						Bitmap cover = JsonParser.getCoverImage(url);
						if (cover != null)
							covers.put(url, cover);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				msg.sendToTarget();
			}
		});
	}
}
