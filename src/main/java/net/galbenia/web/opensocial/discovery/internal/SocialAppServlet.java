/*
 * Serves a social application's gadget XML, filling in the template's OAuth and FrontsideURL
 * parameters on each request. service takes the first gadget entry, lets its cached data answer
 * conditional requests, and builds and writes a body only when the content has changed. The OAuth
 * block and the front-side URL are computed once and kept in static fields that every servlet
 * instance shares.
 */
package net.galbenia.web.opensocial.discovery.internal;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.CacheCondition;
import net.galbenia.ajax.internal.util.CacheableResult;
import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.service.internal.util.RootServices;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.web.opensocial.discovery.GadgetEntry;
import net.galbenia.web.opensocial.discovery.SocialApplication;

public class SocialAppServlet extends LoggingHttpServlet {
	private static final long serialVersionUID = 1L;

	SocialApplication app;

	/**
	 * Not used.
	 */
	StringBuffer result;

	static String oauthElement;

	static String serverURL;

	public SocialAppServlet(final SocialApplication app) {
		this.app = app;
	}

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		final GadgetEntry entry = app.getGadgets().get(0);
		final CacheCondition condition = CacheCondition.create(request);
		// The cache condition is derived from the request, so a client that already holds a
		// current copy gets a not-modified result; applyTo runs first so the cache outcome reaches
		// the response before the early return or the body.
		final CacheableResult<StringBuffer> cacheResult = entry.getData().getResult(condition);
		cacheResult.applyTo(response);
		if (cacheResult.notModified()) {
			return;
		}
		final MasterTemplate master = new MasterTemplate(cacheResult.getResult());
		final ParameterizedTemplate template = master.newInstance();

		// Only the OAuth and FrontsideURL parameters receive text here; any other parameter is
		// left untouched.
		for (String key : template.getParameters()) {
			final StringBuilder value = template.getParameter(key);
			if ("OAuth".equals(key)) {
				value.append(oauthElement(request));
			} else if ("FrontsideURL".equals(key)) {
				value.append(serverBase(request));
			}
		}

		response.setContentType("text/xml");
		final Writer output = ServletUtil.negotiateWriter(request, response);
		output.append(template.getResult());
		output.close();
	}

	/**
	 * Built from the remote root services of whichever request calls this first, then returned
	 * unchanged for all later requests.
	 */
	static String oauthElement(final HttpServletRequest request) {
		if (oauthElement == null) {
			RootServicesUtil services = RootServices.remote(request);
			oauthElement = String.format(
					"<OAuth><Service>\n" + "<Access url=\"%1$s\" method=\"GET\"/>\n" + "<Request url=\"%2$s\" method=\"GET\"/>\n"
							+ "<Authorization url=\"%3$s\"/>\n" + "</Service></OAuth>", services.getOauthAccessTokenUrl(),
					services.getOauthRequestTokenUrl(), services.getOauthUserAuthorizationUrl());
		}
		return oauthElement;
	}

	/**
	 * Reads the front-side URL from the bootstrap properties on first use and keeps it.
	 */
	static String serverBase(final HttpServletRequest request) {
		if (serverURL == null) {
			serverURL = BootstrapProperties.getFrontsideUrl();
		}
		return serverURL;
	}
}
