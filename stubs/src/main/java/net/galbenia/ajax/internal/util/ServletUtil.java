package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the web framework's servlet helpers.
 */
public class ServletUtil {
	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("UTF-8");
		return response.getWriter();
	}

	/**
	 * scheme://host:port of this server as the request reached it.
	 */
	public static String externalDomain(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}
}
