package com.ibm.team.jfs.app.discovery.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

/**
 * Stand-in for the host's root services reader: a friend's OAuth and current-user URLs, read from
 * its root services document (a properties XML document, as stubs.FriendServer writes it).
 */
public class RootServicesUtil {
	final Properties services = new Properties();

	RootServicesUtil(String url) {
		try (InputStream in = new URL(url).openStream()) {
			services.loadFromXML(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static RootServicesUtil instance(String url) {
		return new RootServicesUtil(url);
	}

	public String getOauthRequestTokenUrl() {
		return services.getProperty("oauthRequestTokenUrl");
	}

	public String getOauthUserAuthorizationUrl() {
		return services.getProperty("oauthUserAuthorizationUrl");
	}

	public String getOauthAccessTokenUrl() {
		return services.getProperty("oauthAccessTokenUrl");
	}

	public String getCurrentUserService() {
		return services.getProperty("currentUserService");
	}
}
