/*
 * Parses book metadata with SAX into a Book created at the metadata element; at each listed
 * child's end tag its trimmed text is copied into that Book, and getBookMetaData stays null until
 * a metadata element has started.
 */
package com.elnoren.util;

import com.elnoren.other.document.Book;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a book's metadata as the book decoders hand it out: &lt;metadata&gt; with the elements
 * title, author, publisher, publishdate and pages.
 */
public class metaDataHandler extends DefaultHandler {
	private Book book;
	private StringBuilder text = new StringBuilder();

	public Book getBookMetaData() {
		return book;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (certHandler.name(localName, qName).equals("metadata")) {
			book = new Book();
		}
		// Reset at each start tag, so at a child's end tag the buffer holds just that child's
		// text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Elements seen before metadata are skipped, since there is no Book to fill yet.
		if (book == null) {
			return;
		}
		String name = certHandler.name(localName, qName);
		String value = text.toString().trim();
		if (name.equals("title")) {
			book.title = value;
		} else if (name.equals("author")) {
			book.author = value;
		} else if (name.equals("publisher")) {
			book.publisher = value;
		} else if (name.equals("publishdate")) {
			book.publishdate = value;
		} else if (name.equals("pages")) {
			// A pages value that is not a decimal integer, such as an empty one, throws
			// NumberFormatException out of the parse.
			book.pageNum = Integer.parseInt(value);
		}
	}
}
