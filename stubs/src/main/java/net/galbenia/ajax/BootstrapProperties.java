package net.galbenia.ajax;

/**
 * Stand-in for the web framework's start-up settings: the frontside URL is the system property
 * ajax.frontsideUrl.
 */
public class BootstrapProperties {
	public static String getFrontsideUrl() {
		return System.getProperty("ajax.frontsideUrl");
	}
}
