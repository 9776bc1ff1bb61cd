package net.galbenia.web.opensocial.impl.internal;

/**
 * Thrown where a gadget's request fails the security check.
 */
public class IllegalRequestException extends Exception {
	/**
	 * Carries no message or cause; the type alone tells of the refusal.
	 */
	static final long serialVersionUID = 1L;
}
