/*
 * Finds the current user on the front-side server by calling its current-user service. The call
 * carries the caller's filtered cookies and, when the browser holds OAuth access cookies, an OAuth
 * authorization header signed with the matching friend's consumer key and secret. A 200 response
 * body is returned as the user, and any other status gives null.
 */
package net.galbenia.web.opensocial.impl.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.util.RootServices;
import net.galbenia.ajax.service.sso.CookieFilter;
import net.galbenia.web.opensocial.base.HttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class FrontingAppSecureTokenService extends JazzSecureTokenService {
	public FrontingAppSecureTokenService() {
	}

	@Override
	public String getRemoteUser(final HttpServletRequest request) {
		String token = null;
		String secret = null;
		final Cookie[] requestCookies = request.getCookies();
		if (requestCookies != null) {
			// If a cookie name appears more than once, the last value wins; both values are needed
			// to build the OAuth header.
			for (Cookie cookie : requestCookies) {
				final String name = cookie.getName();
				if ("jfs-oauth-access-token0".equals(name)) {
					token = cookie.getValue();
				}
				if ("jfs-oauth-access_token-secret0".equals(name)) {
					secret = cookie.getValue();
				}
			}
		}
		final String currentUserService = RootServices.local(request).getCurrentUserService();
		final IFriend frontsideFriend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(currentUserService);
		final HttpGet get = new HttpGet(currentUserService);
		try {
			final String targetURL = get.getRequestLine().getUri();
			final Enumeration<String> hdrs = request.getHeaders("Cookie");
			while (hdrs.hasMoreElements()) {
				final String hdr = hdrs.nextElement();
				// Each Cookie header is filtered for the target URL, and a header that filters to
				// null is dropped.
				final String filtered = CookieFilter.getInstance().filter(targetURL, hdr);
				if (filtered != null) {
					get.addHeader("Cookie", filtered);
				}
			}
			// Without both token and secret, the request goes out with cookies only.
			if (token != null && secret != null) {
				final String consumerKey = frontsideFriend.getOauthConsumerKey();
				final String consumerSecret = frontsideFriend.getOauthConsumerSecret();
				final OAuthConsumerProperties consumerProps = new OAuthConsumerProperties(consumerKey, consumerSecret);
				final OAuthAccessToken oauthToken = new OAuthAccessToken(token, secret);
				OAuthHelper.addAuthorizationHeader(get, consumerProps, oauthToken);
			}
			final HttpResponse resp = HttpClient.instance().send(get);
			if (resp.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toString(resp.getEntity());
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
