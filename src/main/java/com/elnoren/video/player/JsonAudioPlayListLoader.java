/*
 * Loads one audio series' playlist page by page. It builds each page URL from the series id and
 * page number, and VideoJsonParser fetches it, fills the given list and returns the page info.
 */
package com.elnoren.video.player;

import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;
import com.elnoren.video.parser.VideoJsonParser;

import java.util.List;

/**
 * 音频播放列表数据载入类
 * @ClassName: JsonAudioPlayListLoader 
 */
public class JsonAudioPlayListLoader extends PlayListLoader {
	/**
	 * The first placeholder takes the series id and the second the page number; each page holds 20
	 * items.
	 */
	public static String AUDIO_PAGE_INFO_URL = "http://m.reader-service.example/api/ird/showAudio.jspx?audioDxid=%s&pageAble=true&cpage=%d&pagesHelper.pageSize=20";
	private String seriesId;

	public JsonAudioPlayListLoader(String seriesId) {
		super();
		this.seriesId = seriesId;
	}

	@Override
	protected String makeUrl(int pageNum) {
		// A null seriesId is formatted as the text "null".
		return String.format(AUDIO_PAGE_INFO_URL, seriesId,pageNum);
	}

	@Override
	protected PageInfo loadPlayList(String url, List<SSVideoPlayListBean> playListBeans) {
		return VideoJsonParser.getAudioItemInfo(url, playListBeans);
	}

}
