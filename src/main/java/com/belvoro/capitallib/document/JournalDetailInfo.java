package com.belvoro.capitallib.document;

import java.util.ArrayList;

/**
 * A journal article read as page pictures: its journal, issue, authors and the pages it takes.
 */
public class JournalDetailInfo {
	private String kname;
	private String author;
	private String publishDate;
	private String qihao;
	private String authorUnit;
	private String from;
	private String keyWord;
	private String page;
	private String ssnum;

	public String getKname() {
		return kname;
	}

	public void setKname(String kname) {
		this.kname = kname;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setQihao(String qihao) {
		this.qihao = qihao;
	}

	public void setAuthorUnit(String authorUnit) {
		this.authorUnit = authorUnit;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getSsnum() {
		return ssnum;
	}

	public void setSsnum(String ssnum) {
		this.ssnum = ssnum;
	}

	/**
	 * The article's pages, first to last, from "page" read as "start-end" (or one page number);
	 * empty when "page" holds no number.
	 */
	public ArrayList<Integer> getPageNums() {
		ArrayList<Integer> pageNums = new ArrayList<Integer>();
		if (page == null)
			return pageNums;
		String[] range = page.trim().split("\\s*-\\s*");
		try {
			int start = Integer.parseInt(range[0]);
			int end = Integer.parseInt(range[range.length - 1]);
			for (int i = start; i <= end; i++) {
				pageNums.add(i);
			}
		} catch (NumberFormatException e) {
			pageNums.clear();
		}
		return pageNums;
	}
}
