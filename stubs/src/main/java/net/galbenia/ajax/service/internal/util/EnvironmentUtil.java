package net.galbenia.ajax.service.internal.util;

/**
 * Stand-in for the web framework's environment: a local repository exists unless the system
 * property ajax.localRepository is false.
 */
public class EnvironmentUtil {
	public static boolean hasLocalRepository() {
		return Boolean.parseBoolean(System.getProperty("ajax.localRepository", "true"));
	}
}
