package com.elnoren.reader.document;

import android.util.Log;

/**
 * The text layout of one page of an EPUB or TXT book, line by line.
 */
public class PageWordInfo {
	public LineInfo[] lines = new LineInfo[0];

	/**
	 * The read record "chapter:offset" of the page's first character, or "" for an empty page.
	 */
	public String getFirstWordRecord() {
		for (LineInfo li : lines) {
			if (li.words.length > 0) {
				return li.words[0].contentID + ":" + li.words[0].offset;
			}
		}
		return "";
	}

	/**
	 * The first n characters of the page text, lines joined without breaks.
	 */
	public String subString(int n) {
		StringBuilder sb = new StringBuilder();
		for (LineInfo li : lines) {
			if (sb.length() >= n) {
				break;
			}
			sb.append(li.toLineWord());
		}
		return sb.length() > n ? sb.substring(0, n) : sb.toString();
	}

	public void printLog(String flag) {
		for (LineInfo li : lines) {
			Log.d("pagewordinfo", (flag == null ? "" : flag + ": ") + "line " + li.index + " y=" + li.y + " h=" + li.Height
					+ " " + li.toLineWord());
		}
	}
}
