package net.galbenia.ajax.model;

/**
 * Stand-in for the web framework's dependencies: the resource of that type and id.
 */
public class WebBundleDependency {
	final Resource.Type<?> type;
	final String id;

	public WebBundleDependency(Resource.Type<?> type, String id) {
		this.type = type;
		this.id = id;
	}
}
