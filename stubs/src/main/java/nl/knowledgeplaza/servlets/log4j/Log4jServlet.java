/*
 * Stand-in for the log4j servlet helper of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.servlets.log4j;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.NDC;

public class Log4jServlet {
	/**
	 * Names the request in log4j's NDC.
	 */
	public static void setNDC(HttpServletRequest request) {
		NDC.clear();
		NDC.push(request.getRemoteAddr() + " " + request.getMethod() + " " + request.getRequestURI());
	}
}
