/*
 * Parses a book certificate with SAX: the cert element creates the bookCert, and the trimmed text
 * of a bookKey element becomes its key; name is shared with the other handlers in this package.
 */
package com.elnoren.util;

import com.elnoren.document.bookCert;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a book certificate, &lt;cert&gt;&lt;bookKey&gt;...&lt;/bookKey&gt;&lt;/cert&gt;, as the book decoders
 * hand it out.
 */
public class certHandler extends DefaultHandler {
	private bookCert cert;
	private StringBuilder text = new StringBuilder();

	public bookCert getBookCert() {
		return cert;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (name(localName, qName).equals("cert")) {
			cert = new bookCert();
		}
		// Cleared at every start tag, so the buffer holds only the text read since the last
		// element opened.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// A bookKey outside any cert is ignored; without a cert element getBookCert returns null.
		if (cert != null && name(localName, qName).equals("bookKey")) {
			cert.setBookKey(text.toString().trim());
		}
	}

	/**
	 * A parser that is not namespace-aware leaves localName empty, so qName is used instead.
	 */
	static String name(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}
}
