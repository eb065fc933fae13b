package com.belvoro.capitallib.document;

import java.util.ArrayList;
import java.util.Map;

/**
 * An EPUB book read online: the text, its address and the page of each chapter, one map
 * {"n": page} a chapter, in order.
 */
public class EpubResult {
	private String content;
	private String url;
	private ArrayList<Map<String, Object>> chapterpage;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setChapterpage(ArrayList<Map<String, Object>> chapterpage) {
		this.chapterpage = chapterpage;
	}
}
