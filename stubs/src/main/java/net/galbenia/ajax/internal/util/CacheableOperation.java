package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web framework's cached operations: a result computed again for each request
 * whose condition does not find it unchanged.
 */
public abstract class CacheableOperation<T> {

	public abstract CacheableResult<T> getResult(CacheCondition condition) throws IOException;

	/**
	 * The text of the URL and its last-modified time.
	 */
	public static CacheableOperation<StringBuffer> fetchResource(final URL url) {
		return new CacheableOperation<StringBuffer>() {
			@Override
			public CacheableResult<StringBuffer> getResult(CacheCondition condition) throws IOException {
				URLConnection connection = url.openConnection();
				try (InputStream in = connection.getInputStream()) {
					long lastModified = connection.getLastModified();
					if (!condition.isModified(lastModified)) {
						return new CacheableResult<StringBuffer>(null, lastModified);
					}
					return new CacheableResult<StringBuffer>(
							new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8)), lastModified);
				}
			}
		};
	}
}
