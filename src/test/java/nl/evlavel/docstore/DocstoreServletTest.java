/*
 * Drives the store's file handling under /docstore/files/ end to end through the embedded web app
 * in WebApp. Each case uploads multipart bodies and then fetches, lists, heads or deletes over
 * HTTP, checking status, headers and bodies. All cases share one server and one basedir, so each
 * works in its own folder under that basedir to keep its files apart. Settings are system
 * properties that the cases set after the server has started and expect to take effect at once.
 * clearSettings removes them after every case so none reaches the next.
 */
package nl.evlavel.docstore;

import static nl.evlavel.docstore.WebApp.call;
import static nl.evlavel.docstore.WebApp.get;
import static nl.evlavel.docstore.WebApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The file jobs of /docstore/files/, through the web app as web.xml joins it.
 */
public class DocstoreServletTest {
	/**
	 * Runs after each case. These three are the only properties the cases here set. A leftover
	 * files.url pointing at a closed port would keep blocking access for every later case.
	 */
	@After
	public void clearSettings() {
		System.clearProperty("files.obfuscateFilename");
		System.clearProperty("files.errorUrl");
		System.clearProperty("files.url");
	}

	/**
	 * @return the files under the basedir that this process, the web app included, holds open
	 */
	private static List<String> openUnderBasedir() throws IOException {
		List<String> lOpen = new ArrayList<String>();
		// /proc/self/fd exists only on Linux. Each entry is a symbolic link from a descriptor
		// number to what it refers to, so this lists what the JVM, embedded server included, has
		// open right now.
		for (File lDescriptor : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor can close between the listing and this read; the read then throws
				// and is skipped below. Sockets and pipes give targets that do not start with a
				// path, so they never match the prefix.
				String lTarget = Files.readSymbolicLink(lDescriptor.toPath()).toString();
				// Compares with the canonical path because link targets are resolved paths, which
				// a plain temp-folder path reached through a link would not match.
				if (lTarget.startsWith(WebApp.BASEDIR.getCanonicalPath()))
					lOpen.add(lTarget);
			}
			catch (IOException e) {
				// closed while listed
			}
		}
		return lOpen;
	}

	@Test
	public void storeCreatesFoldersAndRedirects() throws Exception {
		// redirectUrl is sent as a plain form field, a part with no file name and no type, and
		// sets where the 302 goes. The folders a/b/ do not exist before and are made by the store.
		WebApp.Answer lAnswer = upload("/docstore/files/store/a/b/", "f", "one.txt", "text/plain", "one", "redirectUrl", null, null, "/done");
		assertEquals(302, lAnswer.status);
		assertEquals(WebApp.url("/done"), lAnswer.header("Location"));
		assertEquals("one", get("/docstore/files/store/a/b/one.txt").text());

		// The redirect target may also come from the query string.
		lAnswer = upload("/docstore/files/store/?redirectUrl=/query", "f", "two.txt", "text/plain", "two");
		assertEquals(WebApp.url("/query"), lAnswer.header("Location"));
		// With neither given, the answer redirects back to the folder URL of the request.
		lAnswer = upload("/docstore/files/store/", "f", "three.txt", "text/plain", "three");
		assertEquals(WebApp.url("/docstore/files/store/"), lAnswer.header("Location"));
	}

	@Test
	public void storeWithObfuscatedFilenameUsesRandomId() throws Exception {
		// With this setting the file is stored under a 36-character name of hex digits and
		// hyphens, the form of a UUID string. The uploaded name never appears in the listing.
		System.setProperty("files.obfuscateFilename", "true");
		upload("/docstore/files/obfuscated/", "f", "secret.txt", "text/plain", "hidden");
		String lListing = get("/docstore/files/obfuscated/").text();
		assertFalse(lListing, lListing.contains("secret.txt"));
		// (?s) lets .* cross the line breaks of the HTML listing.
		assertTrue(lListing, lListing.matches("(?s).*<a href=\"[0-9a-f-]{36}\">.*"));
	}

	@Test
	public void replaceOverwritesContent() throws Exception {
		upload("/docstore/files/replace/", "f", "r.txt", "text/plain", "old content");
		// The replace is a POST with method=put in the query. The part's own file name other.txt
		// is ignored, and the content lands at r.txt.
		assertEquals(302, upload("/docstore/files/replace/r.txt?method=put", "f", "other.txt", "text/plain", "new").status);
		assertEquals("new", get("/docstore/files/replace/r.txt").text());
	}

	@Test
	public void fetchAnswersBytesTypeAndSaveAs() throws Exception {
		upload("/docstore/files/fetch/", "f", "doc.pdf", "application/pdf", "%PDF");
		// saveAs turns the answer into an attachment under that name. Without it no
		// Content-Disposition header is sent at all.
		WebApp.Answer lAnswer = get("/docstore/files/fetch/doc.pdf?saveAs=x.pdf");
		assertEquals("%PDF", lAnswer.text());
		assertEquals("application/pdf", lAnswer.header("Content-Type"));
		assertEquals("attachment; filename=\"x.pdf\"", lAnswer.header("Content-Disposition"));
		assertEquals(null, get("/docstore/files/fetch/doc.pdf").header("Content-Disposition"));
	}

	@Test
	public void listShowsEntriesWithSubfoldersSlashed() throws Exception {
		upload("/docstore/files/list/", "f", "l.txt", "text/plain", "l");
		upload("/docstore/files/list/sub/", "f", "s.txt", "text/plain", "s");
		// A listing shows only the direct entries: files by name and folders with a trailing
		// slash. It never shows a subfolder's content, so s.txt is absent.
		String lListing = get("/docstore/files/list/").text();
		assertTrue(lListing, lListing.contains("<a href=\"l.txt\">l.txt</a>"));
		assertTrue(lListing, lListing.contains("<a href=\"sub/\">sub/</a>"));
		assertFalse(lListing, lListing.contains("s.txt"));
	}

	@Test
	public void headAnswersTypeAndLength() throws Exception {
		upload("/docstore/files/head/", "f", "h.txt", "text/plain", "12345");
		// HEAD answers the stored type and the byte length of "12345", which is 5, with an empty
		// body.
		WebApp.Answer lAnswer = call("HEAD", "/docstore/files/head/h.txt", null, null);
		assertEquals(200, lAnswer.status);
		assertEquals("text/plain", lAnswer.header("Content-Type"));
		assertEquals("5", lAnswer.header("Content-Length"));
		assertEquals(0, lAnswer.body.length);
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		// Two files go in one upload; each group of four arguments is one part.
		upload("/docstore/files/delete/", "f", "d1.txt", "text/plain", "d1", "f", "d2.txt", "text/plain", "d2");
		// A real DELETE redirects to the URL of the file it removed.
		WebApp.Answer lAnswer = call("DELETE", "/docstore/files/delete/d1.txt", null, null);
		assertEquals(302, lAnswer.status);
		assertEquals(WebApp.url("/docstore/files/delete/d1.txt"), lAnswer.header("Location"));
		// A GET with method=delete removes the file just as DELETE does.
		assertEquals(302, get("/docstore/files/delete/d2.txt?method=delete").status);
		String lListing = get("/docstore/files/delete/").text();
		assertFalse(lListing, lListing.contains("d1.txt") || lListing.contains("d2.txt"));
		// Only the text is checked here: after deletion the file's URL no longer answers its
		// content.
		assertFalse(get("/docstore/files/delete/d1.txt").text().contains("d1"));
	}

	@Test
	public void storageFailureRedirectsToErrorUrl() throws Exception {
		// The folder nowhere was never made, so the delete fails. errorUrl decodes to /error?a=1,
		// and the reason is appended as &message= with spaces encoded as +.
		WebApp.Answer lAnswer = get("/docstore/files/nowhere/x.txt?method=delete&errorUrl=/error%3Fa%3D1");
		assertEquals(WebApp.url("/error?a=1&message=Directory+does+not+exist"), lAnswer.header("Location"));

		// With no errorUrl in the request, the files.errorUrl setting takes its place.
		System.setProperty("files.errorUrl", "/configured?b=2");
		lAnswer = call("DELETE", "/docstore/files/nowhere/x.txt", null, null);
		assertEquals(WebApp.url("/configured?b=2&message=Directory+does+not+exist"), lAnswer.header("Location"));
	}

	@Test
	public void storageFailureWithoutErrorUrlIs500() throws Exception {
		// x.txt is stored while no permission service is set.
		upload("/docstore/files/failing/", "f", "x.txt", "text/plain", "x");
		// Binding to port 0 and closing again gives a port with nothing listening, so every
		// permission call fails to connect.
		ServerSocket lServerSocket = new ServerSocket(0);
		lServerSocket.close();
		System.setProperty("files.url", "http://127.0.0.1:" + lServerSocket.getLocalPort() + "/check");
		// Store, replace, delete and fetch each answer 500 when the check fails and no errorUrl is
		// set. The fetch's body carries the refusal text.
		assertEquals(500, upload("/docstore/files/failing/", "f", "y.txt", "text/plain", "y").status);
		assertEquals(500, upload("/docstore/files/failing/x.txt?method=put", "f", "x.txt", "text/plain", "z").status);
		assertEquals(500, call("DELETE", "/docstore/files/failing/x.txt", null, null).status);
		WebApp.Answer lAnswer = get("/docstore/files/failing/x.txt");
		assertEquals(500, lAnswer.status);
		assertTrue(lAnswer.text(), lAnswer.text().contains("blocking all access"));
		// Once the setting is cleared, the earlier content is intact and the refused y.txt was
		// never written.
		System.clearProperty("files.url");
		assertEquals("x", get("/docstore/files/failing/x.txt").text());
		assertFalse(get("/docstore/files/failing/").text().contains("y.txt"));
	}

	@Test
	public void storeAndHeadLeaveNoFileOpen() throws Exception {
		// Both a new folder path and a HEAD are checked. The check runs in the same JVM as the
		// embedded server, so the server's open files show up in it.
		upload("/docstore/files/handles/new/", "f", "o.txt", "text/plain", "o");
		assertEquals(200, call("HEAD", "/docstore/files/handles/new/o.txt", null, null).status);
		assertEquals(Collections.emptyList(), openUnderBasedir());
	}

	@Test
	public void filePartWithoutContentTypeIsStoredAndFetched() throws Exception {
		// A null type makes multipart send the part without a Content-Type header.
		assertEquals(302, upload("/docstore/files/untyped/", "f", "raw.bin", null, "raw bytes").status);
		assertEquals("raw bytes", get("/docstore/files/untyped/raw.bin").text());
	}

	@Test
	public void fileNameLeavingTheBasedirIsRefused() throws Exception {
		// The file name carries backslash path steps. The store answers 500 for it, and nothing is
		// written in the basedir's parent.
		assertEquals(500, upload("/docstore/files/up/", "f", "..\\..\\x.txt", "text/plain", "x").status);
		assertFalse(new File(WebApp.BASEDIR.getParentFile(), "x.txt").exists());
	}
}
