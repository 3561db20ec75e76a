/*
 * Checks the filter in front of /action/ paths. It stores an uploaded file in the store at a path
 * chosen by a configured SQL query, then passes the request to the action servlet, which echoes
 * its parameters as name=value lines. Paths are configured by system properties under
 * DocstoreFilter.urls.<key>. addBrokenPath adds three before any case: one whose query fails, one
 * whose store path lies outside docstore/files/, and one whose query sleeps two seconds. Cases
 * read the database through Database to match the doc_id the query created.
 */
package nl.evlavel.docstore.util;

import static nl.evlavel.docstore.WebApp.get;
import static nl.evlavel.docstore.WebApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import nl.evlavel.docstore.WebApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upload filter in front of the action servlet, with the pathQuery of configuration.properties,
 * and a second path "/action/broken" whose pathQuery fails.
 */
public class DocstoreFilterTest {
	@BeforeClass
	public static void addBrokenPath() {
		// app is the intercepted path. docstore is the store URL, with %P_DOC_NAME% filled by the
		// path the query gives.
		System.setProperty("DocstoreFilter.urls.broken.app", "/action/broken");
		System.setProperty("DocstoreFilter.urls.broken.docstore", "docstore/files/broken/%P_DOC_NAME%");
		// The table does not exist, so this query always fails.
		System.setProperty("DocstoreFilter.urls.broken.pathQuery", "SELECT name FROM no_such_table");
		System.setProperty("DocstoreFilter.urls.nostore.app", "/action/nostore");
		// The store path lies outside docstore/files/, and storing fails for it.
		System.setProperty("DocstoreFilter.urls.nostore.docstore", "docstore/nostore/%P_DOC_NAME%");
		System.setProperty("DocstoreFilter.urls.slow.app", "/action/slow");
		System.setProperty("DocstoreFilter.urls.slow.docstore", "docstore/files/%P_DOC_NAME%");
		// pg_sleep(2) holds this query for two seconds. Its second column, 0, is taken as
		// P_DOC_ID.
		System.setProperty("DocstoreFilter.urls.slow.pathQuery", "SELECT 'slow/' || :filename, 0 FROM pg_sleep(2)");
	}

	/**
	 * @return the parameters that the action servlet received
	 */
	private static Map<String, String> received(WebApp.Answer answer) {
		assertEquals(200, answer.status);
		Map<String, String> lReceived = new HashMap<String, String>();
		// Each line is split at its first =, so a value may itself hold =.
		for (String lLine : answer.text().split("\n"))
			lReceived.put(lLine.substring(0, lLine.indexOf('=')), lLine.substring(lLine.indexOf('=') + 1));
		return lReceived;
	}

	private static String lastDocId() throws Exception {
		// The newest gen_document row, which the default pathQuery inserted for the latest upload.
		return Database.query("SELECT max(doc_id) FROM gen_document");
	}

	@Test
	public void uploadStoresAtTheQueriedPath() throws Exception {
		// note is a plain field and reaches the servlet unchanged.
		WebApp.Answer lAnswer = upload("/action/upload", "file", "a.txt", "text/plain", "filtered", "note", null, null, "n");
		Map<String, String> lReceived = received(lAnswer);
		String lDocId = lastDocId();
		assertEquals(lDocId, lReceived.get("P_DOC_ID"));
		assertEquals("uploads/" + lDocId + "/a.txt", lReceived.get("P_DOC_NAME"));
		assertEquals(lReceived.get("P_DOC_NAME"), Database.query("SELECT name FROM gen_document WHERE doc_id = ?", Integer.parseInt(lDocId)));
		// sid is the JSESSIONID cookie value, up to a dot or a semicolon.
		assertEquals(lAnswer.header("Set-Cookie").replaceAll("^JSESSIONID=([^.;]*).*", "$1"), lReceived.get("sid"));
		// The file part reaches the servlet as its file name only.
		assertEquals("a.txt", lReceived.get("file"));
		assertEquals("n", lReceived.get("note"));
		assertEquals("filtered", get("/docstore/files/uploads/" + lDocId + "/a.txt").text());
	}

