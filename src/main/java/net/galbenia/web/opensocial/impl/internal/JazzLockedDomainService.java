/*
 * Supplies the locked domain for gadget requests, working out a mode once and caching it.
 */
package net.galbenia.web.opensocial.impl.internal;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.web.opensocial.base.LockedDomainService;
import net.galbenia.web.opensocial.base.SecureToken;

public class JazzLockedDomainService extends LockedDomainService {
	/**
	 * 0 means not yet resolved; checkMode sets 1 when there is no locked domain, or 2 with alias
	 * holding it.
	 */
	int mode = 0;
	String alias;
	
	public JazzLockedDomainService() {
	}

	@Override
	public String domainFor(HttpServletRequest request, SecureToken token) {
		checkMode();

		switch (mode) {
		case 2: return alias;
		default: return null;
		}
	}

	void checkMode() {
		if (mode != 0) return;
		
		String lockedDomain = null;
		
		if (lockedDomain == null) {
			mode = 1;
		} else {
			mode = 2;
			alias = lockedDomain;
		}
	}
}
