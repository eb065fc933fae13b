package com.belvoro.capitallib.util;

import android.text.Html;

/**
 * HTML helpers.
 */
public class HtmlUtil {

	/**
	 * The text of an HTML fragment: tags dropped, entities decoded.
	 */
	public static String html2Text(String html) {
		if (html == null)
			return null;
		return Html.fromHtml(html).toString().trim();
	}
}
