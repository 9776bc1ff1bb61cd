/*
 * Sends warnings to the shared java.util.logging logger named for the opensocial package.
 */
package net.galbenia.web.opensocial.internal;

import java.util.logging.Logger;

public class OpenSocial {
	static final Logger LOGGER = Logger.getLogger("net.galbenia.web.opensocial");

	public static void warning(String message) {
		LOGGER.warning(message);
	}
}
