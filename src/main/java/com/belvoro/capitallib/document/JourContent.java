/*
 * Plain holder for one article entry, filled field by field through setters. Only title, url, year
 * and qihao can be read back through getters. Nothing is validated, so any field never set stays
 * null, and year stays text rather than a number.
 */
package com.belvoro.capitallib.document;

/**
 * An article of a journal issue or of a newspaper.
 */
public class JourContent {
	private String author;
	private String coverUrl;
	private String pdfUrl;
	private String title;
	private String url;
	private String year;
	private String id;
	private String qihao;
	private String kname;
	private String from;

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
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

	public void setId(String id) {
		this.id = id;
	}

	public String getQihao() {
		return qihao;
	}

	public void setQihao(String qihao) {
		this.qihao = qihao;
	}

	public void setKname(String kname) {
		this.kname = kname;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
