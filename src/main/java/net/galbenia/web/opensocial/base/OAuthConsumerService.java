package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;

/**
 * Sends a gadget's request to a friend server with OAuth; the provider chooses the implementation.
 */
public abstract class OAuthConsumerService {
	static ServiceProvider<OAuthConsumerService> provider;

	public static void setInstance(ServiceProvider<OAuthConsumerService> provider) {
		OAuthConsumerService.provider = provider;
	}

	public static OAuthConsumerService instance() {
		// The provider is asked anew on every call; before setInstance this throws
		// NullPointerException.
		return provider.get();
	}

	public abstract OAuthResponse send(HttpRequest request, GadgetContext context);

	public abstract void handleCallback(HttpServletRequest request);
}
