package com.belvoro.capitallib.document;

/**
 * An issue date of a newspaper and the link of its catalogue.
 */
public class NPCatalogInfo {
	private String date;
	private String url;

	public void setDate(String date) {
		this.date = date;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
