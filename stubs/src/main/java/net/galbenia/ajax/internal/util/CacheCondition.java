package net.galbenia.ajax.internal.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the web framework's cache conditions: the request's If-Modified-Since.
 */
public class CacheCondition {
	final long ifModifiedSince;

	CacheCondition(long ifModifiedSince) {
		this.ifModifiedSince = ifModifiedSince;
	}

	public static CacheCondition create(HttpServletRequest request) {
		return new CacheCondition(request.getDateHeader("If-Modified-Since"));
	}

	/**
	 * HTTP dates hold whole seconds, so the time is compared without its milliseconds.
	 */
	boolean isModified(long lastModified) {
		return lastModified / 1000 * 1000 > ifModifiedSince;
	}
}
