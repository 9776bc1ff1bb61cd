package com.ibm.team.jfs.app.friendsconfig;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the host's friends configuration: the properties file named by the system property
 * jfs.friends, holding &lt;id&gt;.rootServices, &lt;id&gt;.consumerKey and &lt;id&gt;.consumerSecret
 * of each friend, the friends in id order.
 */
public class FriendsConfig {
	record Friend(URI getRootServicesLocation, String getOauthConsumerKey, String getOauthConsumerSecret)
			implements IFriend {
	}

	final List<IFriend> friends = new ArrayList<IFriend>();

	/**
	 * Null when no friends file is set.
	 */
	public static FriendsConfig getFriendsConfig() {
		String file = System.getProperty("jfs.friends");
		if (file == null) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		FriendsConfig config = new FriendsConfig();
		for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
			if (name.endsWith(".rootServices")) {
				String id = name.substring(0, name.length() - ".rootServices".length());
				config.friends.add(new Friend(URI.create(properties.getProperty(name)),
						properties.getProperty(id + ".consumerKey"), properties.getProperty(id + ".consumerSecret")));
			}
		}
		return config;
	}

	public List<IFriend> getFriends() {
		return friends;
	}

	/**
	 * The friend whose root services location, up to its last '/', starts the uri; else null.
	 */
	public IFriend getFriendMatchForOauthDomain(String uri) {
		for (IFriend friend : friends) {
			String root = friend.getRootServicesLocation().toString();
			if (uri.startsWith(root.substring(0, root.lastIndexOf('/') + 1))) {
				return friend;
			}
		}
		return null;
	}
}
