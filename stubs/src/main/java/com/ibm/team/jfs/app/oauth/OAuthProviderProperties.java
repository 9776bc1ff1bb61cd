package com.ibm.team.jfs.app.oauth;

/**
 * Stand-in for the host's OAuth types: a provider's three OAuth URLs.
 */
public class OAuthProviderProperties {
	public final String requestTokenUrl;
	public final String userAuthorizationUrl;
	public final String accessTokenUrl;

	public OAuthProviderProperties(String requestTokenUrl, String userAuthorizationUrl, String accessTokenUrl) {
		this.requestTokenUrl = requestTokenUrl;
		this.userAuthorizationUrl = userAuthorizationUrl;
		this.accessTokenUrl = accessTokenUrl;
	}
}
