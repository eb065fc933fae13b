package com.elnoren.reader.document;

/**
 * One line of a laid-out page: its index on the page, the top (y) and height of its box, and
 * its characters from left to right.
 */
public class LineInfo {
	public int index;
	public int y;
	public int Height;
	public WordInfo[] words = new WordInfo[0];

	public int allWordsWidth() {
		if (words.length == 0) {
			return 0;
		}
		WordInfo last = words[words.length - 1];
		return last.x + last.width - words[0].x;
	}

	/**
	 * The characters whose chapter offset lies in offS..offE (both included).
	 */
	public String getLineSubString(int offS, int offE) {
		StringBuilder sb = new StringBuilder();
		for (WordInfo wi : words) {
			if (wi.offset >= offS && wi.offset <= offE) {
				sb.append((char) wi.WordUnicod);
			}
		}
		return sb.toString();
	}

	public String toLineWord() {
		StringBuilder sb = new StringBuilder();
		for (WordInfo wi : words) {
			sb.append((char) wi.WordUnicod);
		}
		return sb.toString();
	}
}
