package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

/**
 * The browser's request that a gadget's call came in and the gadget's secure token.
 */
public class GadgetContext {
	/**
	 * Kept as given; nothing checks it, and a null token is stored as null.
	 */
	public final HttpServletRequest request;
	public final SecureToken token;

	public GadgetContext(HttpServletRequest request, SecureToken token) {
		this.request = request;
		this.token = token;
	}
}
