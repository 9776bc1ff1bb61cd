/*
 * Runs the OAuth consumer services end to end against a local friend server, first in the default
 * repository mode and then with the system property ajax.localRepository set to "false" for
 * fronting mode. setUp starts the friend and installs the HttpClient, LockedDomainService,
 * SecureTokenService and OAuthConsumerService instances once for the class, and tearDown stops the
 * friend and clears the properties. Tests reach the services through send, which wraps a fake
 * browser request from request in a GadgetContext. They use approve to follow the friend's
 * authorization redirect into handleCallback. The friend, its port and root are shared static
 * state, and repositoryRefusals replaces the friend with a restarted one on the same port.
 */
package net.galbenia.web.opensocial.impl.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.AjaxFramework;
import net.galbenia.ajax.internal.util.URIUtil;
import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.HttpClient;
import net.galbenia.web.opensocial.base.LockedDomainService;
import net.galbenia.web.opensocial.base.OAuthConsumerService;
import net.galbenia.web.opensocial.base.OAuthResponse;
import net.galbenia.web.opensocial.base.SecureToken;
import net.galbenia.web.opensocial.base.SecureTokenService;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FriendServer;

/**
 * The OAuth jobs against the friend stand-in: repository mode, then fronting mode.
 */
public class FriendTest {
	/**
	 * USER is the user the friend reports for approved access, so each fetched resource body ends
	 * in "for bob".
	 */
	static final String KEY = "consumer", SECRET = "consumer-secret", USER = "bob";
	/**
	 * approve checks that the friend's redirect starts with this URL, and request reports the same
	 * scheme, host and port (http, localhost, 8080) with an empty context path.
	 */
	static final String CALLBACK = "http://localhost:8080/web/services/gadgetOAuthCallback";
	static Server friend;
	static int port;
	static String root;

	/**
	 * Starts the friend on a free loopback port and names it in the friends file.
	 */
	static void startFriend() throws Exception {
		// Port 0 lets Jetty choose a free port; the port actually bound is read back from the
		// first connector on the next line.
		friend = FriendServer.start(0, KEY, SECRET, USER);
		port = ((ServerConnector) friend.getConnectors()[0]).getLocalPort();
		root = "http://localhost:" + port + "/friend/";
		// The properties file names the friend's rootservices URL, key and secret under the
		// "local" prefix, and its path is published through the jfs.friends property.
		File friends = File.createTempFile("friends", ".properties");
		friends.deleteOnExit();
		try (Writer out = new FileWriter(friends)) {
			out.write("local.rootServices=" + root + "rootservices\nlocal.consumerKey=" + KEY
					+ "\nlocal.consumerSecret=" + SECRET + "\n");
		}
		System.setProperty("jfs.friends", friends.getPath());
	}

	static void stopFriend() throws Exception {
		friend.stop();
		// Undoes the jfs.friends property set by startFriend.
		System.clearProperty("jfs.friends");
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// The friend starts before the services are installed, so jfs.friends already points at
		// the friends file when they are created.
		startFriend();
		HttpClient.setInstance(new JazzHttpClient());
		LockedDomainService.setInstance(new JazzLockedDomainService());
		// Each BinaryServiceProvider holds a Jazz service and a fronting-app service; the tests
		// that set ajax.localRepository to "false" expect the fronting behaviour.
		SecureTokenService.setInstance(new Activator.BinaryServiceProvider<SecureTokenService>(
				new JazzSecureTokenService(), new FrontingAppSecureTokenService()));
		OAuthConsumerService.setInstance(new Activator.BinaryServiceProvider<OAuthConsumerService>(
				new JazzOAuthConsumerService(), new FrontingAppOAuthConsumerService()));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		stopFriend();
		// Also clears ajax.localRepository, which the fronting tests set.
		System.clearProperty("ajax.localRepository");
	}

