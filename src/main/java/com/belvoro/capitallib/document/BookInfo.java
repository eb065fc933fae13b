/*
 * Plain holder for one hot-list entry, filled through its setters. Only href, imgLink, title,
 * author, npid, magid, issn and period can be read back through getters. No field is checked or
 * given a default, so any field left unset reads as null.
 */
package com.belvoro.capitallib.document;

/**
 * A hot-list entry (book, journal or newspaper) as the hot-info service lists it: link, cover and title, and the ids each channel opens it by.
 */
public class BookInfo {
	private String href;
	private String imgLink;
	private String title;
	private String author;
	private String npid;
	private String magid;
	private String dxid;
	private String ssnum;
	private String isbn;
	private String issn;
	/**
	 * period is kept as the text given, not parsed into a number.
	 */
	private String period;
	private String seriesName;

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getImgLink() {
		return imgLink;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getNpid() {
		return npid;
	}

	public void setNpid(String npid) {
		this.npid = npid;
	}

	public String getMagid() {
		return magid;
	}

	public void setMagid(String magid) {
		this.magid = magid;
	}

	public void setDxid(String dxid) {
		this.dxid = dxid;
	}

	public void setSsnum(String ssnum) {
		this.ssnum = ssnum;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getIssn() {
		return issn;
	}

	public void setIssn(String issn) {
		this.issn = issn;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}
}
