/*
 * Holds one row in thirteen fields, each with a plain getter and setter that neither checks nor
 * converts its value. Nothing is set by construction, so every field stays null until its setter
 * runs, and the Integer fields keep the chance to stay unset.
 */
package com.elnoren.video.database;

/**
 * A row of table local_video: a downloaded or downloading video. The numbers are Integer so that
 * null leaves their columns out of an insert or update.
 */
public class SSVideoLocalVideoBean {
	private String strVideoId;
	private String strVideoName;
	private String strSpeaker;
	/**
	 * A plain string like the id of SSVideoCategoryBean; nothing here checks that a category with
	 * this id exists.
	 */
	private String strCateId;
	private String strCoverName;
	private String strVideoFileName;
	private String strVideoLocalPath;
	/**
	 * While one of these boxed fields is unset, a caller that unboxes it, as in int n =
	 * getnVideoFileLength(), throws NullPointerException.
	 */
	private Integer nVideoFileLength;
	private Integer nVideoDownloadStatus;
	private Integer nVideoDownloadProgress;
	private String strVideoDownloadRemoteFileUrl;
	private String strVideoDownloadRemoteCoverUrl;
	private String strAbstract;

	public String getStrVideoId() {
		return strVideoId;
	}

	public void setStrVideoId(String strVideoId) {
		this.strVideoId = strVideoId;
	}

	public String getStrVideoName() {
		return strVideoName;
	}

	public void setStrVideoName(String strVideoName) {
		this.strVideoName = strVideoName;
	}

	public String getStrSpeaker() {
		return strSpeaker;
	}

	public void setStrSpeaker(String strSpeaker) {
		this.strSpeaker = strSpeaker;
	}

	public String getStrCateId() {
		return strCateId;
	}

	public void setStrCateId(String strCateId) {
		this.strCateId = strCateId;
	}

	public String getStrCoverName() {
		return strCoverName;
	}

	public void setStrCoverName(String strCoverName) {
		this.strCoverName = strCoverName;
	}

	public String getStrVideoFileName() {
		return strVideoFileName;
	}

	public void setStrVideoFileName(String strVideoFileName) {
		this.strVideoFileName = strVideoFileName;
	}

	public String getStrVideoLocalPath() {
		return strVideoLocalPath;
	}

	public void setStrVideoLocalPath(String strVideoLocalPath) {
		this.strVideoLocalPath = strVideoLocalPath;
	}

	public Integer getnVideoFileLength() {
		return nVideoFileLength;
	}

	/**
	 * Passing null clears the length again, so it counts as unset.
	 */
	public void setnVideoFileLength(Integer nVideoFileLength) {
		this.nVideoFileLength = nVideoFileLength;
	}

	public Integer getnVideoDownloadStatus() {
		return nVideoDownloadStatus;
	}

	/**
	 * Any Integer is stored as given; no set of status values is enforced here.
	 */
	public void setnVideoDownloadStatus(Integer nVideoDownloadStatus) {
		this.nVideoDownloadStatus = nVideoDownloadStatus;
	}

	public Integer getnVideoDownloadProgress() {
		return nVideoDownloadProgress;
	}

	/**
	 * No range is enforced either, so a progress below zero or above any maximum is kept
	 * unchanged.
	 */
	public void setnVideoDownloadProgress(Integer nVideoDownloadProgress) {
		this.nVideoDownloadProgress = nVideoDownloadProgress;
	}

	public String getStrVideoDownloadRemoteFileUrl() {
		return strVideoDownloadRemoteFileUrl;
	}

	public void setStrVideoDownloadRemoteFileUrl(String strVideoDownloadRemoteFileUrl) {
		this.strVideoDownloadRemoteFileUrl = strVideoDownloadRemoteFileUrl;
	}

	public String getStrVideoDownloadRemoteCoverUrl() {
		return strVideoDownloadRemoteCoverUrl;
	}

	public void setStrVideoDownloadRemoteCoverUrl(String strVideoDownloadRemoteCoverUrl) {
		this.strVideoDownloadRemoteCoverUrl = strVideoDownloadRemoteCoverUrl;
	}

	public String getStrAbstract() {
		return strAbstract;
	}

	public void setStrAbstract(String strAbstract) {
		this.strAbstract = strAbstract;
	}
}
