/*
 * Runs the bundle in an OSGi host from stubs.Host, next to the friend server of FriendTest, and
 * checks its pages, scripts and gadget over HTTP on a free local port.
 */
package net.galbenia.web.opensocial.impl.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import stubs.Host;

/**
 * The bundle started in its host with the test bundle "hello", over HTTP. The gadget test
 * uninstalls "hello", so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BundleTest {
	static Framework host;
	static String server;

	@BeforeClass
	public static void setUp() throws Exception {
		// The friend server starts first, because c_gadgetApplication expects the gadget to carry
		// OAuth URLs on FriendTest.port.
		FriendTest.startFriend();
		// Port 0 lets the system choose a free port. The socket closes at the end of the block so
		// that the host's Jetty server can bind that port through ajax.port.
		try (ServerSocket socket = new ServerSocket(0)) {
			server = "http://localhost:" + socket.getLocalPort();
			System.setProperty("ajax.port", String.valueOf(socket.getLocalPort()));
		}
		// c_gadgetApplication expects this base in the gadget's href.
		System.setProperty("ajax.frontsideUrl", "http://front.test");
		// Converting the URL to a URI and then to a File turns escaped characters in the resource
		// path back into a plain file path.
		host = Host.start(new File(BundleTest.class.getResource("/hello").toURI()).getPath());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Waits up to ten seconds for the framework to stop before the friend server and the
		// properties are removed.
		host.stop();
		host.waitForStop(10000);
		FriendTest.stopFriend();
		System.clearProperty("ajax.port");
		System.clearProperty("ajax.frontsideUrl");
	}

	/**
	 * Waits up to ten seconds for the status, as the registry tells of extensions in the
	 * background; answers the body.
	 */
	static String get(String path, int status, String ifModifiedSince) throws Exception {
		// Each try opens a new connection. At 100 ms apart, tries 0 to 100 make up to 101
		// requests, or about ten seconds. The last try asserts with the actual code, so a failure
		// shows it.
		for (int tries = 0;; tries++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
			if (ifModifiedSince != null) {
				connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
			}
			if (connection.getResponseCode() == status || tries == 100) {
				assertEquals(path, status, connection.getResponseCode());
				// A later conditional request sends this value back as If-Modified-Since.
				lastModified = connection.getHeaderField("Last-Modified");
				// Codes from 300 up are read from the error stream. A 304 has no body, so that
				// stream is null and the answer is "".
				try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
					return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Last-Modified header of the latest get, or null when the response has none.
	 */
	static String lastModified;

	@Test
	public void a_callbackPageInItsHost() throws Exception {
		String page = get("/web/services/gadgetOAuthCallback", 200, null);
		// No "${" may remain, so every template parameter of the page must have been filled.
		assertTrue(page, page.contains("<title>Authorization complete</title>") && !page.contains("${"));
		// Every installed bundle, the system bundle included, must have reached ACTIVE.
		for (Bundle bundle : host.getBundleContext().getBundles()) {
			assertEquals(bundle.getSymbolicName(), Bundle.ACTIVE, bundle.getState());
		}
	}

	@Test
	public void b_featuresAsJavaScript() throws Exception {
		// Only dynamic-height is asked for, yet core comes first: its dependency is pulled in
		// ahead of it, and each script is followed by a blank line.
		assertEquals("dojo.provide(\"opensocial.internal.container.core\");\nvar core = {};\n\n"
				+ "dojo.provide(\"opensocial.internal.container.dynamic-height\");\ncore.adjustHeight = function() {};\n\n",
				get("/web/_js?include=opensocial.internal.container.dynamic-height", 200, null));
	}

	@Test
	public void c_gadgetApplication() throws Exception {
		String gadget = get("/web/hello/app/hello", 200, null);
		String root = "http://localhost:" + FriendTest.port + "/friend/";
		assertTrue(gadget, gadget.contains("<Access url=\"" + root + "access-token\" method=\"GET\"/>\n<Request url=\""
				+ root + "request-token\" method=\"GET\"/>\n<Authorization url=\"" + root + "authorize\"/>"));
		assertTrue(gadget, gadget.contains("href=\"http://front.test/hello.html\""));
		// Sending back the Last-Modified value from the first fetch must give 304 with an empty
		// body.
		assertEquals("", get("/web/hello/app/hello", 304, lastModified));

		// Uninstalling hello must take its gadget away. get retries until the path answers 404.
		for (Bundle bundle : host.getBundleContext().getBundles()) {
			if ("hello".equals(bundle.getSymbolicName())) {
				bundle.uninstall();
			}
		}
		get("/web/hello/app/hello", 404, null);
	}
}
