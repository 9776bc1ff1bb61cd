/*
 * Sends outgoing gadget HTTP requests through a shared Jazz HTTP client service, optionally after
 * a security check. The two-argument send runs allow first and only then calls the plain send. The
 * plain send resolves the target host from the request URI. JazzOAuthConsumerService reuses allow
 * for its own requests; it decides from the gadget's secure token, the locked domain and the
 * friends configuration.
 */
package net.galbenia.web.opensocial.impl.internal;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.net.URISyntaxException;

import net.galbenia.ajax.internal.AjaxFramework;

import net.galbenia.web.opensocial.base.GadgetContext;
import net.galbenia.web.opensocial.base.HttpClient;
import net.galbenia.web.opensocial.base.LockedDomainService;
import net.galbenia.web.opensocial.internal.OpenSocial;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class JazzHttpClient extends HttpClient {
	/**
	 * One client service is shared by every instance and every thread.
	 */
	static IHttpClientService httpClientService = new HttpClientService();
	
	@Override
	public HttpResponse send(HttpRequest request) throws HttpException, IOException {
		try {
			HttpHost host = HostUtil.uriToHost(request.getRequestLine().getUri()); 
			return httpClientService.send(host, request);		
		} catch (URISyntaxException e) {
			// A malformed request URI becomes an unchecked exception, so callers get no checked
			// error for it.
			throw new RuntimeException(e);
		}
	}

	public HttpResponse send(HttpRequest request, GadgetContext context) throws HttpException, IOException, IllegalRequestException {
		if (allow(request, context)) {
			return send(request);
		} else {
			throw new IllegalRequestException();
		}
	}

	/**
	 * Checks run in this order: a missing token denies; a locked domain allows; otherwise a friend
	 * matching the URI allows, and an unknown host is allowed only in development mode.
	 */
	static boolean allow(HttpRequest request, GadgetContext context) {
		if (context.token == null) 
			return false;
		
		String domain = LockedDomainService.instance().domainFor(context.request, context.token);

		if (domain != null) {
			context.request.getRemoteHost();
		} else {
			// Without a locked domain, only friend hosts are reachable outside development mode
			String uri = request.getRequestLine().getUri();
			IFriend friend = null;
			if (FriendsConfig.getFriendsConfig() != null) {
				friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
			}
			if (friend == null) {				
				if (AjaxFramework.DEV_MODE) {
					OpenSocial.warning("Allowing request to unknown host by an unsecured gadget only at development-time");
					return true;
				} else {
					return false;					
				}
			}		
		}
		
		return true;
	}
}
