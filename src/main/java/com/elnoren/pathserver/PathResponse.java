package com.elnoren.pathserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The path server's answer for one book: what it is, where its file lies, and how many pages of
 * each page type (1..9) it has.
 */
@SuppressWarnings("serial")
public class PathResponse implements Serializable {
	private String SSId;
	private String BookName;
	private String Author;
	private String Publisher;
	private String PublishDate;
	private int Pages;
	private int StartPage;
	private String MediaType;
	private String PdzUrl;
	private String BookUrl;

	/** page type -> page count */
	public HashMap<Integer, Integer> pageInfo = new HashMap<Integer, Integer>();

	/** the page types the book has, in reading order */
	public List<Integer> pageType = new ArrayList<Integer>();

	public String getSSId() {
		return SSId;
	}

	public void setSSId(String sSId) {
		SSId = sSId;
	}

	public String getBookName() {
		return BookName;
	}

	public void setBookName(String bookName) {
		BookName = bookName;
	}

	public String getAuthor() {
		return Author;
	}

	public void setAuthor(String author) {
		Author = author;
	}

	public String getPublisher() {
		return Publisher;
	}

	public void setPublisher(String publisher) {
		Publisher = publisher;
	}

	public String getPublishDate() {
		return PublishDate;
	}

	public void setPublishDate(String publishDate) {
		PublishDate = publishDate;
	}

	public int getPages() {
		return Pages;
	}

	public void setPages(int pages) {
		Pages = pages;
	}

	public int getStartPage() {
		return StartPage;
	}

	public void setStartPage(int startPage) {
		StartPage = startPage;
	}

	public String getMediaType() {
		return MediaType;
	}

	public void setMediaType(String mediaType) {
		MediaType = mediaType;
	}

	public String getPdzUrl() {
		return PdzUrl;
	}

	public void setPdzUrl(String pdzUrl) {
		PdzUrl = pdzUrl;
	}

	public String getBookUrl() {
		return BookUrl;
	}

	public void setBookUrl(String bookUrl) {
		BookUrl = bookUrl;
	}
}
