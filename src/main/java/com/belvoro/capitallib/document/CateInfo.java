package com.belvoro.capitallib.document;

/**
 * A category of books or journals: its id and name.
 */
public class CateInfo {
	private String cId;
	private String name;

	public String getcId() {
		return cId;
	}

	public void setcId(String cId) {
		this.cId = cId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
