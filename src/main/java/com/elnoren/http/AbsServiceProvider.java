package com.elnoren.http;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * Binds the app's own service that answers getAction(), and says when it is connected. It binds
 * through the application context, so a child activity of an ActivityGroup can use it too.
 */
public abstract class AbsServiceProvider implements ServiceConnection {

	private static final long READY_WAIT_MS = 5000;

	private Context context;

	private volatile boolean connected;

	protected abstract String getAction();

	public boolean isReady() {
		return connected;
	}

	public void bridge(Context ctx) {
		context = ctx.getApplicationContext();
		Intent intent = new Intent(getAction()).setPackage(context.getPackageName());
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		if (context != null) {
			context.unbindService(this);
			context = null;
		}
		connected = false;
	}

	/**
	 * Waits, for a few seconds at most, until isReady().
	 */
	public void awaitForReady() {
		long end = SystemClock.uptimeMillis() + READY_WAIT_MS;
		while (!isReady() && SystemClock.uptimeMillis() < end) {
			SystemClock.sleep(20);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		connected = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		connected = false;
	}
}
