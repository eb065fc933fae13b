package com.elnoren.reader.util;

import java.util.Locale;

/**
 * Names of the page files of a PDG book: body pages (type 6) are "000012.pdg", the other page
 * types a prefix and three digits, e.g. "cov001.pdg" for the first cover page. A folder whose
 * page files are named otherwise is a "pdfpdg" book, whose names its InfoRule.dat gives.
 */
public class PdgNameUtil {
	/** Prefixes by page type 1..9: cover, book title, copyright, foreword, contents, body, insert, attachment, back. */
	private static final String[] PREFIXES = { null, "cov", "bok", "leg", "fow", "cat", "", "ins", "att", "bac" };

	/** The file name of page pageNo of type pageType; x (callers pass 0) does not change it. */
	public static String getPdgFileName(int pageType, int pageNo, int x) {
		if (pageType == 6) {
			return String.format(Locale.US, "%06d.pdg", pageNo);
		}
		return String.format(Locale.US, "%s%03d.pdg", PREFIXES[pageType], pageNo);
	}

	/** The page type 1..9 of a page file name, 0 for a name outside the scheme. */
	public static int getPdgFileType(String name) {
		String base = baseName(name);
		if (base == null) {
			return 0;
		}
		if (base.length() == 6 && digits(base)) {
			return 6;
		}
		if (base.length() == 6 && digits(base.substring(3))) {
			String prefix = base.substring(0, 3);
			for (int t = 1; t < PREFIXES.length; t++) {
				if (prefix.equals(PREFIXES[t])) {
					return t;
				}
			}
		}
		return 0;
	}

	/** The page number of a page file name, 0 for a name outside the scheme. */
	public static int getPdgFileNo(String name) {
		int type = getPdgFileType(name);
		if (type == 0) {
			return 0;
		}
		String base = baseName(name);
		return Integer.parseInt(type == 6 ? base : base.substring(3));
	}

	/** 50 for a page file named in this scheme, 51 ("pdfpdg") for any other. */
	public static int getBookType(String fileName) {
		return getPdgFileType(fileName) > 0 ? 50 : 51;
	}

	private static String baseName(String name) {
		String lower = name.toLowerCase(Locale.US);
		if (!lower.endsWith(".pdg")) {
			return null;
		}
		return lower.substring(0, lower.length() - 4);
	}

	private static boolean digits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return s.length() > 0;
	}
}
