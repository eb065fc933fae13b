package com.belvoro.capitallib.util;

import com.elnoren.core.util.StringUtil;
import com.elnoren.other.document.Global;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the update document into Global:
 * <pre>
 * &lt;update&gt;
 *   &lt;versionCode&gt;2&lt;/versionCode&gt;
 *   &lt;versionName&gt;1.1&lt;/versionName&gt;
 *   &lt;updateInfo&gt;what is new&lt;/updateInfo&gt;
 *   &lt;apkUrl&gt;http://host/app.apk&lt;/apkUrl&gt;
 * &lt;/update&gt;
 * </pre>
 * Once the whole document has been read with a version code, checkUpdate is set, so the next
 * version check compares that code with the installed one.
 */
public class updateXmlHandler extends DefaultHandler {

	private final StringBuilder text = new StringBuilder();
	private int versionCode;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		String value = text.toString().trim();
		if ("versionCode".equals(name)) {
			versionCode = StringUtil.parseInt(value);
		} else if ("versionName".equals(name)) {
			Global.verName = value;
		} else if ("updateInfo".equals(name)) {
			Global.updateInfo = value;
		} else if ("apkUrl".equals(name)) {
			Global.apkUrl = value;
		}
		text.setLength(0);
	}

	@Override
	public void endDocument() {
		if (versionCode != 0) {
			Global.serverVersion = versionCode;
			Global.checkUpdate = 1;
		}
	}
}
