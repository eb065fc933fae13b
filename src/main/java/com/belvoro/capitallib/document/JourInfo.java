/*
 * Plain holder for a journal's catalogue header, filled through its five setters. Each setter
 * stores its argument as given, and unset fields stay null.
 */
package com.belvoro.capitallib.document;

/**
 * A journal's catalogue header: title, language, ISSN, classification and cover link.
 */
public class JourInfo {
	private String title;
	private String language;
	private String issn;
	private String classfiy;
	private String imgurl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setIssn(String issn) {
		this.issn = issn;
	}

	public void setClassfiy(String classfiy) {
		this.classfiy = classfiy;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
}
