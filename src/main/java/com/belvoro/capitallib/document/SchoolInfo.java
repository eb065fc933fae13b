/*
 * Value object for one library. It implements Serializable without a declared serial id and
 * suppresses the compiler warning about that.
 */
package com.belvoro.capitallib.document;

import java.io.Serializable;

/**
 * A library (school): its id, name, logo, catalogue (OPAC) page and the domain of that page.
 */
@SuppressWarnings("serial")
public class SchoolInfo implements Serializable {
	private int id;
	private String name;
	private String logo;
	private String opacUrl;
	private String domain;

	public SchoolInfo() {
	}

	/**
	 * Sets four of the five fields and leaves domain null until setDomain is called, as
	 * SqliteSchoolsDao's mapper does right after construction.
	 */
	public SchoolInfo(int id, String name, String logo, String opacUrl) {
		this.id = id;
		this.name = name;
		this.logo = logo;
		this.opacUrl = opacUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getOpacUrl() {
		return opacUrl;
	}

	public void setOpacUrl(String opacUrl) {
		this.opacUrl = opacUrl;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String toString() {
		// Lists all five fields; unset ones print as null.
		return "SchoolInfo [id=" + id + ", name=" + name + ", logo=" + logo + ", opacUrl=" + opacUrl + ", domain=" + domain + "]";
	}
}
