package com.elnoren.other.document;

import java.io.Serializable;

/**
 * A book as the books, shelf and recent tables hold it.
 */
@SuppressWarnings("serial")
public class Book implements Serializable {
	public int ssid;
	public String title;
	public String author;
	public String publisher;
	public String publishdate;
	public String subject;
	public int pageNum;
	public int startPage;
	/** 0 pdz, 1 and 4 epub, 2 pdf, 3 pdg, 5 pdzx. */
	public int bookType;
	public String bookPath;
	/** 0 downloading, 1 done, 2 cancelled. */
	public int completed;
	/** The classify's uuid; null is the default classify. */
	public String classify;
	public int orderBy;
	public int newOrderBy;
	public String bookProtocol;
	public int pageType;
	public int pageNo;
	public int fromType;
	public String extInfo;

	public int getSsid() {
		return ssid;
	}

	public int get_id() {
		return ssid;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getPublishdate() {
		return publishdate;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getCompleted() {
		return completed;
	}

	public String getBookProtocol() {
		return bookProtocol;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}
}
