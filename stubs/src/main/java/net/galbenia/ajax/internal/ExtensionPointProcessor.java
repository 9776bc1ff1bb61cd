package net.galbenia.ajax.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;

/**
 * Stand-in for the web framework's extension reader: hands each element of each extension of the
 * point to addConfigurationElement, for the extensions there now and those added later.
 */
public abstract class ExtensionPointProcessor<T> {

	public ExtensionPointProcessor(IExtensionRegistry registry, String pointId) {
		registry.addListener(new IRegistryEventListener() {
			public void added(IExtension[] extensions) {
				add(extensions);
			}

			public void removed(IExtension[] extensions) {
			}

			public void added(IExtensionPoint[] extensionPoints) {
			}

			public void removed(IExtensionPoint[] extensionPoints) {
			}
		}, pointId);
		add(registry.getExtensionPoint(pointId).getExtensions());
	}

	synchronized void add(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				addConfigurationElement(element, extension);
			}
		}
	}

	protected abstract void addConfigurationElement(IConfigurationElement element, IExtension extension);
}
