/*
 * Plain holder for the links found on a book's detail page. Each setter stores its argument as
 * given, without checks, so any link never set stays null.
 */
package com.belvoro.capitallib.document;

/**
 * The links of a book's detail page (holdings, reading, download, ...).
 */
public class BookDetailUrlInfo {
	private String gcurl;
	private String readurl;
	private String downurl;
	private String epuburl;
	private String firsturl;
	private String othergcurl;
	private String wenzhaiurl;
	private String errorurl;

	public void setGcurl(String gcurl) {
		this.gcurl = gcurl;
	}

	public void setReadurl(String readurl) {
		this.readurl = readurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public void setEpuburl(String epuburl) {
		this.epuburl = epuburl;
	}

	public void setFirsturl(String firsturl) {
		this.firsturl = firsturl;
	}

	public void setOthergcurl(String othergcurl) {
		this.othergcurl = othergcurl;
	}

	public void setWenzhaiurl(String wenzhaiurl) {
		this.wenzhaiurl = wenzhaiurl;
	}

	public void setErrorurl(String errorurl) {
		this.errorurl = errorurl;
	}
}
