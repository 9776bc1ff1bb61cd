/*
 * Keeps gadget applications contributed through the gadgets extension point registered while the
 * bundle runs. start loads the extensions already present and then follows later additions and
 * removals through a registry listener, and stop detaches that listener. Each application element
 * becomes a SocialApplication built from its url attribute and from the gadget file its bundle
 * holds. CONTRIBUTIONS records which extension produced which applications, so removing an
 * extension unregisters exactly those.
 */
package net.galbenia.web.opensocial.discovery.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.ajax.internal.util.MultiValueMap;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.web.opensocial.discovery.GadgetEntry;
import net.galbenia.web.opensocial.discovery.SocialApplication;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;

public class GadgetExtensionRegistry {
	static final TraceSupport LOGGER = TraceSupport.create("net.galbenia.web.opensocial.impl/GadgetExtensionRegistry");
	static final String EXTENSION_POINT = "net.galbenia.web.opensocial.gadgets";
	static IExtensionRegistry registry;
	static IRegistryEventListener listener;
	/**
	 * Maps each extension to every application registered from it; add(IExtension) fills it and
	 * remove drains it.
	 */
	static final MultiValueMap<IExtension, SocialApplication, Collection<SocialApplication>> CONTRIBUTIONS = new MultiValueMap<IExtension, SocialApplication, Collection<SocialApplication>>();

	/**
	 * Resolves the bundle-relative path to a URL that FileLocator can read, then fetches its
	 * content through CacheableOperation; an IOException becomes an unchecked exception, which the
	 * batch add logs.
	 */
	static GadgetEntry bundleEntry(final Bundle bundle, final String path) {
		try {
			URL url = bundle.getEntry(path);
			url = FileLocator.resolve(url);
			return new GadgetEntry(CacheableOperation.fetchResource(url));
		} catch (final IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void start() {
		registry = RegistryFactory.getRegistry();
		// The listener is filtered to the gadgets extension point, so only its extensions reach
		// add and remove; extension-point events are ignored.
		registry.addListener(listener = new IRegistryEventListener() {
			public void added(final IExtension[] extensions) {
				GadgetExtensionRegistry.add(extensions);
			}

			public void removed(final IExtension[] extensions) {
				for (final IExtension ext : extensions) {
					GadgetExtensionRegistry.remove(ext);
				}
			}

			public void added(final IExtensionPoint[] extensionPoints) {
			}

			public void removed(final IExtensionPoint[] extensionPoints) {
			}

		}, EXTENSION_POINT);
		add(registry.getExtensionPoint(EXTENSION_POINT).getExtensions());
	}

	public static void stop() {
		registry.removeListener(listener);
	}

	/**
	 * A failure in one extension is logged and the loop moves on; applications that extension
	 * registered before the failure stay registered and recorded.
	 */
	static synchronized void add(final IExtension[] extensions) {
		for (final IExtension ext : extensions) {
			try {
				add(ext);
			} catch (final Exception ex) {
				LOGGER.error(ex);
			}
		}
	}

	static void add(final IExtension extension) throws Exception {
		for (final IConfigurationElement element : extension.getConfigurationElements()) {
			final Bundle bundle = Platform.getBundle(element.getNamespaceIdentifier());
			if (!element.getName().equals("application")) {
				continue;
			}
			String url = element.getAttribute("url");
			// A relative url is resolved against /web/<bundle symbolic name>/, so bundle a.b with
			// url app gives /web/a.b/app; a url starting with / is kept as it is.
			if (!url.startsWith("/")) {
				url = new URI("/web/" + bundle.getSymbolicName() + "/").resolve(url).toString();
			}
			// Only the first gadget child is used; an application element with no gadget child
			// throws here, and the batch add logs that.
			final IConfigurationElement gadget = element.getChildren("gadget")[0];
			final String path = gadget.getAttribute("location");
			final GadgetEntry entry = bundleEntry(bundle, path);
			final SocialApplication socialApp = new SocialApplication(url, entry);
			CONTRIBUTIONS.addValue(extension, socialApp);
			SocialApplication.register(socialApp);
		}
	}

	static synchronized void remove(final IExtension extension) {
		final Collection<SocialApplication> apps =  CONTRIBUTIONS.remove(extension);
		if (apps != null) {
			for (SocialApplication app : apps) {
				SocialApplication.unregister(app);
			} 
		}
		
	}
}
