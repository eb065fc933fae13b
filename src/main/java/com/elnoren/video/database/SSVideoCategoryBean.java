/*
 * Holds one category row as an id and a name, both plain strings with unchecked getters and
 * setters.
 */
package com.elnoren.video.database;

/**
 * A row of table video_category.
 */
public class SSVideoCategoryBean {
	private String strCateId;
	private String strCateName;

	public String getStrCateId() {
		return strCateId;
	}

	public void setStrCateId(String strCateId) {
		this.strCateId = strCateId;
	}

	public String getStrCateName() {
		return strCateName;
	}

	public void setStrCateName(String strCateName) {
		this.strCateName = strCateName;
	}
}
