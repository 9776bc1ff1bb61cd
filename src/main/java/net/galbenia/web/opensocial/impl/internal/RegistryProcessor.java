/*
 * Reads OpenSocial contributions from the Eclipse extension registry and turns them into
 * registered gadget applications and JavaScript features. start() builds two
 * ExtensionPointProcessor subclasses over the same registry, one per extension point. Each
 * overrides addConfigurationElement to turn one configuration element into either a registered
 * SocialApplication or a created Feature. bundleEntry loads a gadget file from the contributing
 * bundle for the application path.
 */
package net.galbenia.web.opensocial.impl.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.galbenia.ajax.internal.ExtensionPointProcessor;
import net.galbenia.ajax.internal.registry.Registry;
import net.galbenia.ajax.internal.util.CacheableOperation;
import net.galbenia.web.opensocial.container.internal.Feature;
import net.galbenia.web.opensocial.discovery.GadgetEntry;
import net.galbenia.web.opensocial.discovery.SocialApplication;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class RegistryProcessor {

	/**
	 * The bundle entry URL is passed through FileLocator.resolve before fetching, turning a
	 * bundle-internal URL into one the fetch can read. IOException is rethrown unchecked because
	 * the registry callback cannot throw checked exceptions.
	 */
	static GadgetEntry bundleEntry(final Bundle bundle, final String path) {
		try {
			final URL url = bundle.getEntry(path);
			final URL resolved = FileLocator.resolve(url);
			return new GadgetEntry(CacheableOperation.fetchResource(resolved));
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void start() {
		final IExtensionRegistry registry = Registry.instance();

		new ExtensionPointProcessor<SocialApplication>(registry, "net.galbenia.web.opensocial.gadgets") { //$NON-NLS-1$
			@Override
			protected void addConfigurationElement(
					final IConfigurationElement element, final IExtension extension) {
				final Bundle bundle = Platform.getBundle(element.getNamespaceIdentifier());

				if (element.getName().equals("application")) { //$NON-NLS-1$
					String url = element.getAttribute("url"); //$NON-NLS-1$
					// A relative url is resolved under the contributing bundle's web prefix:
					// bundle "a.b" with url "app.xml" becomes "/web/a.b/app.xml". A url starting
					// with "/" is kept as given.
					if (!url.startsWith("/")) { //$NON-NLS-1$
						final URI bundlePath = URI.create("/web/" + bundle.getSymbolicName() + "/"); //$NON-NLS-1$ //$NON-NLS-2$
						url = bundlePath.resolve(url).toString();
					}
					final IConfigurationElement[] children = element.getChildren("gadget"); //$NON-NLS-1$
					// Only the first gadget child is read; any further gadget children are
					// ignored.
					final String path = children[0].getAttribute("location"); //$NON-NLS-1$
					final GadgetEntry entry = RegistryProcessor.bundleEntry(bundle, path);
					final SocialApplication socialApp = new SocialApplication(url, entry);
					SocialApplication.register(socialApp);
				}
			}
		};
		
		new ExtensionPointProcessor<SocialApplication>(registry, "net.galbenia.web.opensocial.features") { //$NON-NLS-1$
			@Override
			protected void addConfigurationElement(
					final IConfigurationElement element, final IExtension extension) {
				
				final Bundle bundle = Platform.getBundle(element.getNamespaceIdentifier());
				final String id = element.getAttribute("id"); //$NON-NLS-1$
				final List<String> dependencies = new ArrayList<String>();
				// "core" is always the first dependency, and declared dependency ids follow in
				// element order.
				dependencies.add("core"); //$NON-NLS-1$
				final List<URL> gadgetURLs = new ArrayList<URL>();
				
				for (final IConfigurationElement dependency : element.getChildren("dependency")) { //$NON-NLS-1$
					dependencies.add(dependency.getAttribute("id")); //$NON-NLS-1$
				}
				for (final IConfigurationElement javascript : element.getChildren("javascript")) { //$NON-NLS-1$
					final String path = javascript.getAttribute("path"); //$NON-NLS-1$
					final URL url = bundle.getResource(path);
					final String scope = javascript.getAttribute("scope"); //$NON-NLS-1$
					// Only scripts whose scope is exactly "gadget" are kept. Scripts with another
					// scope or no scope are looked up but not passed to the feature.
					if ("gadget".equals(scope)) { //$NON-NLS-1$
						gadgetURLs.add(url);
					}
				}
				Feature.create(id, dependencies, gadgetURLs);
			}
		};
	}
	
}
