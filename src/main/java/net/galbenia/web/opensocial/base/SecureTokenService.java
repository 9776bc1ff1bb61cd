package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

/**
 * Signs secure tokens into strings and reads them back; the provider chooses the implementation.
 */
public abstract class SecureTokenService {
	static ServiceProvider<SecureTokenService> provider;

	public static void setInstance(ServiceProvider<SecureTokenService> provider) {
		SecureTokenService.provider = provider;
	}

	/**
	 * The provider is asked on every call; before setInstance this throws NullPointerException.
	 */
	public static SecureTokenService instance() {
		return provider.get();
	}

	public abstract String getRemoteUser(HttpServletRequest request);

	public abstract String stringForToken(SecureToken token);

	public abstract SecureToken tokenForString(String string);
}
