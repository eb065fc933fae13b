/*
 * Plain holder of one category, filled by the XML reader from a cate element's id and title
 * attributes; both fields stay null until set.
 */
package com.elnoren.video.document;

/**
 * A video category: id and title.
 */
public class VideoCategoryNameInfo {
	private String cateId;
	private String title;

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
