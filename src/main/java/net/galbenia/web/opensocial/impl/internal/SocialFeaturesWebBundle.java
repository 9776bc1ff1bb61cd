/*
 * Builds JavaScript resources for container features on demand. Each one writes a dojo.provide for
 * its id, followed by the feature's container scripts. Dependencies are declared as ids in the
 * same namespace, so the framework asks this bundle for them in turn.
 */
package net.galbenia.web.opensocial.impl.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.WebBundle;
import net.galbenia.ajax.model.WebBundleDependency;
import net.galbenia.web.opensocial.container.internal.Feature;

// Serves each container feature as a JavaScript resource that depends on the resources of its sub-features
public class SocialFeaturesWebBundle extends WebBundle {
	static final String ID = "opensocial.internal";
	static final String NAMESPACE_CONTAINER = ID + ".container";
	
	SocialFeaturesWebBundle() {
		super(ID);
	}
	
	/**
	 * Non-JavaScript types get null. The id loses the namespace and its dot to give the feature
	 * name, so opensocial.internal.container.rpc gives rpc. Each call creates and registers a new
	 * resource.
	 */
	public <T extends Resource> Resource bundleResource(Resource.Type<T> type, String id) {
		if (type != JavaScriptResource.TYPE) {
			return null;
		}
		
		boolean isContainer = id.startsWith(NAMESPACE_CONTAINER);
		
		String clean = id.substring(NAMESPACE_CONTAINER.length() + 1);

		Resource result = new FeatureJavascript(id, clean, isContainer);
		result.register();
		return result;			
	}

	/**
	 * Content comes from each feature's scripts, not from bundle entries, so no entry is ever
	 * found.
	 */
	public URL getEntry(String relPath) {
		return null;
	}

	public URL getEntry(String id, String extension) {
		return null;
	}
	
	public static void startup() {
		new SocialFeaturesWebBundle().register();
	}
	
	static class FeatureJavascript extends Resource {

		final Feature feature;
		final List<Resource> scripts;
		volatile long lastModified;
		
		protected FeatureJavascript(String id, String name, boolean isContainer) {
			super(JavaScriptResource.TYPE, id);

			String base = NAMESPACE_CONTAINER + ".";
			
			feature = Feature.named(name);
			// Each dependency becomes a resource id in this bundle's container namespace, so it
			// resolves through bundleResource.
			for (String feature : feature.getDependencies()) {
				addDependency(new WebBundleDependency(JavaScriptResource.TYPE, base + feature));				
			}
			
			List<Resource> list = new ArrayList<Resource>();
			for (URL script : feature.getContainerScripts()) {
				list.add(new JavaScriptResource(script, script.toString()));
			}
			scripts = list;
		}
		
		@Override
		public void getState(RenderContext context, State state) {
			// State and refresh come from the wrapped scripts, since this resource adds only the
			// provide line of its own.
			for (Resource script : scripts) {
				script.getState(context, state);
			}
		}

		@Override
		public void internalRefresh(RenderContext context) {
			for (Resource script : scripts) {
				script.internalRefresh(context);
			}
		}
		
		@Override
		public void write(Appendable output, RenderContext context) throws IOException {
			output.append("dojo.provide(\"");
			// Declares the same namespaced id that dependencies refer to, before the script
			// bodies.
			output.append(NAMESPACE_CONTAINER + "." + feature.id);
			output.append("\");\n");
			
			for (Resource script : scripts) {
				script.write(output, context);
			}
		}		
	}
}
