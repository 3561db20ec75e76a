/*
 * Checks that an upload's progress can be read while its body is still arriving, from the same
 * HTTP session. startSession gets a session cookie. startUpload sends the upload over a raw socket
 * and stops partway, and the case then asks one of three progress views. finishUpload sends the
 * rest and expects the 302 of a finished store. The body is 30000 bytes of file content plus
 * multipart framing. At most 20000 bytes go out before a view is asked, so the read count lies
 * between 10000 and 20000 and the percentage lies strictly between 0 and 100.
 */
package nl.evlavel.docstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The progress of an upload that is still streaming, asked for in the same session.
 */
public class ProgressTest {
	/**
	 * 3000 copies of ten characters give 30000 bytes of file content, and the framing adds a
	 * little to that.
	 */
	private static final byte[]
		BODY = WebApp.multipart("f", "big.bin", "application/octet-stream", String.join("", Collections.nCopies(3000, "0123456789")));
	private String
		iCookie;
	private Socket
		iUpload = null;

	@Before
	public void startSession() throws Exception {
		// Only the name=value part before the first semicolon of Set-Cookie is kept, to send back
		// as the Cookie header.
		iCookie = WebApp.get("/docstore/?progressMonitorId=none").header("Set-Cookie").split(";")[0];
	}

	/**
	 * Sends two parts of an upload's body, the second after the progress listener's 500 ms, and
	 * leaves the rest unsent.
	 */
	private void startUpload(String id) throws Exception {
		// HttpURLConnection writes a fixed body in one go. The socket lets the body stop partway
		// while the server waits for the rest.
		iUpload = new Socket("127.0.0.1", WebApp.PORT);
		OutputStream lOutputStream = iUpload.getOutputStream();
		// Content-Length announces the full body, so the server keeps the upload running until the
		// last bytes come. The headers are written in ISO-8859-1.
		lOutputStream.write(("POST /docstore/files/progress/?progressMonitorId=" + id + " HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: " + iCookie
			+ "\r\nContent-Type: " + WebApp.MULTIPART + "\r\nContent-Length: " + BODY.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		lOutputStream.write(BODY, 0, 10000);
		lOutputStream.flush();
		// The pause is longer than the 500 ms named above, so the second part falls after the
		// listener's interval.
		Thread.sleep(700);
		lOutputStream.write(BODY, 10000, 10000);
		lOutputStream.flush();
		// Gives the server time to read the second part before the caller asks for progress.
		Thread.sleep(300);
	}

	@After
	public void finishUpload() throws Exception {
		// Cases that never started an upload have nothing to finish.
		if (iUpload == null)
			return;
		iUpload.getOutputStream().write(BODY, 20000, BODY.length - 20000);
		// Only the status line is read. A 302 there means the whole body arrived and was stored.
		String lStatusLine = new BufferedReader(new InputStreamReader(iUpload.getInputStream())).readLine();
		iUpload.close();
		assertTrue(lStatusLine, lStatusLine.contains(" 302 "));
	}

	private String page(String path) throws Exception {
		return WebApp.get(path, "Cookie", iCookie).text();
	}

	/**
	 * @return the whole percentage that the progress XML gives
	 */
	private long percentage(String id) throws Exception {
		// Matches read and total in both the bare and the stylesheet form of the progress XML.
		Matcher lMatcher = Pattern.compile("read=\"(\\d+)\" total=\"(\\d+)\"").matcher(page("/docstore/?progressMonitorId=" + id));
		assertTrue(lMatcher.find());
		// The multiplication comes first, then integer division. For example, 15000 read of a
		// total of 30200 gives 1500000 / 30200 = 49.
		return 100 * Long.parseLong(lMatcher.group(1)) / Long.parseLong(lMatcher.group(2));
	}

	private byte[] image(String name) throws Exception {
		return WebApp.readAll(getClass().getResourceAsStream("images/vw_" + name + ".gif"));
	}

	@Test
	public void progressXmlGivesBytesReadOfTheRunningUpload() throws Exception {
		startUpload("xml");
		// The stylesheet parameter decodes to /progress.xsl and is written as an xml-stylesheet
		// instruction before the progress element.
		String lXml = page("/docstore/?progressMonitorId=xml&stylesheet=%2Fprogress.xsl");
		Matcher lMatcher = Pattern.compile("<\\?xml-stylesheet type=\"text/xsl\" href=\"/progress.xsl\"\\?><progress read=\"(\\d+)\" total=\"" + BODY.length + "\"/>").matcher(lXml);
		assertTrue(lXml, lMatcher.find());
		long lRead = Long.parseLong(lMatcher.group(1));
		assertTrue(lXml, lRead >= 10000 && lRead <= 20000);
		// Without a progressMonitorId the progress page answers 412.
		assertEquals(412, WebApp.get("/docstore/").status);
	}

	@Test
	public void progressInTextGivesThePercentage() throws Exception {
		// Before any upload with this id, the text view shows a dash in place of a percentage.
		assertTrue(page("/progressInText?progressMonitorId=text").contains("        -\n"));
		startUpload("text");
		long lPercentage = percentage("text");
		assertTrue(lPercentage > 0 && lPercentage < 100);
		assertTrue(page("/progressInText?progressMonitorId=text").contains("        " + lPercentage + "%\n"));
		assertEquals(412, WebApp.get("/progressInText").status);
	}

	@Test
	public void progressAsImageGivesTheImageOfTheTenth() throws Exception {
		// Without the image parameter the page is HTML whose img points back at the same URL with
		// image added.
		assertTrue(page("/progressAsImage?progressMonitorId=img").contains("<img src=\"/progressAsImage?image&progressMonitorId=img\"/>"));
		assertArrayEquals(image("empty"), WebApp.get("/progressAsImage?image&progressMonitorId=img", "Cookie", iCookie).body);
		startUpload("img");
		byte[] lImage = WebApp.get("/progressAsImage?image&progressMonitorId=img", "Cookie", iCookie).body;
		// The image is chosen by tenths of the percentage: 49 percent selects vw_4.gif.
		assertArrayEquals(image("" + percentage("img") / 10), lImage);
		assertEquals(412, WebApp.get("/progressAsImage").status);
	}
}
