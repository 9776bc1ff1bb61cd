/*
 * Serves the page the OAuth provider sends the user back to after authorization: it completes the
 * token exchange, then returns a localized HTML page.
 */
package net.galbenia.web.opensocial.impl.internal;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.NLSMessages;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.web.opensocial.base.OAuthConsumerService;

public class OAuthCallbackServlet extends LoggingHttpServlet {
	
	static final long serialVersionUID = 1L;
	/**
	 * JazzOAuthConsumerService.callbackURL appends this path, so the provider's redirect lands on
	 * this servlet.
	 */
	public static final String PATH = "/web/services/gadgetOAuthCallback";
	
	static final MasterTemplate MASTER = 
			new MasterTemplate(OAuthCallbackServlet.class.getResourceAsStream("OAuthCallbackPage.html"));

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Runs before any output, so a failed exchange throws before the page is written.
		OAuthConsumerService.instance().handleCallback(req);
		resp.setContentType("text/html");
		ParameterizedTemplate template = MASTER.newInstance();
		// Each template parameter is filled with the bundle message of the same key, in the
		// request's locale.
		for (String param : template.getParameters()) {
			String message = NLSMessages.getMessage(OpenSocialImpl.bundle(), param, req.getLocale());
			template.getParameter(param).append(message);
		}
		
		Writer w = ServletUtil.negotiateWriter(req, resp);
		w.write(template.getResult());
		w.close();
	}



}
