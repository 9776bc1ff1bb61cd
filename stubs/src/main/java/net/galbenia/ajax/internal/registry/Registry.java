package net.galbenia.ajax.internal.registry;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Stand-in for the web framework's registry access: the platform's extension registry.
 */
public class Registry {
	public static IExtensionRegistry instance() {
		return RegistryFactory.getRegistry();
	}
}
