/*
 * Plain holder for one search hit. title, publishdate and url can be read back, while content can
 * only be set. publishdate stays the text given, not a parsed date.
 */
package com.belvoro.capitallib.document;

/**
 * A hit of the news or web-page search.
 */
public class NewsSearchResult {
	private String content;
	private String title;
	private String publishdate;
	private String url;

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishdate() {
		return publishdate;
	}

	public void setPublishdate(String publishdate) {
		this.publishdate = publishdate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
