package com.elnoren.reader.document;

/**
 * The pages of one page type: the number of its first page and how many pages it has.
 */
public class PageTypeInfo {
	public int mPageType;
	public int mStartPage;
	public int mTotalPage;
}
