/*
 * Names one gadget view by viewer, container and module id, and serves as a map key: equals and
 * hashCode both use all three fields, compared with null-tolerant checks.
 */
package net.galbenia.web.opensocial.base;

import java.util.Objects;

/**
 * Who views a gadget, in which container and module; a map key in the OAuth services.
 */
public class SecureToken {
	final String viewer;
	final String container;
	final String moduleId;

	public SecureToken(String viewer, String container, String moduleId) {
		this.viewer = viewer;
		this.container = container;
		this.moduleId = moduleId;
	}

	public String getViewer() {
		return viewer;
	}

	public String getContainer() {
		return container;
	}

	public String getModuleId() {
		return moduleId;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument or any other type fails instanceof, so the method gives false.
		if (obj instanceof SecureToken) {
			SecureToken other = (SecureToken) obj;
			return Objects.equals(viewer, other.viewer) && Objects.equals(container, other.container)
					&& Objects.equals(moduleId, other.moduleId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so tokens that are equal always hash
		// alike, even where a field is null.
		return Objects.hash(viewer, container, moduleId);
	}
}
