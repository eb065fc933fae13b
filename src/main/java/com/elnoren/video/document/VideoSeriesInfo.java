/*
 * Plain holder of one series, filled by the XML reader from a series element's serid, title, cover
 * and keyspeaker attributes; no field is checked, and each stays null until set.
 */
package com.elnoren.video.document;

/**
 * A video series (topic): id, title, cover image URL and key speaker.
 */
public class VideoSeriesInfo {
	private String serid;
	private String title;
	private String cover;
	/**
	 * Read from the all-lowercase keyspeaker attribute, not a camel-case one.
	 */
	private String keySpeaker;

	public String getSerid() {
		return serid;
	}

	public void setSerid(String serid) {
		this.serid = serid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getKeySpeaker() {
		return keySpeaker;
	}

	public void setKeySpeaker(String keySpeaker) {
		this.keySpeaker = keySpeaker;
	}
}
