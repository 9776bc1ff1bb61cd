package net.galbenia.ajax.internal.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web framework's URI helpers.
 */
public class URIUtil {
	/**
	 * The decoded value of the first query parameter of that name, or null.
	 */
	public static String queryParam(String url, String name) {
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
