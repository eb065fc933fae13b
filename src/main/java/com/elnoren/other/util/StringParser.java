package com.elnoren.other.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a "key=value&amp;key=value" string into its parameters.
 */
public class StringParser {
	private Map<String, String> params = new HashMap<String, String>();

	public void parser(String s) {
		params.clear();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	/** The value of key, or null when the string has no such key. */
	public String getParameter(String key) {
		return params.get(key);
	}
}
