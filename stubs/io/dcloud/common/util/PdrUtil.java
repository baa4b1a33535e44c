/*
 * Stand-in for the host runtime's PdrUtil: small string helpers.
 */
package io.dcloud.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PdrUtil {

	/** Null, or a value whose text is empty. */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().length() == 0;
	}

	/** URL-encodes text as UTF-8; null stays null. */
	public static String encodeURL(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
