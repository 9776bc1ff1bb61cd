/*
 * Sends gadget requests to remote services through the proxy endpoint of the first configured
 * friend server, and carries OAuth state between calls. send wraps each request in a Job, which
 * rewrites the target into a proxy URL, replays the cookies kept for the request's secure token,
 * and sends it with the shared HTTP client. When the proxy answers with an authorization URL
 * header, the request token and secret are stored under the secure token and remote URI. The next
 * request for that pair carries them to the proxy. Both maps are static and shared by all
 * instances.
 */
package net.galbenia.web.opensocial.impl.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.URIUtil;
import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.HttpClient;
import net.galbenia.web.opensocial.base.OAuthConsumerService;
import net.galbenia.web.opensocial.base.OAuthResponse;
import net.galbenia.web.opensocial.base.SecureToken;
import net.oauth.OAuthAccessor;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class FrontingAppOAuthConsumerService extends OAuthConsumerService {

	/**
	 * The proxy signals through this response header that the user must authorize; the header's
	 * value is the authorization URL.
	 */
	static final String OAUTH_URL = "X-jazz-web-oauth-url";

	/**
	 * One cookie store per secure token, created on first use and kept for later requests from the
	 * same token.
	 */
	static final Map<SecureToken, ExternalCookieStore> accessMap = Collections
			.synchronizedMap(new HashMap<SecureToken, ExternalCookieStore>());

	/**
	 * Pending request tokens, keyed by secure token and remote URI; an entry is removed when the
	 * next matching request uses it.
	 */
	static final Map<Key, OAuthAccessor> requestMap = Collections.synchronizedMap(new HashMap<Key, OAuthAccessor>());

	static class Key {
		public final String realm;

		public final SecureToken secureToken;

		Key(final SecureToken secureToken, final String realm) {
			this.secureToken = secureToken;
			this.realm = realm;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Key) {
				final Key other = (Key) obj;
				return secureToken.equals(other.secureToken) && realm.equals(other.realm);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Sum of the two hash codes, consistent with equals, which compares both fields; a
			// null field makes equals and hashCode throw.
			return secureToken.hashCode() + realm.hashCode();
		}
	}

	String callbackURL(final HttpServletRequest request) {
		return ServletUtil.externalDomain(request) + request.getContextPath() + OAuthCallbackServlet.PATH;
	}

	OAuthResponse doSend(final HttpRequest request, final GadgetContext context) throws Exception {
		if (!JazzHttpClient.allow(request, context)) {
			return OAuthResponse.error("Not allowed due to security");
		}
		return new Job(request, context).run();
	}

	@Override
	public void handleCallback(final HttpServletRequest request) {
	}

	public OAuthResponse send(final HttpRequest request, final GadgetContext context) {
		try {
			return doSend(request, context);
		} catch (final Exception ex) {
			return OAuthResponse.error(ex.getMessage());
		}
	}

	class Job {
		static final String REQUEST_TOKEN_SECRET = "request_token_secret";

		static final String OAUTH_TOKEN = "oauth_token";

		ExternalCookieStore cookies;

		String authUrl;

		final GadgetContext context;

		final HttpRequest request;

		HttpRequest proxyRequest;

		String proxyUri;

		String remoteUri;

		HttpResponse response;

		boolean exchange;

		URI jtsURI;

		public Job(final HttpRequest request, final GadgetContext context) {
			this.request = request;
			this.context = context;
		}

		void addRequestToken() throws UnsupportedEncodingException {
			// remove makes a stored token single-use: only the first request for the same token
			// and URI after authorization receives it.
			final OAuthAccessor accessor = requestMap.remove(new Key(context.token, remoteUri));

			if (accessor != null) {
				this.proxyUri += "&" + OAUTH_TOKEN + "=" + URLEncoder.encode(accessor.requestToken, "UTF-8");
				this.proxyUri += "&" + REQUEST_TOKEN_SECRET + "=" + URLEncoder.encode(accessor.tokenSecret, "UTF-8");
				this.exchange = true;
			}
		}

		ExternalCookieStore getAccess(final SecureToken token) {
			ExternalCookieStore result = accessMap.get(token);
			if (result == null) {
				accessMap.put(token, result = new ExternalCookieStore(jtsURI));
			}
			return result;
		}

		void processAuthUrl() throws Exception {
			final String callback = URIUtil.queryParam(authUrl, "oauth_callback");
			final String oauthToken = URIUtil.queryParam(authUrl, OAUTH_TOKEN);
			final OAuthAccessor access = new OAuthAccessor(null);
			access.requestToken = oauthToken;
			// The secret is read from inside the original callback URL, so that URL has to carry a
			// request_token_secret parameter.
			access.tokenSecret = URIUtil.queryParam(callback, REQUEST_TOKEN_SECRET);
			requestMap.put(new Key(context.token, remoteUri), access);
			authUrl = authUrl.substring(0, authUrl.indexOf('?')) + "?oauth_callback="
					+ URLEncoder.encode(callbackURL(context.request), "UTF-8") + "&" + OAUTH_TOKEN + "="
					+ URLEncoder.encode(oauthToken, "UTF-8");
		}

		void processCookies() throws Exception {
			cookies.update(proxyRequest, response);
		}

		public OAuthResponse run() throws Exception {
			remoteUri = request.getRequestLine().getUri();
			final List<IFriend> friends = FriendsConfig.getFriendsConfig().getFriends();
			final IFriend friend = friends.get(0);
			String jtsRoot = friend.getRootServicesLocation().toString();
			jtsRoot = jtsRoot.substring(0, jtsRoot.lastIndexOf("/"));
			jtsURI = new URI(jtsRoot);
			proxyUri = jtsRoot + "/proxy?uri=" + URLEncoder.encode(remoteUri, "UTF-8");
			// Must run after proxyUri is built, because it appends the token parameters to it.
			addRequestToken();
			if (request instanceof HttpPost) {
				final HttpPost post = new HttpPost(proxyUri);
				post.setEntity(((HttpPost) request).getEntity());
				proxyRequest = post;
			} else {
				proxyRequest = new HttpGet(proxyUri);
			}
			proxyRequest.setHeaders(request.getAllHeaders());
			proxyRequest.addHeader("X-Requested-With", "MakeRequestServlet");
			cookies = getAccess(context.token);
			cookies.addToRequest(proxyRequest);
			response = HttpClient.instance().send(proxyRequest);
			// Cookies are stored from the response before any branching, so an authorization
			// response still updates the token's store.
			processCookies();
			if (response.containsHeader(OAUTH_URL)) {
				authUrl = response.getFirstHeader(OAUTH_URL).getValue();
				processAuthUrl();
				return OAuthResponse.authorize(authUrl);
			}

			return OAuthResponse.successful(response);
		}
	}

	static class ExternalCookieStore extends BasicCookieStore {
		final HttpContext context;

		public ExternalCookieStore(final URI uri) {
			synchronized (this) {
				this.context = new BasicHttpContext();
				// Cookies are judged against this fixed https target host, not against the real
				// proxy host.
				this.context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, new HttpHost("host", 0, "https"));
				this.context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, new DefaultHttpClient().getCookieSpecs());
				this.context.setAttribute(ExecutionContext.HTTP_CONNECTION, new ExternalCookieStoreConnection(this));
				this.context.setAttribute(ClientContext.COOKIE_STORE, this);
			}
		}

		/**
		 * Relies on the cookie spec and origin that RequestAddCookies leaves in the context, so
		 * addToRequest must run on this store before update, as run does.
		 */
		synchronized void update(final HttpRequest request, final HttpResponse response) throws HttpException, IOException {
			new ResponseProcessCookies().process(response, context);
		}

		synchronized void addToRequest(final HttpRequest request) throws HttpException, IOException {
			new RequestAddCookies().process(request, context);
		}
	}

}
