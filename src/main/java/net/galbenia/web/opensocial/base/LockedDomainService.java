package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

public abstract class LockedDomainService {
	/**
	 * Null until setInstance runs; instance() gives whatever was set last, null included.
	 */
	static LockedDomainService instance;

	public static void setInstance(LockedDomainService instance) {
		LockedDomainService.instance = instance;
	}

	public static LockedDomainService instance() {
		return instance;
	}

	/**
	 * The locked domain that the gadget of this token is served from, or null when there is none.
	 */
	public abstract String domainFor(HttpServletRequest request, SecureToken token);
}
