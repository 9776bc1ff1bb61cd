/*
 * Signs gadget requests to friend servers with OAuth and runs the authorization handshake when no
 * access is stored. doSend checks security, builds a consumer from the matching friend and looks
 * up an accessor by secure token and consumer. Without one, it fetches a request token, stores a
 * half-filled accessor in both maps and returns an authorization URL. After the user approves,
 * OAuthCallbackServlet calls handleCallback, which writes the access token into that same accessor
 * object, so the next doSend finds it ready. Both maps are static and held in memory only.
 */
package net.galbenia.web.opensocial.impl.internal;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.HttpClient;
import net.galbenia.web.opensocial.base.OAuthConsumerService;
import net.galbenia.web.opensocial.base.OAuthResponse;
import net.galbenia.web.opensocial.base.SecureToken;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class JazzOAuthConsumerService extends OAuthConsumerService {
	
	/**
	 * Identifies stored access per secure token and consumer. Equality uses the token plus the
	 * consumer key and secret and ignores the provider URLs, so two consumers built separately for
	 * the same friend match.
	 */
	static class Key {
		public final OAuthConsumer consumer;
		public final SecureToken secureToken;
		Key(SecureToken secureToken, OAuthConsumer consumer) {
			this.secureToken = secureToken;
			this.consumer = consumer;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Key) {
				Key other = (Key)obj;
				if (secureToken.equals(other.secureToken) && 
					consumer.consumerKey.equals(other.consumer.consumerKey) &&
					consumer.consumerSecret.equals(other.consumer.consumerSecret)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return secureToken.hashCode() + consumer.consumerKey.hashCode() + consumer.consumerSecret.hashCode();
		}

	}
	
	// -- in memory state.
	static final Map<Key, OAuthAccessor> map = Collections.synchronizedMap(new HashMap<Key, OAuthAccessor>());
	/**
	 * map holds accessors by Key, both pending and completed. requestTokens holds only pending
	 * ones, keyed by request token string, until the callback removes them.
	 */
	static final Map<String, OAuthAccessor> requestTokens = Collections.synchronizedMap(new HashMap<String, OAuthAccessor>());
	
	/**
	 * Fetches a new request token and stores the accessor under the token and consumer before
	 * authorization completes. getAccess returns it only once the callback has filled in the
	 * access token.
	 */
	String buildAuthUrl(OAuthConsumer consumer, GadgetContext context) throws Exception {
		OAuthProviderProperties jazzProvider = jazzProvider(consumer);
		OAuthConsumerProperties jazzConsumer = jazzConsumer(consumer);
		OAuthRequestToken requestToken = 
				OAuthHelper.getNewRequestTokenFromProvider(jazzProvider, jazzConsumer);

		OAuthAccessor accessor = new OAuthAccessor(consumer);
		// Writing the token pair under the accessor lock keeps jazzAccessToken and handleCallback
		// from seeing it half-set.
		synchronized (accessor) {
			accessor.requestToken = requestToken.token;
			accessor.tokenSecret = requestToken.secret;
			// Any earlier accessor for the same token and consumer is replaced, so old access is
			// forgotten once a new authorization starts.
			map.put(new Key(context.token, accessor.consumer), accessor);
		}
		
		// Lets handleCallback find this same accessor from the oauth_token the provider sends
		// back.
		requestTokens.put(requestToken.token, accessor);
		
		return OAuthHelper.buildAuthorizationRedirectURL(jazzProvider, callbackURL(context.request), requestToken);
	}
	
	String callbackURL(HttpServletRequest request) {
		// Gives the absolute callback URL: the external domain, then the context path, then
		// OAuthCallbackServlet.PATH.
		return ServletUtil.externalDomain(request) + request.getContextPath() + OAuthCallbackServlet.PATH;
	}
	
	/**
	 * Returns null when there is no friends configuration or no friend matches the request URI.
	 * Otherwise it builds a consumer from the friend's key and secret and the three OAuth URLs
	 * from its root services.
	 */
	OAuthConsumer consumerForRequest(HttpRequest request) {
		if (FriendsConfig.getFriendsConfig() == null)
			return null;
		
		IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(request.getRequestLine().getUri());			
		if (friend == null) {
			return null;
		}
		RootServicesUtil friendServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
		OAuthServiceProvider oauthServices = new OAuthServiceProvider(
												friendServices.getOauthRequestTokenUrl(),
												friendServices.getOauthUserAuthorizationUrl(),
												friendServices.getOauthAccessTokenUrl());
		
		return new OAuthConsumer(null, friend.getOauthConsumerKey(), friend.getOauthConsumerSecret(), oauthServices);
	}

	/**
	 * Order matters here: first the security check, then consumer lookup, then stored access. Only
	 * when a stored accessor holds an access token is the request signed and sent, and an OAuth
	 * error in the response clears that access.
	 */
	public OAuthResponse doSend(HttpRequest request, GadgetContext context) throws Exception {
		// Reuses the same gate as plain HTTP sends, so OAuth reaches no host that a plain send
		// could not.
		if (!JazzHttpClient.allow(request, context)) {
			return OAuthResponse.error("Not allowed due to security");
		}
		
		OAuthConsumer consumer = consumerForRequest(request);
		if (consumer == null)
			return OAuthResponse.error("No consumer info available for the requested service URL.");
		
		OAuthAccessor accessor = getAccess(context.token, consumer);		
		if (accessor == null) {
			return OAuthResponse.authorize(buildAuthUrl(consumer, context));
		}
		
		OAuthHelper.addAuthorizationHeader(request, null, jazzConsumer(consumer), jazzAccessToken(accessor), false);
		
		HttpResponse response = HttpClient.instance().send(request);
		try {
			OAuthHelper.checkResponseForOAuthErrors(response);
			return OAuthResponse.successful(response);
		} catch (OAuthRequestException e) {
			// Drop the stored access and ask for authorization again
			removeAccess(context.token, consumer);
			return OAuthResponse.authorize(buildAuthUrl(consumer, context));
		}
	}

	/**
	 * Builds a fresh Key, so the lookup depends only on the token and the consumer key and secret.
	 * A pending accessor from buildAuthUrl counts as absent until its access token is set.
	 */
	OAuthAccessor getAccess(SecureToken token, OAuthConsumer consumer) {
		Key key = new Key(token, consumer);
		OAuthAccessor accessor = map.get(key);
		// An accessor still waiting for the user's authorization holds no access token yet.
		return accessor == null || jazzAccessToken(accessor).token == null ? null : accessor;
	}
	
	@Override
	public void handleCallback(HttpServletRequest request) {
		String requestToken = request.getParameter("oauth_token");
		
		// Removing rather than reading means each request token is exchanged at most once. An
		// unknown or missing oauth_token changes nothing.
		OAuthAccessor checkedOutAccessor = requestTokens.remove(requestToken);			
		if (checkedOutAccessor != null) {
			try {
				// The exchange and both field writes happen under the accessor lock, so
				// jazzAccessToken never pairs the new access token with the request-token secret.
				synchronized (checkedOutAccessor) {
					OAuthAccessToken accessToken = 
							OAuthHelper.exchangeRequestTokenForAccessToken(
									jazzProvider(checkedOutAccessor.consumer), 
									jazzConsumer(checkedOutAccessor.consumer), 
									new OAuthRequestToken(requestToken, checkedOutAccessor.tokenSecret));			

					checkedOutAccessor.accessToken = accessToken.token;
					checkedOutAccessor.tokenSecret = accessToken.secret;
				}
			} catch (Exception e) {
				// The accessor is already out of requestTokens, so the same token cannot be
				// retried. Its map entry keeps no access token, and a later doSend starts a new
				// authorization.
				throw new RuntimeException(e);
			}
		}
	}
	
	public void removeAccess(SecureToken token, OAuthConsumer consumer) {
		map.remove(new Key(token, consumer));
	}
		
	/**
	 * Turns any exception from doSend into an error response that carries its message.
	 */
	public OAuthResponse send(HttpRequest request, GadgetContext context) {
		try {
			return doSend(request, context);
		} catch (Exception e) {
			return OAuthResponse.error(e.getMessage());
		}
	}
	
	void storeAccess(SecureToken token, OAuthAccessor accessor) {
		map.put(new Key(token, accessor.consumer), accessor);
	}
		
	/**
	 * Reads both fields under the accessor lock, so the pair is consistent with handleCallback's
	 * writes.
	 */
	static OAuthAccessToken jazzAccessToken(OAuthAccessor accessor) {
		synchronized (accessor) {
		return new OAuthAccessToken(accessor.accessToken, accessor.tokenSecret);
		}
	}
	
	static OAuthConsumerProperties jazzConsumer(OAuthConsumer consumer) {
		return new OAuthConsumerProperties(consumer.consumerKey, consumer.consumerSecret);
	}
	
	static OAuthProviderProperties jazzProvider(OAuthConsumer consumer) {
		return new OAuthProviderProperties(consumer.serviceProvider.requestTokenURL, 
											consumer.serviceProvider.userAuthorizationURL, 
											consumer.serviceProvider.accessTokenURL);
	}	
}
