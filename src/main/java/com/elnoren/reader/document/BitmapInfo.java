package com.elnoren.reader.document;

import android.graphics.Bitmap;

/**
 * A page bitmap with what the page cache needs to know about it: its page number (index), page
 * type and, for EPUB and TXT books, its text layout and the read records where it starts and ends.
 */
public class BitmapInfo {
	private Bitmap bitmap;
	private PageWordInfo pageWordInfo;
	private int index;
	private int pageType = 6;
	private String endRecord = "";

	public BitmapInfo(Bitmap bitmap, PageWordInfo pageWordInfo, int index) {
		this.bitmap = bitmap;
		this.pageWordInfo = pageWordInfo;
		this.index = index;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public int getIndex() {
		return index;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public PageWordInfo getPageWordInfo() {
		return pageWordInfo;
	}

	public String startRecord() {
		return pageWordInfo != null ? pageWordInfo.getFirstWordRecord() : "";
	}

	public String endRecord() {
		return endRecord;
	}

	public void setEndRecord(String endRecord) {
		this.endRecord = endRecord;
	}
}
