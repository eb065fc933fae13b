/*
 * Runs a path request on its own thread and delivers the outcome on the UI thread through this
 * Handler. Subclasses override proccesPathResponse for the answer; onException shows a toast
 * unless alert is off. Set the context and the path client before calling execute().
 */
package com.elnoren.pathserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.belvoro.capitallib.R;

/**
 * Runs a path request off the UI thread and hands its outcome back on the UI thread:
 * proccesPathResponse on success, onException (code and, if any, the answer) on failure. With
 * alert on, a failure is shown. Message 1 tells that the book's download has started.
 */
public class AsynPathRequestHelper extends Handler {
	private static final long READY_WAIT_MS = 5000;
	private Context context;
	private AsynPathRequest pathClient;
	private boolean alert = true;

	/**
	 * Bound to the main looper, so post() and handleMessage run on the UI thread whatever thread
	 * built the helper.
	 */
	public AsynPathRequestHelper() {
		super(Looper.getMainLooper());
	}

	public AsynPathRequestHelper setContext(Context context) {
		this.context = context;
		return this;
	}

	public AsynPathRequestHelper setPathClient(AsynPathRequest pathClient) {
		this.pathClient = pathClient;
		return this;
	}

	public AsynPathRequestHelper setAlert(boolean alert) {
		this.alert = alert;
		return this;
	}

	public void execute(final String bookProtocol) {
		new Thread(new Runnable() {
			public void run() {
				long end = SystemClock.uptimeMillis() + READY_WAIT_MS;
				// After at most five seconds the request goes ahead even if the client is not
				// ready; request() reports any failure to reach the server as CONNECT_ERROR.
				while (!pathClient.getClient().isReady() && SystemClock.uptimeMillis() < end)
					SystemClock.sleep(20);
				try {
					final PathResponse response = pathClient.request(bookProtocol, null, null);
					post(new Runnable() {
						public void run() {
							proccesPathResponse(bookProtocol, response);
						}
					});
				} catch (final AsynPathRequest.PathRequestException e) {
					Log.w("AsynPathRequestHelper", bookProtocol, e);
					post(new Runnable() {
						public void run() {
							// The answer is always null here, because a failed request yields no
							// PathResponse.
							onException(e.getCode(), null);
						}
					});
				}
			}
		}, "path-request").start();
	}

	protected void proccesPathResponse(String bookProtocol, PathResponse response) {
	}

	protected void onException(int httpCode, PathResponse response) {
		if (alert) {
			// Only 400, 500 and CONNECT_ERROR have their own text; any other code, for example
			// 404, shows the general error.
			int text = httpCode == 400 ? R.string.pathserver_http_error_400
					: httpCode == 500 ? R.string.pathserver_http_error_500
					: httpCode == AsynPathRequest.CONNECT_ERROR ? R.string.pathserver_http_error_connect
					: R.string.pathserver_error;
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Any message other than 1 is ignored.
		if (msg.what == 1)
			Toast.makeText(context, R.string.dl_notify_msg, Toast.LENGTH_SHORT).show();
	}
}
