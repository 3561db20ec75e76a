/*
 * Stand-in for the host application's own servlet, which DocstoreFilter sits in front of: it
 * answers with the request parameters it receives, one name=value a line, and does nothing else.
 */
package nl.evlavel.docstore.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter lPrintWriter = response.getWriter();
		for (Enumeration<?> lNames = request.getParameterNames(); lNames.hasMoreElements(); ) {
			String lName = (String)lNames.nextElement();
			lPrintWriter.print(lName + "=" + request.getParameter(lName) + "\n");
		}
	}
}
