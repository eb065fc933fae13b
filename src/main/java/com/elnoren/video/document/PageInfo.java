package com.elnoren.video.document;

/**
 * Paging of one play-list request: the page it holds (1-based) and the number of pages.
 */
public class PageInfo {
	private int cpage;
	private int totalPage;

	public int getCpage() {
		return cpage;
	}

	public void setCpage(int cpage) {
		this.cpage = cpage;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
