/*
 * Serves a progress page, and the progress image inside it, for the monitor named by the
 * progressMonitorId parameter. init loads twelve GIFs into iImages before any request is handled.
 * service works out a whole percentage from two Long session attributes. With the image parameter
 * present it returns the matching GIF; otherwise it returns an HTML page whose img tag calls this
 * same servlet back with that parameter. The page reloads every second, so each reload fetches a
 * fresh image.
 */
package nl.evlavel.docstore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.knowledgeplaza.servlets.ServletUtil;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class ProgressAsImage
	extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String
		SOURCECODE_VERSION = "$Revision: 1.3 $";
	private static Logger
		log4j = Log4jUtil.createLogger();

	/**
	 * Servlet initialization. Loads the progress images (0 to 10 and an empty one) into memory.
	 *
	 * @param 	config
	 *			contains the servlet configuration.
	 * @exception	javax.servlet.ServletException when an image cannot be read
	 */
	public void init(ServletConfig config) throws ServletException{
		try {
			// The order of adding sets the index: 0 to 10 hold vw_0.gif to vw_10.gif, one per ten
			// percent, and 11 holds vw_empty.gif for unknown progress.
			for (int i = 0; i <= 11; i++) {
				InputStream lInputStream = getClass().getResourceAsStream("images/vw_" + (i == 11 ? "empty" : ""+i) + ".gif");
				ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
				IOUtil.copy(lInputStream, lByteArrayOutputStream);
				byte[] lBytes = lByteArrayOutputStream.toByteArray();
				iImages.add(lBytes);
				lInputStream.close();
			}
		}
		catch (IOException e) {
			// Wrapping the read failure makes init fail, so the servlet is never used without its
			// images.
			throw new ServletException(e);
		}
	}

	/**
	 * Filled once by init; returnImage indexes it directly by tens of percent.
	 */
	private List<byte[]> iImages = new ArrayList<byte[]>();

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String lProgressMonitorId = request.getParameter("progressMonitorId");
		if (log4j.isDebugEnabled())
			log4j.debug("progressMonitorId=" + lProgressMonitorId);

		// Without an id no session keys can be built, so the request ends with 412 and an empty
		// body.
		if (lProgressMonitorId == null) {
			response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED); //412
			return;
		}

		Long lRead = (Long)request.getSession().getAttribute(lProgressMonitorId + "-read");
		Long lTotal = (Long)request.getSession().getAttribute(lProgressMonitorId + "-total");

		// Integer division gives a whole percentage, so 450 read of 1000 total gives 45. A missing
		// attribute leaves null, meaning progress is unknown.
		Long lProgress = lRead != null && lTotal != null
			? 100*lRead/lTotal
			: null;

		String lImageId = request.getParameter("image");
		if (lImageId != null) {
			// Unknown progress picks index 11. Otherwise the tens digit picks the image, so 45
			// gives index 4 and 100 gives index 10.
			returnImage(request, response, lProgress == null ? 11 : (int)(lProgress/10));
			return;
		}

		StringBuilder lStringBuilder = new StringBuilder();
		lStringBuilder.append("<html>\n");
		lStringBuilder.append("    <head>\n");
		lStringBuilder.append("        <meta http-equiv=\"refresh\" content=\"1\" />\n");
		lStringBuilder.append("    </head>\n");
		lStringBuilder.append("    <body>\n");
		// The bare image parameter arrives with an empty but non-null value, which is enough to
		// take the image branch above. The id is URL-encoded so characters like & or = stay inside
		// its value.
		lStringBuilder.append("        <img src=\"" + request.getRequestURI() + "?image&progressMonitorId=" + URLEncoder.encode(lProgressMonitorId, "UTF-8") + "\"/>\n");
		lStringBuilder.append("    </body>\n");
		lStringBuilder.append("</html>\n");

		ServletUtil.setNoCache(response);
		byte[] lBytes = lStringBuilder.toString().getBytes("ISO-8859-1");
		response.setContentType("TEXT/HTML");
		// The length is the byte count of the ISO-8859-1 text, matching exactly what is written
		// next.
		response.setContentLength(lBytes.length);
		response.getOutputStream().write(lBytes);
	}

	private void returnImage(HttpServletRequest request, HttpServletResponse response, int imageId) throws ServletException {
		try {
			// imageId comes from service as progress/10 or 11, the positions init filled.
			byte[] lBytes = iImages.get(imageId);
			response.setContentType("IMAGE/GIF");
			response.setContentLength(lBytes.length);
			response.getOutputStream().write(lBytes);
		}
		catch (IOException e) {
			throw new ServletException(e);
		}
	}
}
