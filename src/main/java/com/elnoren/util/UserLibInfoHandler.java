package com.elnoren.util;

import com.elnoren.document.ULibInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the libraries a user is bound to, &lt;libs&gt;&lt;lib id="..." bindnum="..."/&gt;...&lt;/libs&gt;, as
 * the user store keeps them.
 */
public class UserLibInfoHandler extends DefaultHandler {
	public ArrayList<ULibInfo> libInfoList = new ArrayList<ULibInfo>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (certHandler.name(localName, qName).equals("lib")) {
			ULibInfo info = new ULibInfo();
			info.id = Integer.parseInt(attributes.getValue("id"));
			info.bindnum = Integer.parseInt(attributes.getValue("bindnum"));
			libInfoList.add(info);
		}
	}
}
