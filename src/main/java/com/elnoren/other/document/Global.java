package com.elnoren.other.document;

/**
 * The app's version and what the update check found. checkUpdate is not 0 when the user should be
 * asked to update.
 */
public class Global {
	public static int localVersion;
	public static int serverVersion;
	public static int checkUpdate;
	public static String verName;
	public static String updateInfo;
	public static String apkUrl;
}
