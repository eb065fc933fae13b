package com.elnoren.reader.util;

import com.elnoren.other.util.ConstantModule;

import java.io.File;

/**
 * The reader's users: who reads now, where each user's files lie under USER_ROOT_DIR, and the
 * user store behind the binding and user-bound certificate checks. A reader opened for a user
 * (extra read) reads as that user; otherwise it reads as "unRegister" from the public folder.
 * The records (libInfo, bindingInfo, regCode, userId, userNameAll) are what the licence/binding
 * service grants a device; that service is not rebuilt here, so lookUp is its stand-in and always
 * refuses: every lookup answers null (no record) for every user and device.
 */
public class UsersUtil {
	private static final String UNREGISTER = "unRegister";
	private static final String PUBLIC = "public";

	private static boolean extraRead = false;
	private static String extraUserName = "";

	public static void setExtraRead(boolean read) {
		extraRead = read;
	}

	public static void setExtraUserName(String userName) {
		extraUserName = userName;
	}

	public static String getCurUserName() {
		if (extraRead && extraUserName != null && extraUserName.length() > 0) {
			return extraUserName;
		}
		return UNREGISTER;
	}

	public static String getUsersRootDir() {
		return ConstantModule.USER_ROOT_DIR;
	}

	public static String getPublicDir() {
		return new File(getUsersRootDir(), PUBLIC).getAbsolutePath();
	}

	/** The current user's folder; the public folder (ending "/public") for "unRegister". */
	public static String getCurUserRootDir() {
		String user = getCurUserName();
		if (user.equals(UNREGISTER)) {
			return getPublicDir();
		}
		return new File(getUsersRootDir(), user).getAbsolutePath();
	}

	public static String getUserNameAll(String userName, String did) {
		return lookUp(userName, did, "userNameAll");
	}

	public static String getRegCode(String userName, String did) {
		return lookUp(userName, did, "regCode");
	}

	public static String getBindingInfo(String userName, String did) {
		return lookUp(userName, did, "bindingInfo");
	}

	/** The libraries the user is bound to on this device, as UserLibInfoHandler reads them. */
	public static String getUserLibInfo(String userName, String did) {
		return lookUp(userName, did, "libInfo");
	}

	/** The key a user-bound certificate is fetched with. */
	public static String getUserId(String userName, String did) {
		return lookUp(userName, did, "userId");
	}

	/** Stand-in for the licence/binding service's grants: it always refuses (no record). */
	private static String lookUp(String userName, String did, String key) {
		return null;
	}
}
