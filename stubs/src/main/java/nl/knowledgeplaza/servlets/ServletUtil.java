/*
 * Stand-in for the servlet helpers of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.servlets;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil {
	/**
	 * Tells the browser and proxies not to keep the answer.
	 */
	public static void setNoCache(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * @return the request line and headers as text for the debug log
	 */
	public static String describe(HttpServletRequest request) {
		StringBuilder lStringBuilder = new StringBuilder();
		lStringBuilder.append(request.getMethod() + " " + request.getRequestURL()
			+ (request.getQueryString() == null ? "" : "?" + request.getQueryString()) + "\n");
		for (Enumeration<?> lNames = request.getHeaderNames(); lNames.hasMoreElements(); ) {
			String lName = (String)lNames.nextElement();
			lStringBuilder.append(lName + ": " + request.getHeader(lName) + "\n");
		}
		return lStringBuilder.toString();
	}
}
