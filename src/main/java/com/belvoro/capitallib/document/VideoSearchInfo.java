/*
 * Plain holder for one video hit, filled field by field through setters. Only introduction,
 * picurl, videolink and videotitle can be read back through getters. Values are stored as given,
 * so fields never set stay null.
 */
package com.belvoro.capitallib.document;

/**
 * A video of the JSON video search (JsonParser.getVideoSearchResults).
 */
public class VideoSearchInfo {
	private String catedoc;
	private String dxid;
	private String introduction;
	private String keyword;
	private String other;
	private String picurl;
	private String subtitles;
	private String videolink;
	private String videotitle;

	public void setCatedoc(String catedoc) {
		this.catedoc = catedoc;
	}

	public void setDxid(String dxid) {
		this.dxid = dxid;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public void setSubtitles(String subtitles) {
		this.subtitles = subtitles;
	}

	public String getVideolink() {
		return videolink;
	}

	public void setVideolink(String videolink) {
		this.videolink = videolink;
	}

	public String getVideotitle() {
		return videotitle;
	}

	public void setVideotitle(String videotitle) {
		this.videotitle = videotitle;
	}
}
