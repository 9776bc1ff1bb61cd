package com.ibm.team.jfs.app.oauth;

/**
 * Stand-in for the host's OAuth types: a request token.
 */
public class OAuthRequestToken {
	public final String token;
	public final String secret;

	public OAuthRequestToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}
}
