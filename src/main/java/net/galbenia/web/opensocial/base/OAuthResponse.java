package net.galbenia.web.opensocial.base;

import org.apache.http.HttpResponse;

/**
 * The outcome of an OAuth send: an error, a URL where the user must authorize, or the response.
 */
public class OAuthResponse {
	public final String error;
	public final String authorizationUrl;
	public final HttpResponse response;

	/**
	 * Made through the factories below, at most one field is non-null: exactly one, unless the
	 * argument given was null.
	 */
	OAuthResponse(String error, String authorizationUrl, HttpResponse response) {
		this.error = error;
		this.authorizationUrl = authorizationUrl;
		this.response = response;
	}

	public static OAuthResponse error(String message) {
		return new OAuthResponse(message, null, null);
	}

	public static OAuthResponse authorize(String url) {
		return new OAuthResponse(null, url, null);
	}

	public static OAuthResponse successful(HttpResponse response) {
		return new OAuthResponse(null, null, response);
	}
}
