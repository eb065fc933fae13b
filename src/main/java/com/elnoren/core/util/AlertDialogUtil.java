/*
 * Each helper builds and shows the dialog at once; the OK button has no listener, so pressing it
 * only dismisses the dialog.
 */
package com.elnoren.core.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in a dialog with one OK button.
 */
public final class AlertDialogUtil {

	private AlertDialogUtil() {
	}

	public static void alert(Context context, int titleId, int messageId) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	public static void alert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
