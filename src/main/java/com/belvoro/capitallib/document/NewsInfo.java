package com.belvoro.capitallib.document;

import java.io.Serializable;

/**
 * A news item of the library's home page: its title and the address of its page.
 */
@SuppressWarnings("serial")
public class NewsInfo implements Serializable {
	private String title;
	private String href;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
