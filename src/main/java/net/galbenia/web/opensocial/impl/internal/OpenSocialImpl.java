/*
 * Exposes the activator's OSGi bundle, from which OAuthCallbackServlet loads localized messages.
 */
package net.galbenia.web.opensocial.impl.internal;

import org.osgi.framework.Bundle;

public class OpenSocialImpl {
	public static Bundle bundle() {
		return Activator.instance().getBundle();
	}
}
