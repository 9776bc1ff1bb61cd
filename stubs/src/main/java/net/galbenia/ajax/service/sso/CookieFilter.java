package net.galbenia.ajax.service.sso;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Stand-in for the web framework's single sign-on cookie filter: a Cookie header sent on to
 * another server loses this server's own session cookie (JSESSIONID).
 */
public class CookieFilter {
	static final CookieFilter INSTANCE = new CookieFilter();

	public static CookieFilter getInstance() {
		return INSTANCE;
	}

	/**
	 * The header less this server's session cookie, or null when no cookie is left.
	 */
	public String filter(String targetUrl, String cookieHeader) {
		String result = Arrays.stream(cookieHeader.split(";")).map(String::trim)
				.filter(cookie -> !cookie.isEmpty() && !cookie.startsWith("JSESSIONID="))
				.collect(Collectors.joining("; "));
		return result.isEmpty() ? null : result;
	}
}
