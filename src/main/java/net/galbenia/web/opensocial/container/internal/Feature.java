/*
 * Keeps every feature in one concurrent, process-wide map keyed by id. create builds a feature and
 * stores it, replacing any earlier feature with the same id. named looks a feature up and gives
 * null for an unknown id.
 */
package net.galbenia.web.opensocial.container.internal;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A container feature: the features it depends on and its scripts.
 */
public class Feature {
	static final Map<String, Feature> FEATURES = new ConcurrentHashMap<String, Feature>();

	public final String id;
	final List<String> dependencies;
	final List<URL> containerScripts;

	Feature(String id, List<String> dependencies, List<URL> containerScripts) {
		this.id = id;
		this.dependencies = dependencies;
		this.containerScripts = containerScripts;
	}

	/**
	 * A null id throws NullPointerException, because ConcurrentHashMap takes no null keys;
	 * named(null) throws the same way.
	 */
	public static void create(String id, List<String> dependencies, List<URL> containerScripts) {
		FEATURES.put(id, new Feature(id, dependencies, containerScripts));
	}

	public static Feature named(String id) {
		return FEATURES.get(id);
	}

	/**
	 * Gives back the list passed to create, not a copy.
	 */
	public List<String> getDependencies() {
		return dependencies;
	}

	public List<URL> getContainerScripts() {
		return containerScripts;
	}
}
