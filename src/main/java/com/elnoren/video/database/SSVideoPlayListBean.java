package com.elnoren.video.database;

import java.io.Serializable;

/**
 * One item (episode) of a video or audio series, and a row of table play_list, which keeps the last
 * episode and position of each series.
 */
public class SSVideoPlayListBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/** play_list video_id: unique id of the item */
	private String strVideoId;
	/** play_list video_name: the episode number, a decimal text */
	private String strVideoName;
	private String strSpeaker;
	/** play_list video_file_name: the title shown for the item */
	private String strVideoFileName;
	/** play_list current_play_time: position in ms */
	private int nCurrentPlayTime;
	private String strRemoteCoverUrl;
	/** played in place of the remote URL when set */
	private String strVideoLocalPath;
	/** the remote media URL (no column) */
	private String strVideoRemoteUrl;
	private String strSeriesId;
	/** play_list current_play: the last episode played of the series, 1-based */
	private int nCurrentPlay;
	/** the series title (no column) */
	private String strSubject;
	private String strScore;
	private String strScoreCount;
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

	public String getStrVideoFileName() {
		return strVideoFileName;
	}

	public void setStrVideoFileName(String strVideoFileName) {
		this.strVideoFileName = strVideoFileName;
	}

	public int getnCurrentPlayTime() {
		return nCurrentPlayTime;
	}

	public void setnCurrentPlayTime(int nCurrentPlayTime) {
		this.nCurrentPlayTime = nCurrentPlayTime;
	}

	public String getStrRemoteCoverUrl() {
		return strRemoteCoverUrl;
	}

	public void setStrRemoteCoverUrl(String strRemoteCoverUrl) {
		this.strRemoteCoverUrl = strRemoteCoverUrl;
	}

	public String getStrVideoLocalPath() {
		return strVideoLocalPath;
	}

	public String getStrVideoRemoteUrl() {
		return strVideoRemoteUrl;
	}

	public void setStrVideoRemoteUrl(String strVideoRemoteUrl) {
		this.strVideoRemoteUrl = strVideoRemoteUrl;
	}

	public String getStrSeriesId() {
		return strSeriesId;
	}

	public void setStrSeriesId(String strSeriesId) {
		this.strSeriesId = strSeriesId;
	}

	public int getnCurrentPlay() {
		return nCurrentPlay;
	}

	public void setnCurrentPlay(int nCurrentPlay) {
		this.nCurrentPlay = nCurrentPlay;
	}

	public String getStrSubject() {
		return strSubject;
	}

	public void setStrSubject(String strSubject) {
		this.strSubject = strSubject;
	}

	public String getStrScore() {
		return strScore;
	}

	public void setStrScore(String strScore) {
		this.strScore = strScore;
	}

	public String getStrScoreCount() {
		return strScoreCount;
	}

	public void setStrScoreCount(String strScoreCount) {
		this.strScoreCount = strScoreCount;
	}

	public String getStrAbstract() {
		return strAbstract;
	}

	public void setStrAbstract(String strAbstract) {
		this.strAbstract = strAbstract;
	}
}
