package com.ibm.team.jfs.app.oauth;

import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthProblemException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the host's OAuth 1.0 consumer helper: HMAC-SHA1 signatures in the Authorization
 * header through net.oauth, tokens fetched from the provider with a POST.
 */
public class OAuthHelper {

	public static OAuthRequestToken getNewRequestTokenFromProvider(OAuthProviderProperties provider,
			OAuthConsumerProperties consumer) throws Exception {
		Map<String, String> reply = fetchToken(provider.requestTokenUrl, consumer, null, null);
		return new OAuthRequestToken(reply.get(OAuth.OAUTH_TOKEN), reply.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	public static String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String callback,
			OAuthRequestToken requestToken) throws IOException {
		return OAuth.addParameters(provider.userAuthorizationUrl, OAuth.OAUTH_TOKEN, requestToken.token,
				OAuth.OAUTH_CALLBACK, callback);
	}

	public static OAuthAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider,
			OAuthConsumerProperties consumer, OAuthRequestToken requestToken) throws Exception {
		Map<String, String> reply = fetchToken(provider.accessTokenUrl, consumer, requestToken.token,
				requestToken.secret);
		return new OAuthAccessToken(reply.get(OAuth.OAUTH_TOKEN), reply.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	/**
	 * Signs the request with the access token; a null realm is left out of the header.
	 */
	public static void addAuthorizationHeader(HttpRequest request, String realm, OAuthConsumerProperties consumer,
			OAuthAccessToken token, boolean flag) throws Exception {
		sign(request, realm, consumer, token.token, token.secret);
	}

	public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
			OAuthAccessToken token) throws Exception {
		addAuthorizationHeader(request, null, consumer, token, false);
	}

	/**
	 * A 401 whose challenge names an oauth_problem means the provider refused the token.
	 */
	public static void checkResponseForOAuthErrors(HttpResponse response) throws OAuthRequestException {
		Header challenge = response.getFirstHeader("WWW-Authenticate");
		if (response.getStatusLine().getStatusCode() == 401 && challenge != null
				&& challenge.getValue().contains(OAuthProblemException.OAUTH_PROBLEM)) {
			throw new OAuthRequestException(challenge.getValue());
		}
	}

	static void sign(HttpRequest request, String realm, OAuthConsumerProperties consumer, String token,
			String secret) throws Exception {
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.key, consumer.secret, null));
		accessor.accessToken = token;
		accessor.tokenSecret = secret;
		request.addHeader("Authorization", accessor.newRequestMessage(request.getRequestLine().getMethod(),
				request.getRequestLine().getUri(), null).getAuthorizationHeader(realm));
	}

	static Map<String, String> fetchToken(String url, OAuthConsumerProperties consumer, String token, String secret)
			throws Exception {
		HttpPost post = new HttpPost(url);
		sign(post, null, consumer, token, secret);
		HttpResponse response = new HttpClientService().send(HostUtil.uriToHost(url), post);
		checkResponseForOAuthErrors(response);
		String body = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new OAuthRequestException(response.getStatusLine() + " " + body);
		}
		return OAuth.newMap(OAuth.decodeForm(body));
	}
}
