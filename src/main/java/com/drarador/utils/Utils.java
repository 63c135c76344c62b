/*
 * Parses a URL's query string into a map of decoded keys and values, and tests strings for
 * emptiness.
 */
package com.drarador.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Small string and URL helpers.
 */
public class Utils {
	/**
	 * The decoded query arguments of url (empty when it has none).
	 */
	public static HashMap<String, String> parseQuery(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		int start = url == null ? -1 : url.indexOf('?');
		if (start < 0) {
			return map;
		}
		// Only the text between '?' and any '#' is read: "a?x=1&y#f" gives x to "1" and y to "".
		int end = url.indexOf('#', start);
		String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				// A repeated key keeps its last value.
				map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return map;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
