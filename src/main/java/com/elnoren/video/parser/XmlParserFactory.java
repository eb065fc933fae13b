package com.elnoren.video.parser;

import android.util.Xml;

import com.belvoro.capitallib.util.NetUtil;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.VideoCategoryNameInfo;
import com.elnoren.video.document.VideoSeriesInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one XML answer of the video service (getRequestFile) and reads it with XmlPullParser.
 * The answers: a list of series
 * {@code <list><series serid="" title="" cover="" keyspeaker=""/>...</list>}, of categories
 * {@code <list><cate id="" title=""/>...</list>}, of the videos of a series
 * {@code <list><video id="" name="" filename="" speaker="" cover="" serid="" url="" subject=""
 * score="" scorecount="" abstract=""/>...</list>}, or a count {@code <count>N</count>}.
 */
public class XmlParserFactory {

	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_INIT_FAILED = -1;
	private static final int RESPONSE_DOWNLOAD_FAILED = 1;
	private static final int RESPONSE_EMPTY = 2;
	private static final int RESPONSE_PARSE_FAILED = 3;

	private String url;
	private byte[] data;

	/**
	 * 请求xml文件
	 */
	public void getRequestFile(String url) {
		this.url = url;
		data = url == null ? null : NetUtil.getByte(url);
	}

	/**
	 * 0 when the answer was fetched and is well-formed XML; -1 when nothing was requested, 1 when
	 * the download failed, 2 when the answer is empty, 3 when it cannot be parsed.
	 */
	public int getResponse() {
		if (url == null)
			return RESPONSE_INIT_FAILED;
		if (data == null)
			return RESPONSE_DOWNLOAD_FAILED;
		if (data.length == 0)
			return RESPONSE_EMPTY;
		try {
			readElements(null);
			return RESPONSE_OK;
		} catch (Exception e) {
			return RESPONSE_PARSE_FAILED;
		}
	}

	/**
	 * The series of the answer; empty (never null) when it has none or cannot be read.
	 */
	public ArrayList<VideoSeriesInfo> getTopSeriesInfoListPull() {
		ArrayList<VideoSeriesInfo> list = parseCategoryVideoXML();
		return list == null ? new ArrayList<VideoSeriesInfo>() : list;
	}

	/**
	 * The series of the answer, or null when it cannot be read.
	 */
	public ArrayList<VideoSeriesInfo> parseCategoryVideoXML() {
		try {
			ArrayList<VideoSeriesInfo> list = new ArrayList<VideoSeriesInfo>();
			for (Map<String, String> e : readElements("series")) {
				VideoSeriesInfo info = new VideoSeriesInfo();
				info.setSerid(e.get("serid"));
				info.setTitle(e.get("title"));
				info.setCover(e.get("cover"));
				info.setKeySpeaker(e.get("keyspeaker"));
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The categories of the answer, or null when it cannot be read.
	 */
	public ArrayList<VideoCategoryNameInfo> getCategoryNameInfoListtPull() {
		try {
			ArrayList<VideoCategoryNameInfo> list = new ArrayList<VideoCategoryNameInfo>();
			for (Map<String, String> e : readElements("cate")) {
				VideoCategoryNameInfo info = new VideoCategoryNameInfo();
				info.setCateId(e.get("id"));
				info.setTitle(e.get("title"));
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The videos of one series, or null when the answer cannot be read.
	 */
	public ArrayList<SSVideoPlayListBean> parseCategoryVideoItemXML() {
		try {
			ArrayList<SSVideoPlayListBean> list = new ArrayList<SSVideoPlayListBean>();
			for (Map<String, String> e : readElements("video")) {
				SSVideoPlayListBean bean = new SSVideoPlayListBean();
				bean.setStrVideoId(e.get("id"));
				bean.setStrVideoName(e.get("name"));
				bean.setStrVideoFileName(e.get("filename"));
				bean.setStrSpeaker(e.get("speaker"));
				bean.setStrRemoteCoverUrl(e.get("cover"));
				bean.setStrSeriesId(e.get("serid"));
				bean.setStrVideoRemoteUrl(e.get("url"));
				bean.setStrSubject(e.get("subject"));
				bean.setStrScore(e.get("score"));
				bean.setStrScoreCount(e.get("scorecount"));
				bean.setStrAbstract(e.get("abstract"));
				list.add(bean);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The number in the answer's count element.
	 */
	public int GetVideoCountPull() throws XmlPullParserException {
		if (data == null)
			throw new XmlPullParserException("no answer from " + url);
		try {
			XmlPullParser parser = newParser();
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "count".equals(parser.getName())) {
					return Integer.parseInt(parser.nextText().trim());
				}
			}
		} catch (IOException e) {
			throw new XmlPullParserException(e.toString());
		} catch (NumberFormatException e) {
			throw new XmlPullParserException(e.toString());
		}
		throw new XmlPullParserException("no count in the answer of " + url);
	}

	/**
	 * The count of the answer, or -1 when it has none.
	 */
	public int getResultCountPull() {
		try {
			return GetVideoCountPull();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private XmlPullParser newParser() throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), null);
		return parser;
	}

	/**
	 * The attributes of every element named tag, in document order; with tag null it only reads
	 * the whole document.
	 */
	private ArrayList<Map<String, String>> readElements(String tag) throws XmlPullParserException, IOException {
		ArrayList<Map<String, String>> elements = new ArrayList<Map<String, String>>();
		XmlPullParser parser = newParser();
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
				Map<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				elements.add(attributes);
			}
		}
		return elements;
	}
}
