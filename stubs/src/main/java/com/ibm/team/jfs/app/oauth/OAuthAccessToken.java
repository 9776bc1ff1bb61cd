package com.ibm.team.jfs.app.oauth;

/**
 * Stand-in for the host's OAuth types: an access token.
 */
public class OAuthAccessToken {
	public final String token;
	public final String secret;

	public OAuthAccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}
}
