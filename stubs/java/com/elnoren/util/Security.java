package com.elnoren.util;

import com.belvoro.capitallib.util.Md5Util;

/**
 * Stand-in for the native Security library that the reader names (com.elnoren.util.Security):
 * the authentication code of a note file is the hex MD5 of its text.
 */
public class Security {

	public String MakeAuthCodeV1(String text) {
		return Md5Util.strToMd5(text);
	}
}
