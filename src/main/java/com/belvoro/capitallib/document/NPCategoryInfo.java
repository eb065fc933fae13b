/*
 * Plain holder for one newspaper of the directory, with a getter and setter per field. Values are
 * stored as given, so period and issn stay text, and any unset field reads as null.
 */
package com.belvoro.capitallib.document;

/**
 * A newspaper in the newspaper directory: id, name, period, ISSN and cover link.
 */
public class NPCategoryInfo {
	private String npid;
	private String npname;
	private String period;
	private String issn;
	private String imgLink;

	public String getNpid() {
		return npid;
	}

	public void setNpid(String npid) {
		this.npid = npid;
	}

	public String getNpname() {
		return npname;
	}

	public void setNpname(String npname) {
		this.npname = npname;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getIssn() {
		return issn;
	}

	public void setIssn(String issn) {
		this.issn = issn;
	}

	public String getImgLink() {
		return imgLink;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}
}
