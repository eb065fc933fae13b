package com.elnoren.document;

/**
 * One row of the bookMark table: a titled bookmark of a book (ssid) at a page, with the EPUB
 * read record ("chapter:offset") of its first word.
 */
public class BookmarkElement {
	private int ssId;
	private String bookmarkTitle;
	private int pageType;
	private int pageNo;
	private String record;
	private String remark;
	private long insertTime;
	private long updateTime;

	public BookmarkElement(int ssId, String bookmarkTitle, int pageType, int pageNo, String record,
			String remark, long insertTime, long updateTime) {
		this.ssId = ssId;
		this.bookmarkTitle = bookmarkTitle;
		this.pageType = pageType;
		this.pageNo = pageNo;
		this.record = record;
		this.remark = remark;
		this.insertTime = insertTime;
		this.updateTime = updateTime;
	}

	public int getssId() {
		return ssId;
	}

	public String getbookmarkTitle() {
		return bookmarkTitle;
	}

	public void setbookmarkTitle(String bookmarkTitle) {
		this.bookmarkTitle = bookmarkTitle;
	}

	public int getPageType() {
		return pageType;
	}

	public int getPageNo() {
		return pageNo;
	}

	public String getRecord() {
		return record;
	}
}
