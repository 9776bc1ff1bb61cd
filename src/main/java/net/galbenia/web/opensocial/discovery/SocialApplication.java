package net.galbenia.web.opensocial.discovery;

import java.util.Collections;
import java.util.List;

import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.web.opensocial.discovery.internal.SocialAppServlet;

/**
 * A gadget application served at its url. A later registration at the same url replaces the
 * earlier one.
 */
public class SocialApplication {
	final String url;
	final List<GadgetEntry> gadgets;

	public SocialApplication(String url, GadgetEntry gadget) {
		this.url = url;
		// Always exactly one gadget; the list is immutable, so adding to it throws
		// UnsupportedOperationException.
		this.gadgets = Collections.singletonList(gadget);
	}

	public List<GadgetEntry> getGadgets() {
		return gadgets;
	}

	public static void register(SocialApplication app) {
		ServletService.registerServlet(app.url, new SocialAppServlet(app));
	}

	public static void unregister(SocialApplication app) {
		// Goes by url alone, not by app.
		ServletService.unregisterServlet(app.url);
	}
}
