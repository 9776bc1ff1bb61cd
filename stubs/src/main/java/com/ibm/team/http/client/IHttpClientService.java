package com.ibm.team.http.client;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Stand-in for the host's outbound HTTP service.
 */
public interface IHttpClientService {
	HttpResponse send(HttpHost host, HttpRequest request) throws IOException;
}
