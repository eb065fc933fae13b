package com.elnoren.document;

/**
 * One row of a book's contents: a chapter (level 0, parent "00") or an entry under one. The
 * contents list expands a row by inserting the rows whose parentId is its id.
 */
public class MuluElement {
	private String id;
	private String outlineTitle;
	private boolean mhasParent;
	private boolean mhasChild;
	private String parentId;
	private int level;
	private int pageNo;
	private int pageType;
	private boolean expanded;

	public MuluElement(String id, String outlineTitle, boolean mhasParent, boolean mhasChild,
			String parentId, int level, int pageNo, int pageType, boolean expanded) {
		this.id = id;
		this.outlineTitle = outlineTitle;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parentId = parentId;
		this.level = level;
		this.pageNo = pageNo;
		this.pageType = pageType;
		this.expanded = expanded;
	}

	public String getId() {
		return id;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public String getParentId() {
		return parentId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public void setMhasChild(boolean mhasChild) {
		this.mhasChild = mhasChild;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageType() {
		return pageType;
	}
}
