package com.elnoren.reader.document;

/**
 * A page of a book: its page type (1 cover .. 6 body .. 9 back cover) and its number within
 * that type.
 */
public class PageInfo {
	public int pageType;
	public int pageNo;

	public PageInfo() {
	}

	public PageInfo(int pageType, int pageNo) {
		this.pageType = pageType;
		this.pageNo = pageNo;
	}
}
