/*
 * Plain holder for one journal of a category list, filled through its setters. kunit and language
 * have setters only, while the other five can be read back through getters. Values are stored as
 * given, and unset fields read as null.
 */
package com.belvoro.capitallib.document;

/**
 * A journal in a journal category's list: id, name (magname), publisher unit, language, ISSN, period and cover link.
 */
public class JourCategoryInfo {
	private String magid;
	private String magname;
	private String kunit;
	private String language;
	private String issn;
	private String period;
	private String imgLink;

	public String getMagid() {
		return magid;
	}

	public void setMagid(String magid) {
		this.magid = magid;
	}

	public String getMagname() {
		return magname;
	}

	public void setMagname(String magname) {
		this.magname = magname;
	}

	public void setKunit(String kunit) {
		this.kunit = kunit;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getIssn() {
		return issn;
	}

	public void setIssn(String issn) {
		this.issn = issn;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getImgLink() {
		return imgLink;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}
}
