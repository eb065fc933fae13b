package com.belvoro.capitallib.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved login (user, password, school) and the version of the stored school list, kept in
 * the app's private preferences.
 */
public class SaveLoginInfo {
	private static final String PREFS = "login_info";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String SCHOOL_ID = "schoolId";
	private static final String VERSION_CODE = "versionCode";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The saved user name, "" when none. */
	public static String getUsername(Context context) {
		return prefs(context).getString(USERNAME, "");
	}

	/** The saved password, "" when none. */
	public static String getPassword(Context context) {
		return prefs(context).getString(PASSWORD, "");
	}

	/** The saved school's id, -1 when none. */
	public static int getSchoolId(Context context) {
		return prefs(context).getInt(SCHOOL_ID, -1);
	}

	public static void saveUserInfo(Context context, String username, String password, int schoolId) {
		prefs(context).edit().putString(USERNAME, username).putString(PASSWORD, password)
				.putInt(SCHOOL_ID, schoolId).commit();
	}

	public static void removePassword(Context context) {
		prefs(context).edit().remove(PASSWORD).commit();
	}

	/** The version of the stored school list, "" when none. */
	public static String getVersionCode(Context context) {
		return prefs(context).getString(VERSION_CODE, "");
	}

	public static void saveVersionCode(Context context, String versionCode) {
		prefs(context).edit().putString(VERSION_CODE, versionCode).commit();
	}
}
