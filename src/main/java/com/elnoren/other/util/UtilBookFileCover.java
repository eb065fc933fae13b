package com.elnoren.other.util;

import java.io.File;

/**
 * Where a book's cover image lies: in the book's own folder under the home folder.
 */
public class UtilBookFileCover {

	public static File getCoverFile(int ssid) {
		return new File(new File(ConstantModule.homeFolder, String.valueOf(ssid)), "cover.jpg");
	}
}
