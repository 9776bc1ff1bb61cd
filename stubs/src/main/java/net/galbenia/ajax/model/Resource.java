package net.galbenia.ajax.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web framework's resources: a typed resource, found by its id once registered,
 * written after the resources it depends on.
 */
public abstract class Resource {
	static final Map<String, Resource> RESOURCES = new ConcurrentHashMap<String, Resource>();

	public static class Type<T extends Resource> {
	}

	public static class State {
	}

	final String id;
	final List<WebBundleDependency> dependencies = new ArrayList<WebBundleDependency>();

	protected Resource(Type<?> type, String id) {
		this.id = id;
	}

	public void addDependency(WebBundleDependency dependency) {
		dependencies.add(dependency);
	}

	public void register() {
		RESOURCES.put(id, this);
	}

	public void getState(RenderContext context, State state) {
	}

	public void internalRefresh(RenderContext context) {
	}

	public abstract void write(Appendable output, RenderContext context) throws IOException;
}
