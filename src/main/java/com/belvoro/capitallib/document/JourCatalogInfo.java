package com.belvoro.capitallib.document;

/**
 * A year or an issue of a journal: its name and the relative link of what it lists.
 */
public class JourCatalogInfo {
	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The name, which is what a wheel of years shows. */
	@Override
	public String toString() {
		return name;
	}
}
