package com.elnoren.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native, proprietary decoder of PDF-based books and "pdfpdg" page folders that
 * the reader names (com.elnoren.util.pdzParser). See PdgDecoderStandIn: it finds no valid
 * certificate for any book. It reads a folder's InfoRule.dat in the plain form the stand-in server
 * writes: one line a page, "&lt;page type&gt; &lt;page number&gt; &lt;file name&gt;"; '#' starts a comment.
 */
public class pdzParser extends PdgDecoderStandIn {

	/** Opens a PDF-based container for reading; without a certificate none is opened. */
	public void StartPdf(String path, String userKey, String did, int[] bookInfo, int[] pagePoints, String fontPath) {
	}

	public void EndPdf() {
	}

	/** Pages by type from InfoRule.dat: [t] = pages of type t (1..9), [0] = all pages. */
	public int[] getPdgPageInfo(String infoRulePath) {
		int[] counts = new int[10];
		for (String[] page : pages(infoRulePath)) {
			int type = Integer.parseInt(page[0]);
			if (type >= 1 && type <= 9) {
				counts[type]++;
				counts[0]++;
			}
		}
		return counts;
	}

	/** The file name InfoRule.dat gives page pageNo of type pageType, null when it lists none. */
	public String getPdgFileName(String infoRulePath, int pageType, int pageNo) {
		for (String[] page : pages(infoRulePath)) {
			if (Integer.parseInt(page[0]) == pageType && Integer.parseInt(page[1]) == pageNo) {
				return page[2];
			}
		}
		return null;
	}

	private static List<String[]> pages(String infoRulePath) {
		List<String[]> pages = new ArrayList<String[]>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(infoRulePath), "UTF-8"));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					line = line.trim();
					String[] f = line.split("\\s+", 3);
					if (line.length() > 0 && !line.startsWith("#") && f.length == 3 && f[0].matches("\\d+")
							&& f[1].matches("\\d+")) {
						pages.add(f);
					}
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			// no InfoRule.dat: no pages
		}
		return pages;
	}
}
