package net.galbenia.ajax.servlets;

import javax.servlet.http.HttpServlet;

/**
 * Stand-in for the web framework's servlet base class: a plain HttpServlet.
 */
public class LoggingHttpServlet extends HttpServlet {
	static final long serialVersionUID = 1L;
}
