package net.galbenia.ajax.internal.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the web framework's tracing: a java.util.logging logger.
 */
public class TraceSupport {
	final Logger logger;

	TraceSupport(Logger logger) {
		this.logger = logger;
	}

	public static TraceSupport create(String name) {
		return new TraceSupport(Logger.getLogger(name));
	}

	public void error(Throwable error) {
		logger.log(Level.SEVERE, String.valueOf(error.getMessage()), error);
	}
}
