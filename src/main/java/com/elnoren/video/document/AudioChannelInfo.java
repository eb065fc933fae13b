package com.elnoren.video.document;

import java.io.Serializable;

/**
 * An audio series as AudioPlayerActivity2 receives it in its "audioInfo" extra: its name and its
 * series id (dxid).
 */
public class AudioChannelInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String dxid;

	public AudioChannelInfo(String name, String dxid) {
		this.name = name;
		this.dxid = dxid;
	}

	public String getName() {
		return name;
	}

	public String getDxid() {
		return dxid;
	}
}
