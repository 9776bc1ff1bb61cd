package com.ibm.team.http.client.impl;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stand-in for the host's outbound HTTP service: each request goes on a client of its own, so no
 * cookie is kept between calls, and the response comes back read whole.
 */
public class HttpClientService implements IHttpClientService {
	public HttpResponse send(HttpHost host, HttpRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(host, request);
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
