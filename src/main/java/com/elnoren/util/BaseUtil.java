package com.elnoren.util;

import android.os.Build;

public class BaseUtil {

	/**
	 * The API level of the system the app runs on.
	 */
	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}
}
