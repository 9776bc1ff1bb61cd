package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;

/**
 * Stand-in for a friend server's entry in the host's friends configuration.
 */
public interface IFriend {
	URI getRootServicesLocation();

	String getOauthConsumerKey();

	String getOauthConsumerSecret();
}
