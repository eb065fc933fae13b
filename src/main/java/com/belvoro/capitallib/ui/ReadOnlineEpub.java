package com.belvoro.capitallib.ui;

import com.belvoro.capitallib.util.JsonParser;

/**
 * Reads an EPUB book's abstract online: as ReadOnlineTxt, from the EPUB content service.
 */
public class ReadOnlineEpub extends ReadOnlineTxt {

	@Override
	protected String read(String url) {
		return JsonParser.getEpubresult(url).getContent();
	}
}
