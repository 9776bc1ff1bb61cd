package net.galbenia.ajax.internal;

/**
 * Stand-in for the web framework: development mode is the system property ajax.devMode.
 */
public class AjaxFramework {
	public static boolean DEV_MODE = Boolean.getBoolean("ajax.devMode");
}
