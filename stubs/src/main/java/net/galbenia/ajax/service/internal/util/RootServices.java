package net.galbenia.ajax.service.internal.util;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the web framework's root services lookup: both the remote and the local root
 * services are those of the first friend.
 */
public class RootServices {
	public static RootServicesUtil remote(HttpServletRequest request) {
		return local(request);
	}

	public static RootServicesUtil local(HttpServletRequest request) {
		return RootServicesUtil.instance(
				FriendsConfig.getFriendsConfig().getFriends().get(0).getRootServicesLocation().toString());
	}
}
