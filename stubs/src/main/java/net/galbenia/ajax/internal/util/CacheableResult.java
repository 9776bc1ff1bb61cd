package net.galbenia.ajax.internal.util;

import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the web framework's cached results: no result means not modified.
 */
public class CacheableResult<T> {
	final T result;
	final long lastModified;

	CacheableResult(T result, long lastModified) {
		this.result = result;
		this.lastModified = lastModified;
	}

	public void applyTo(HttpServletResponse response) {
		response.setDateHeader("Last-Modified", lastModified);
		if (notModified()) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	}

	public boolean notModified() {
		return result == null;
	}

	public T getResult() {
		return result;
	}
}
