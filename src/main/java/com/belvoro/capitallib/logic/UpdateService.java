/*
 * Runs one download per start. onStartCommand resolves the notification title, shows a start
 * notification, then starts a thread that fetches Global.apkUrl into update.apk in
 * ConstantModule.homeFolder. On success it posts a notification that opens the installer and also
 * starts the installer at once; on failure it posts an error notification. Both paths end with
 * stopSelf(startId).
 */
package com.belvoro.capitallib.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.elnoren.other.document.Global;
import com.elnoren.other.util.ConstantModule;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.util.NetUtil;

import java.io.File;

/**
 * Downloads the new version of the app (Global.apkUrl, read from the update file) into the home
 * folder, with a notification titled by the string "titleId", then offers to install it.
 */
public class UpdateService extends Service {

	/**
	 * Every notification uses this one id, so each one replaces the previous one instead of
	 * stacking.
	 */
	private static final int NOTIFY_ID = 0x7570;

	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Both a null intent and a missing "titleId" extra fall back to the app name, the latter
		// through getIntExtra's default.
		final String title = getString(intent == null ? R.string.app_name
				: intent.getIntExtra("titleId", R.string.app_name));
		// Read once on the starting thread, so the download uses this copy even if Global.apkUrl
		// changes afterwards.
		final String apkUrl = Global.apkUrl;
		notify(title, getString(R.string.update_dl_start), null);
		new Thread() {
			public void run() {
				File apk = new File(ConstantModule.homeFolder, "update.apk");
				// Creates the home folder when it is missing so the file can be written there.
				apk.getParentFile().mkdirs();
				// A null URL, or a downloadFile result of 0 or less, counts as failure.
				if (apkUrl != null && NetUtil.downloadFile(apkUrl, apk) > 0) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The qualifier is needed inside this Thread subclass: a bare notify would be
					// looked up on Thread, find only Object.notify, and fail to compile.
					UpdateService.this.notify(title, getString(R.string.update_notify_complete),
							PendingIntent.getActivity(UpdateService.this, 0, install, PendingIntent.FLAG_IMMUTABLE));
					// The FLAG_ACTIVITY_NEW_TASK added above is what lets a Service, which has no
					// activity task of its own, start this activity.
					startActivity(install);
				} else {
					UpdateService.this.notify(title, getString(R.string.update_notify_error), null);
				}
				stopSelf(startId);
			}
		}.start();
		// If the process is killed mid-download, the system does not restart the service, so the
		// download is not retried.
		return START_NOT_STICKY;
	}

	private void notify(String title, String text, PendingIntent action) {
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
				.setContentText(text).setTicker(text).setAutoCancel(true);
		if (action != null) {
			builder.setContentIntent(action);
		}
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
}
