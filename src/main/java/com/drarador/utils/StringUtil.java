package com.drarador.utils;

import java.security.MessageDigest;
import java.util.Collection;

/**
 * String helpers.
 */
public class StringUtil {
	/**
	 * The items' texts separated by separator; null gives "".
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder builder = new StringBuilder();
		if (items != null) {
			for (Object item : items) {
				if (builder.length() > 0) {
					builder.append(separator);
				}
				// Items print through String.valueOf, so a null item shows as "null".
				builder.append(item);
			}
		}
		return builder.toString();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String MD5Encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255, e.g. byte -1 becomes 255, printed "ff"; %02x pads 10 to
				// "0a".
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			// A null s also ends here, as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
