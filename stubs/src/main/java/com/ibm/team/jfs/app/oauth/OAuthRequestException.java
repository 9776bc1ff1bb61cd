package com.ibm.team.jfs.app.oauth;

/**
 * Stand-in for the host's OAuth types: a provider refused an OAuth request.
 */
public class OAuthRequestException extends Exception {
	static final long serialVersionUID = 1L;

	public OAuthRequestException(String message) {
		super(message);
	}
}
