package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for a friend server, the trusted server that holds the users and grants OAuth access, on
 * loopback under /friend/: rootservices (its OAuth and current-user URLs), an OAuth 1.0 provider
 * that approves every authorization for its one user (request-token, authorize, access-token),
 * whoami (the user of a valid access token or of its session cookie), proxy?uri= for fronting
 * applications, and at any other path an OAuth-protected resource whose text names the path and
 * the user. Usage: FriendServer port consumerKey consumerSecret user
 */
public class FriendServer extends HttpServlet {
	static final long serialVersionUID = 1L;
	static final String SESSION = "friend_session";
	static final String OAUTH_URL = "X-jazz-web-oauth-url";
	static final String REQUEST_TOKEN_SECRET = "request_token_secret";

	final OAuthConsumer consumer;
	final String user;
	final SimpleOAuthValidator validator = new SimpleOAuthValidator();
	/** Token to secret, for each kind of token. */
	final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	final Set<String> authorized = ConcurrentHashMap.newKeySet();
	final Set<String> sessions = ConcurrentHashMap.newKeySet();

	FriendServer(String consumerKey, String consumerSecret, String user) {
		this.consumer = new OAuthConsumer(null, consumerKey, consumerSecret, null);
		this.user = user;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]).join();
	}

	/**
	 * Starts the friend on the loopback port (0 for a free one).
	 */
	public static Server start(int port, String consumerKey, String consumerSecret, String user) throws Exception {
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new FriendServer(consumerKey, consumerSecret, user)), "/friend/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String base = request.getRequestURL().toString();
		base = base.substring(0, base.indexOf("/friend/") + "/friend/".length());
		try {
			switch (request.getPathInfo()) {
			case "/rootservices":
				Properties services = new Properties();
				services.setProperty("oauthRequestTokenUrl", base + "request-token");
				services.setProperty("oauthUserAuthorizationUrl", base + "authorize");
				services.setProperty("oauthAccessTokenUrl", base + "access-token");
				services.setProperty("currentUserService", base + "whoami");
				response.setContentType("application/xml");
				services.storeToXML(response.getOutputStream(), null);
				break;
			case "/request-token":
				validate(request, null);
				sendToken(response, requestTokens);
				break;
			// A standard OAuth 1.0 provider asks the user to sign in and approve the request token
			// at this step; this stub approves any request token it has issued at once, with no
			// login or consent page, and redirects straight to the callback given with the
			// request.
			case "/authorize":
				String token = request.getParameter(OAuth.OAUTH_TOKEN);
				if (!requestTokens.containsKey(token)) {
					throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
				}
				authorized.add(token);
				response.sendRedirect(OAuth.addParameters(request.getParameter(OAuth.OAUTH_CALLBACK), OAuth.OAUTH_TOKEN, token));
				break;
			case "/access-token":
				String requestToken = validate(request, requestTokens);
				if (!authorized.remove(requestToken)) {
					throw new OAuthProblemException(OAuth.Problems.PERMISSION_UNKNOWN);
				}
				requestTokens.remove(requestToken);
				sendToken(response, accessTokens);
				break;
			case "/whoami":
				if (!hasSession(request)) {
					if (request.getHeader("Authorization") == null) {
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
					validate(request, accessTokens);
				}
				send(response, user);
				break;
			case "/proxy":
				if (hasSession(request) || startSession(request, response)) {
					send(response, resource(URI.create(request.getParameter("uri")).getPath()));
				} else {
					String proxyToken = newToken(requestTokens);
					String callback = OAuth.addParameters(base + "callback", REQUEST_TOKEN_SECRET, requestTokens.get(proxyToken));
					response.setHeader(OAUTH_URL, OAuth.addParameters(base + "authorize", OAuth.OAUTH_TOKEN, proxyToken,
							OAuth.OAUTH_CALLBACK, callback));
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
				break;
			default:
				validate(request, accessTokens);
				send(response, resource(request.getRequestURI()));
			}
		} catch (Exception e) {
			OAuthServlet.handleException(response, e, base);
		}
	}

	/**
	 * Checks the request's consumer key, token and signature; returns its token.
	 */
	String validate(HttpServletRequest request, Map<String, String> tokens) throws Exception {
		OAuthMessage message = OAuthServlet.getMessage(request, null);
		if (!consumer.consumerKey.equals(message.getConsumerKey())) {
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
		}
		OAuthAccessor accessor = new OAuthAccessor(consumer);
		if (tokens != null) {
			accessor.tokenSecret = tokens.get(message.getToken());
			if (accessor.tokenSecret == null) {
				throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
			}
		}
		validator.validateMessage(message, accessor);
		return message.getToken();
	}

	String newToken(Map<String, String> tokens) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, UUID.randomUUID().toString());
		return token;
	}

	void sendToken(HttpServletResponse response, Map<String, String> tokens) throws IOException {
		String token = newToken(tokens);
		OAuthServlet.sendForm(response, OAuth.newList(OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_TOKEN_SECRET, tokens.get(token)));
	}

	boolean hasSession(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (SESSION.equals(cookie.getName()) && sessions.contains(cookie.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A proxy request that carries an authorized request token and its secret gets a session.
	 */
	boolean startSession(HttpServletRequest request, HttpServletResponse response) {
		String token = request.getParameter(OAuth.OAUTH_TOKEN);
		String secret = token == null ? null : requestTokens.get(token);
		if (secret == null || !secret.equals(request.getParameter(REQUEST_TOKEN_SECRET)) || !authorized.remove(token)) {
			return false;
		}
		requestTokens.remove(token);
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		Cookie cookie = new Cookie(SESSION, session);
		cookie.setPath("/friend/");
		response.addCookie(cookie);
		return true;
	}

	String resource(String path) {
		return "Resource " + path + " for " + user;
	}

	void send(HttpServletResponse response, String text) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().write(text);
	}
}
