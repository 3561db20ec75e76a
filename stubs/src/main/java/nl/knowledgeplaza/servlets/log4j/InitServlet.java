/*
 * Stand-in for the log4j init helper of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.servlets.log4j;

import javax.servlet.ServletContext;

import org.apache.log4j.NDC;

public class InitServlet {
	/**
	 * Names the web app in log4j's NDC.
	 */
	public static void setNDC(ServletContext context) {
		NDC.clear();
		NDC.push(context.getContextPath());
	}
}
