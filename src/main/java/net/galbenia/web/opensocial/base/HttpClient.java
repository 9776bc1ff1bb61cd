/*
 * Keeps one process-wide HttpClient that setInstance installs and instance() hands out; instance()
 * gives null until setInstance has run, and subclasses send a request and answer its response.
 */
package net.galbenia.web.opensocial.base;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public abstract class HttpClient {
	static HttpClient instance;

	public static void setInstance(HttpClient instance) {
		HttpClient.instance = instance;
	}

	public static HttpClient instance() {
		return instance;
	}

	public abstract HttpResponse send(HttpRequest request) throws HttpException, IOException;
}
