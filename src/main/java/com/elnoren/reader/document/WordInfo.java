package com.elnoren.reader.document;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One character laid out on a page: its box in page coordinates (x, y is the top left of its
 * line box), its place in the line, and where it comes from in the book (chapter contentID and
 * character offset in that chapter).
 */
public class WordInfo {
	public int x;
	public int y;
	public int width;
	public int lineHeight;
	/** index of the character in its line */
	public int index;
	public int contentID;
	public int offset;
	public int WordUnicod;
	public int lineIndex;
	public int lineLength;

	public WordInfo() {
	}

	public void setWordInfo(WordInfo wi) {
		x = wi.x;
		y = wi.y;
		width = wi.width;
		lineHeight = wi.lineHeight;
		index = wi.index;
		contentID = wi.contentID;
		offset = wi.offset;
		WordUnicod = wi.WordUnicod;
		lineIndex = wi.lineIndex;
		lineLength = wi.lineLength;
	}

	public Rect getRect(int marginLeft, int marginTop) {
		return new Rect(x + marginLeft, y + marginTop, x + marginLeft + width, y + marginTop + lineHeight);
	}

	public int getRight(int marginLeft) {
		return x + width + marginLeft;
	}

	public Point getXY(int marginLeft, int marginTop) {
		return new Point(x + marginLeft, y + marginTop);
	}

	public Point getCenterXY() {
		return new Point(x + width / 2, y + lineHeight / 2);
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public boolean isFirst() {
		return index == 0;
	}

	public boolean isLast() {
		return index == lineLength - 1;
	}

	public String toWord() {
		return String.valueOf((char) WordUnicod);
	}

	@Override
	public String toString() {
		return "line " + lineIndex + ", word " + index + " '" + toWord() + "' at " + contentID + ":" + offset;
	}
}
