package com.belvoro.capitallib.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

/**
 * Follows the storage that is mounted besides the device's own external storage: the library's
 * extension storage, whose books are the library's and never deleted from disk by the shelf.
 */
public class StorageChangeReceiver extends BroadcastReceiver {
	private static String extInfoDir;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null)
			return;
		String path = intent.getData().getPath();
		if (path == null || path.equals(Environment.getExternalStorageDirectory().getPath()))
			return;
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
			extInfoDir = path;
		else if (path.equals(extInfoDir))
			extInfoDir = null;
	}

	/**
	 * The extension storage's path, or null when none is mounted.
	 */
	public String getExtInfoDirs() {
		return extInfoDir;
	}
}
