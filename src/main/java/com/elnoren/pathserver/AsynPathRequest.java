package com.elnoren.pathserver;

import android.util.Xml;

import com.elnoren.core.HttpAsyncClient;
import com.elnoren.core.util.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

/**
 * Asks the path server where a book lies. The book protocol book://host/path?query names the
 * request http://host/path?query, to which the user name and unique id are added. The answer is
 * XML: &lt;PathResponse&gt; with the elements SSId, BookName, Author, Publisher, PublishDate,
 * Pages, StartPage, MediaType, PdzUrl, BookUrl and &lt;PageInfo type="" count=""/&gt;.
 */
public class AsynPathRequest {
	/** The code for a request that reached no server. */
	public static final int CONNECT_ERROR = 0x384;

	private HttpAsyncClient client;

	public void setClient(HttpAsyncClient client) {
		this.client = client;
	}

	public HttpAsyncClient getClient() {
		return client;
	}

	/**
	 * Runs the request and waits for its answer; not on the UI thread.
	 */
	public PathResponse request(String bookProtocol, String userName, String uniqueId)
			throws PathRequestException {
		StringBuilder url = new StringBuilder(bookProtocol.startsWith("book://")
				? "http://" + bookProtocol.substring(7) : bookProtocol);
		try {
			if (userName != null)
				url.append(url.indexOf("?") < 0 ? '?' : '&').append("userName=").append(URLEncoder.encode(userName, "UTF-8"));
			if (uniqueId != null)
				url.append(url.indexOf("?") < 0 ? '?' : '&').append("uniqueId=").append(URLEncoder.encode(uniqueId, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		HttpResponse response;
		byte[] body;
		try {
			response = client.execute(new HttpGet(url.toString())).get();
			body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			throw new PathRequestException(CONNECT_ERROR, e);
		}
		int status = response.getStatusLine().getStatusCode();
		if (status != 200)
			throw new PathRequestException(status, null);
		try {
			return parse(body);
		} catch (Exception e) {
			throw new PathRequestException(500, e);
		}
	}

	static PathResponse parse(byte[] xml) throws Exception {
		PathResponse r = new PathResponse();
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new ByteArrayInputStream(xml), "UTF-8");
		String tag = null;
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				tag = p.getName();
				if ("PageInfo".equals(tag)) {
					int type = StringUtil.parseInt(p.getAttributeValue(null, "type"));
					r.pageType.add(type);
					r.pageInfo.put(type, StringUtil.parseInt(p.getAttributeValue(null, "count")));
				}
			} else if (ev == XmlPullParser.END_TAG) {
				tag = null;
			} else if (ev == XmlPullParser.TEXT && tag != null) {
				String v = p.getText();
				if ("SSId".equals(tag))
					r.setSSId(v);
				else if ("BookName".equals(tag))
					r.setBookName(v);
				else if ("Author".equals(tag))
					r.setAuthor(v);
				else if ("Publisher".equals(tag))
					r.setPublisher(v);
				else if ("PublishDate".equals(tag))
					r.setPublishDate(v);
				else if ("Pages".equals(tag))
					r.setPages(StringUtil.parseInt(v));
				else if ("StartPage".equals(tag))
					r.setStartPage(StringUtil.parseInt(v));
				else if ("MediaType".equals(tag))
					r.setMediaType(v);
				else if ("PdzUrl".equals(tag))
					r.setPdzUrl(v);
				else if ("BookUrl".equals(tag))
					r.setBookUrl(v);
			}
		}
		return r;
	}

	/**
	 * A path request that failed: code is the HTTP status, or CONNECT_ERROR.
	 */
	@SuppressWarnings("serial")
	public static class PathRequestException extends Exception {
		private final int code;

		public PathRequestException(int code, Throwable cause) {
			super("path request failed: " + code, cause);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
