package com.ibm.team.jfs.app.oauth;

/**
 * Stand-in for the host's OAuth types: a consumer's key and secret.
 */
public class OAuthConsumerProperties {
	public final String key;
	public final String secret;

	public OAuthConsumerProperties(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
