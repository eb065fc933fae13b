package com.elnoren.video.database;

import com.elnoren.video.parser.XmlParserFactory;

/**
 * Starts a video search: the parser it returns already holds the answer of url.
 */
public class SearchData {

	public XmlParserFactory instanceXmlParserFactory(String url) {
		XmlParserFactory xmlParserFactory = new XmlParserFactory();
		xmlParserFactory.getRequestFile(url);
		return xmlParserFactory;
	}
}
