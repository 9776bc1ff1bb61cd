package net.galbenia.ajax.model;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletService;
import net.galbenia.ajax.internal.util.ServletUtil;

/**
 * Stand-in for the web framework's web bundles and their script route: GET /web/_js?include=id
 * answers the registered resource of that id, or the one made by the registered bundle whose id
 * starts it, after its dependencies, each written once.
 */
public abstract class WebBundle {
	static final List<WebBundle> BUNDLES = new CopyOnWriteArrayList<WebBundle>();
	static final String PATH = "/web/_js";

	final String id;

	protected WebBundle(String id) {
		this.id = id;
	}

	public abstract <T extends Resource> Resource bundleResource(Resource.Type<T> type, String id);

	public void register() {
		BUNDLES.add(this);
		ServletService.registerServlet(PATH, new ScriptServlet());
	}

	static Resource resource(Resource.Type<?> type, String id) {
		Resource resource = Resource.RESOURCES.get(id);
		for (WebBundle bundle : BUNDLES) {
			if (resource == null && id.startsWith(bundle.id)) {
				resource = bundle.bundleResource(type, id);
			}
		}
		return resource;
	}

	static void write(Resource resource, Set<String> written, Appendable output, RenderContext context)
			throws IOException {
		if (!written.add(resource.id)) {
			return;
		}
		for (WebBundleDependency dependency : resource.dependencies) {
			write(resource(dependency.type, dependency.id), written, output, context);
		}
		resource.internalRefresh(context);
		resource.write(output, context);
	}

	static class ScriptServlet extends HttpServlet {
		static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String include = req.getParameter("include");
			Resource resource = include == null ? null : resource(JavaScriptResource.TYPE, include);
			if (resource == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			StringBuilder output = new StringBuilder();
			write(resource, new HashSet<String>(), output, new RenderContext());
			resp.setContentType("application/javascript");
			ServletUtil.negotiateWriter(req, resp).append(output).close();
		}
	}
}
