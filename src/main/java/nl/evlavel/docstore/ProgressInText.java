/*
 * Serves a small HTML page that reloads every second and shows the progress of the monitor named
 * by the progressMonitorId parameter. It shows a whole percentage, or a dash when the read or
 * total session value is missing.
 */
package nl.evlavel.docstore;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.knowledgeplaza.servlets.ServletUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class ProgressInText
	extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String
		SOURCECODE_VERSION = "$Revision: 1.4 $";
	private static Logger
		log4j = Log4jUtil.createLogger();

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String lProgressMonitorId = request.getParameter("progressMonitorId");
		if (log4j.isDebugEnabled())
			log4j.debug("progressMonitorId=" + lProgressMonitorId);

		// Without an id no session keys can be built, so the response is a bare 412.
		if (lProgressMonitorId == null) {
			response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED); //412
			return;
		}

		Long lRead = (Long)request.getSession().getAttribute(lProgressMonitorId + "-read");
		Long lTotal = (Long)request.getSession().getAttribute(lProgressMonitorId + "-total");

		// 30 read of 120 total gives 100*30/120 = 25, shown as 25%; a null result is shown as -.
		Long lProgress = lRead != null && lTotal != null
			? 100*lRead/lTotal
			: null;

		StringBuilder lStringBuilder = new StringBuilder();
		lStringBuilder.append("<html>\n");
		lStringBuilder.append("    <head>\n");
		lStringBuilder.append("        <meta http-equiv=\"refresh\" content=\"1\" />\n");
		lStringBuilder.append("    </head>\n");
		lStringBuilder.append("    <body>\n");
		lStringBuilder.append("        " + (lProgress == null ? "-" : lProgress.toString() + "%") + "\n");
		lStringBuilder.append("    </body>\n");
		lStringBuilder.append("</html>\n");

		ServletUtil.setNoCache(response);
		// The content length is set from these encoded bytes, so it matches what is written.
		byte[] lBytes = lStringBuilder.toString().getBytes("ISO-8859-1");
		response.setContentType("TEXT/HTML");
		response.setContentLength(lBytes.length);
		response.getOutputStream().write(lBytes);
	}
}