	/**
	 * A browser's request to this server, with these parameters and cookies.
	 */
	static HttpServletRequest request(Map<String, String> parameters, Cookie... cookies) {
		// Builds one Cookie header of "name=value; " pairs, so the cookies JSESSIONID=ours and a=b
		// give "JSESSIONID=ours; a=b; ".
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : cookies) {
			header.append(cookie.getName()).append('=').append(cookie.getValue()).append("; ");
		}
		// The proxy switches on the method name only; any method not listed returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(FriendTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getScheme": return "http";
					case "getServerName": return "localhost";
					case "getServerPort": return 8080;
					case "getContextPath": return "";
					// A parameter missing from the map yields null.
					case "getParameter": return parameters.get(args[0]);
					case "getCookies": return cookies;
					// Whatever header name is asked for, the answer is the one cookie string, or
					// an empty enumeration when there are no cookies.
					case "getHeaders": return Collections.enumeration(
							cookies.length == 0 ? Collections.emptyList() : Collections.singletonList(header.toString()));
					default: return null;
					}
				});
	}

	/**
	 * The request carries no parameters or cookies; token may be null, as repositoryRefusals uses.
	 */
	static OAuthResponse send(String path, SecureToken token) {
		return OAuthConsumerService.instance().send(new HttpGet(root + path),
				new GadgetContext(request(Collections.emptyMap()), token));
	}

	static String body(OAuthResponse response) throws IOException {
		// Asserting 200 first makes a response that asks for authorization or carries an error
		// fail here.
		assertEquals(200, response.response.getStatusLine().getStatusCode());
		return EntityUtils.toString(response.response.getEntity());
	}

	/**
	 * The user approves at the friend, and the friend's redirect reaches the callback servlet.
	 */
	static void approve(String authorizationUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
		// Redirects are not followed so the 302 and its Location can be checked, and nothing is
		// fetched from the callback URL.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith(CALLBACK + "?"));
		// Only the oauth_token from the redirect is passed on, as the callback servlet would read
		// it.
		OAuthConsumerService.instance().handleCallback(
				request(Collections.singletonMap("oauth_token", URIUtil.queryParam(redirect, "oauth_token"))));
	}

	@Test
	public void repositoryExchange() throws Exception {
		SecureToken token = new SecureToken("alice", "container", "1");
		OAuthResponse first = send("docs", token);
		assertTrue(first.authorizationUrl, first.authorizationUrl.startsWith(root + "authorize?oauth_token="));
		// In repository mode the callback appears URL-encoded somewhere in the authorization URL.
		assertTrue(first.authorizationUrl.contains(URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8)));
		// Sent again before the user approves: asked to authorize once more.
		approve(send("docs", token).authorizationUrl);
		// The third send with the same token, after approval, returns the resource.
		assertEquals("Resource /friend/docs for bob", body(send("docs", token)));
	}

	@Test
	public void repositoryRefusals() throws Exception {
		SecureToken token = new SecureToken("alice", "container", "2");
		HttpGet elsewhere = new HttpGet("http://elsewhere.invalid/docs");
		GadgetContext context = new GadgetContext(request(Collections.emptyMap()), token);
		// A URL outside the friend's root is refused, and so is a send with no secure token on the
		// next line.
		assertEquals("Not allowed due to security", OAuthConsumerService.instance().send(elsewhere, context).error);
		assertEquals("Not allowed due to security", send("docs", null).error);
		try {
			// Called directly, JazzHttpClient throws IllegalRequestException for a missing token
			// instead of returning an error.
			new JazzHttpClient().send(new HttpGet(root + "docs"), new GadgetContext(context.request, null));
			throw new AssertionError("sent without a secure token");
		} catch (IllegalRequestException e) {
		}
		// DEV_MODE is a static flag, so it is reset in finally to keep later tests refusing
		// foreign URLs.
		AjaxFramework.DEV_MODE = true;
		try {
			assertTrue(JazzHttpClient.allow(elsewhere, context));
			// With DEV_MODE the URL passes allow, but no consumer is known for elsewhere.invalid.
			assertEquals("No consumer info available for the requested service URL.",
					OAuthConsumerService.instance().send(elsewhere, context).error);
		} finally {
			AjaxFramework.DEV_MODE = false;
		}

		// The friend restarts and forgets its tokens: its 401 drops the access.
		approve(send("docs", token).authorizationUrl);
		body(send("docs", token));
		friend.stop();
		// Restarting on the same port keeps root valid, but the new friend holds no tokens, so the
		// stored access is rejected and authorization is asked for again.
		friend = FriendServer.start(port, KEY, SECRET, USER);
		assertTrue(send("docs", token).authorizationUrl.startsWith(root + "authorize?"));
	}

	@Test
	public void frontingThroughProxy() throws Exception {
		// "false" selects fronting mode for this test only; finally clears it.
		System.setProperty("ajax.localRepository", "false");
		try {
			SecureToken token = new SecureToken("carol", "container", "3");
			OAuthResponse first = send("docs", token);
			// Only the prefix up to the last '=' is compared because the request token varies; in
			// fronting mode oauth_callback comes before oauth_token.
			assertEquals(root + "authorize?oauth_callback=" + URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8)
					+ "&oauth_token=", first.authorizationUrl.substring(0, first.authorizationUrl.lastIndexOf('=') + 1));
			approve(first.authorizationUrl);
			assertEquals("Resource /friend/docs for bob", body(send("docs", token)));
			// A second resource is fetched with the same access, with no new approval.
			assertEquals("Resource /friend/notes for bob", body(send("notes", token)));
			// Another user with the same other token fields has no access yet.
			assertNotNull(send("docs", new SecureToken("dave", "container", "3")).authorizationUrl);
		} finally {
			System.clearProperty("ajax.localRepository");
		}
	}

	@Test
	public void frontingRemoteUser() throws Exception {
		OAuthProviderProperties provider = new OAuthProviderProperties(root + "request-token", root + "authorize",
				root + "access-token");
		OAuthConsumerProperties consumer = new OAuthConsumerProperties(KEY, SECRET);
		// The access token is obtained directly through OAuthHelper, outside the consumer service,
		// so that it can be handed over as cookies.
		OAuthRequestToken requestToken = OAuthHelper.getNewRequestTokenFromProvider(provider, consumer);
		approve(OAuthHelper.buildAuthorizationRedirectURL(provider, CALLBACK, requestToken));
		OAuthAccessToken access = OAuthHelper.exchangeRequestTokenForAccessToken(provider, consumer, requestToken);

		System.setProperty("ajax.localRepository", "false");
		try {
			SecureTokenService service = SecureTokenService.instance();
			Cookie session = new Cookie("JSESSIONID", "ours");
			// With the session cookie plus matching access-token and secret cookies, the remote
			// user is the friend's USER.
			assertEquals(USER, service.getRemoteUser(request(Collections.emptyMap(), session,
					new Cookie("jfs-oauth-access-token0", access.token),
					new Cookie("jfs-oauth-access_token-secret0", access.secret))));
			// Without the token cookies there is no remote user.
			assertNull(service.getRemoteUser(request(Collections.emptyMap(), session)));
			// This case lacks the session cookie and has a wrong secret, so it gives null.
			assertNull(service.getRemoteUser(request(Collections.emptyMap(),
					new Cookie("jfs-oauth-access-token0", access.token), new Cookie("jfs-oauth-access_token-secret0", "x"))));
		} finally {
			System.clearProperty("ajax.localRepository");
		}
	}
}
