package com.elnoren.video.parser;

import com.belvoro.capitallib.util.NetUtil;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.PageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the audio play-list service: {"dxid":S,"totalPage":N,"items":[{"id":S,"name":"<episode
 * number>","url":S},...]} for one page of a series.
 */
public class VideoJsonParser {

	private static final Pattern CPAGE = Pattern.compile("[?&]cpage=(\\d+)");

	/**
	 * Appends the items of the page at url to playList and returns its paging. The page is the
	 * one url asks for, also when the request fails (then with no items and no pages).
	 */
	public static PageInfo getAudioItemInfo(String url, List<SSVideoPlayListBean> playList) {
		PageInfo pageInfo = new PageInfo();
		Matcher m = CPAGE.matcher(url);
		if (m.find())
			pageInfo.setCpage(Integer.parseInt(m.group(1)));
		try {
			JSONObject jobj = new JSONObject(NetUtil.getString(url));
			String seriesId = jobj.getString("dxid");
			JSONArray items = jobj.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				SSVideoPlayListBean bean = new SSVideoPlayListBean();
				bean.setStrVideoId(item.getString("id"));
				bean.setStrVideoName(item.getString("name"));
				bean.setStrVideoRemoteUrl(item.getString("url"));
				bean.setStrSeriesId(seriesId);
				playList.add(bean);
			}
			pageInfo.setTotalPage(jobj.getInt("totalPage"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageInfo;
	}
}
