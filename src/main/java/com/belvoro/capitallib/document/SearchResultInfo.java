/*
 * Plain holder shared by several search kinds and by the text of a page read online. Each field
 * has a setter that stores its argument as given. pdfUrl and readUrl start as "", and every other
 * field starts as null until set.
 */
package com.belvoro.capitallib.document;

/**
 * A hit of the book, journal, newspaper, thesis or chapter search, and the text of a page read
 * online. The read and download links are "" when the hit has none.
 */
public class SearchResultInfo {
	private String author;
	private String coverUrl;
	/**
	 * The "" start value holds only until a setter runs, and a setter call with null brings null
	 * back.
	 */
	private String pdfUrl = "";
	private String title;
	private String url;
	private String year;
	private String readUrl = "";
	private String content;
	/**
	 * pagenum is kept as text, not as a number.
	 */
	private String pagenum;
	private String from;
	private String kname;
	/**
	 * introduce and publisher have setters only, with no getters.
	 */
	private String introduce;
	private String publisher;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getReadUrl() {
		return readUrl;
	}

	public void setReadUrl(String readUrl) {
		this.readUrl = readUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPagenum() {
		return pagenum;
	}

	public void setPagenum(String pagenum) {
		this.pagenum = pagenum;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getKname() {
		return kname;
	}

	public void setKname(String kname) {
		this.kname = kname;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
}
