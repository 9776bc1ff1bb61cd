package com.ibm.team.jfs.app.http.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;

/**
 * Stand-in for the host's HTTP helpers.
 */
public class HostUtil {
	public static HttpHost uriToHost(String uri) throws URISyntaxException {
		return URIUtils.extractHost(new URI(uri));
	}
}