	@Test
	public void weetNietAsksAndAGivenPathIsKept() throws Exception {
		// P_DOC_NAME=WEET_NIET counts as no name given, so the query still runs and fills both.
		Map<String, String> lReceived = received(upload("/action/upload?P_DOC_NAME=WEET_NIET", "file", "b.txt", "text/plain", "b"));
		assertEquals("uploads/" + lastDocId() + "/b.txt", lReceived.get("P_DOC_NAME"));
		assertEquals(lastDocId(), lReceived.get("P_DOC_ID"));

		String lDocId = lastDocId();
		// A given P_DOC_NAME skips the query. Name and P_DOC_ID pass as sent, and no gen_document
		// row is added.
		lReceived = received(upload("/action/upload?P_DOC_ID=77", "file", "c.txt", "text/plain", "c", "P_DOC_NAME", null, null, "given/c.txt"));
		assertEquals("given/c.txt", lReceived.get("P_DOC_NAME"));
		assertEquals("77", lReceived.get("P_DOC_ID"));
		assertEquals(lDocId, lastDocId());
		assertEquals("c", get("/docstore/files/given/c.txt").text());
	}

	@Test
	public void failingQueryStoresUnderARandomId() throws Exception {
		String lPath = received(upload("/action/broken", "file", "d.txt", "text/plain", "d")).get("P_DOC_NAME");
		// When the query fails, the name is a UUID string stored under the broken path's folder.
		assertTrue(lPath, lPath.matches("[0-9a-f-]{36}"));
		assertEquals("d", get("/docstore/files/broken/" + lPath).text());
	}

	@Test
	public void storeFailureIsAnsweredWithoutTheServlet() throws Exception {
		WebApp.Answer lAnswer = upload("/action/nostore", "file", "f.txt", "text/plain", "f");
		// The store fails before the servlet runs, so the answer is an empty 500 with no echo.
		assertEquals(500, lAnswer.status);
		assertEquals("", lAnswer.text());
	}

	@Test
	public void sameNameUploadsAtOnceKeepTheirOwnContent() throws Exception {
		// The slow upload runs on its own thread and sits in its two-second query while the fast
		// one, with the same file name, passes. Each must keep its own bytes at its own path.
		FutureTask<WebApp.Answer> lSlow = new FutureTask<WebApp.Answer>(() -> upload("/action/slow", "file", "same.txt", "text/plain", "slow"));
		new Thread(lSlow).start();
		// 500 ms lets the slow request reach its query first.
		Thread.sleep(500);
		String lFastPath = received(upload("/action/upload", "file", "same.txt", "text/plain", "fast")).get("P_DOC_NAME");
		assertEquals("slow", get("/docstore/files/" + received(lSlow.get()).get("P_DOC_NAME")).text());
		assertEquals("fast", get("/docstore/files/" + lFastPath).text());
	}

	@Test
	public void otherRequestsPassUnchanged() throws Exception {
		// Counts every file and folder under the basedir before and after. Neither a GET nor a
		// form POST without a file part stores anything.
		long lStored = Files.walk(WebApp.BASEDIR.toPath()).count();
		assertEquals("x=1\n", get("/action/upload?x=1").text());
		assertEquals("y=2\n", WebApp.call("POST", "/action/upload", "application/x-www-form-urlencoded", "y=2".getBytes()).text());
		assertEquals(lStored, Files.walk(WebApp.BASEDIR.toPath()).count());
	}

	@Test
	public void uploadedDocumentIsDownloadedByGuid() throws Exception {
		String lDocId = received(upload("/action/upload", "file", "e.pdf", "application/pdf", "%PDF e")).get("P_DOC_ID");
		// The uploaded doc_id becomes the single version of a new document titled Upload.
		UUID[] lGuids = Database.document("Upload", Integer.parseInt(lDocId));
		WebApp.Answer lAnswer = get("/document?guid=" + lGuids[0]);
		assertEquals("%PDF e", lAnswer.text());
		// The disposition name is the title plus the stored name's extension, inline by default.
		assertEquals("inline;filename=\"Upload.pdf\"", lAnswer.header("Content-Disposition"));
	}

	@Test
	public void valueByQueryFillsTheParameters() throws Exception {
		Map<String, String> lReplacements = new HashMap<String, String>();
		Map<String, List<String>> lParameters = Collections.singletonMap("given", Arrays.asList("g"));
		// :filename is bound to the upload's name, other names to the request's first values, and
		// :missing to empty text. The first column is the result, and the second fills P_DOC_ID in
		// the replacements.
		assertEquals("up.txt|g|", new QueryUtil().getValueByQuery("SELECT :filename || '|' || :given || '|' || :missing, 42", lParameters, "up.txt", lReplacements));
		assertEquals("42", lReplacements.get("P_DOC_ID"));
	}
}
