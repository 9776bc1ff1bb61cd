package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Stand-in for the web framework's servlet registry: each servlet is served at its exact path by an
 * embedded Jetty server on the port of the system property ajax.port (8080 when unset), started on
 * first use and stopped when the bundle holding this class stops. Other paths answer 404.
 */
public class ServletService {
	static final Map<String, Servlet> SERVLETS = new ConcurrentHashMap<String, Servlet>();
	static Server server;

	public static synchronized void registerServlet(String path, Servlet servlet) {
		SERVLETS.put(path, servlet);
		if (server == null) {
			start();
		}
	}

	public static void unregisterServlet(String path) {
		SERVLETS.remove(path);
	}

	static void start() {
		server = new Server(Integer.getInteger("ajax.port", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				Servlet servlet = SERVLETS.get(req.getRequestURI());
				if (servlet == null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					servlet.service(req, resp);
				}
			}
		}), "/");
		server.setHandler(context);
		final Bundle bundle = FrameworkUtil.getBundle(ServletService.class);
		bundle.getBundleContext().addBundleListener(new SynchronousBundleListener() {
			public void bundleChanged(BundleEvent event) {
				if (event.getBundle() == bundle && event.getType() == BundleEvent.STOPPING) {
					stop();
				}
			}
		});
		try {
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized void stop() {
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server = null;
		SERVLETS.clear();
	}
}
