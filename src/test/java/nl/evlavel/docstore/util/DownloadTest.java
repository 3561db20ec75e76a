/*
 * Checks /document, which finds a document by guid, or a version by version_guid, in the database
 * and answers the file by fetching it from the store at DOCSTORE_BASE. storeReport uploads two
 * files and records them as two versions of one document titled Report. The cases fetch them and
 * check body, type and disposition. DOCSTORE_BASE and DOCSTORE_DEFAULT_DOWNLOAD take effect per
 * request, so cases change them and reset restores them after each case.
 */
package nl.evlavel.docstore.util;

import static nl.evlavel.docstore.WebApp.get;
import static nl.evlavel.docstore.WebApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import nl.buildersenperformers.xam.engine.sql.NamedParameterStatement;
import nl.evlavel.docstore.WebApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The download proxy /document: a document found by guid in the database, fetched from the store.
 */
public class DownloadTest {
	/**
	 * The Report document's guid comes first, then the guids of its versions v1 and v 2.
	 */
	private static UUID[]
		cReport;

	@BeforeClass
	public static void storeReport() throws Exception {
		// The second name holds a space, which is encoded as %20 when fetched.
		upload("/docstore/files/dl/", "f", "v1.pdf", "application/pdf", "version 1", "f", "v 2.pdf", "application/pdf", "version 2");
		// One stored name has a leading slash and one has none, and both are found in the store.
		cReport = Database.document("Report", Database.genDocument("dl/v1.pdf", "application/pdf"), Database.genDocument("/dl/v 2.pdf", "application/pdf"));
	}

	@After
	public void reset() {
		System.clearProperty("DOCSTORE_DEFAULT_DOWNLOAD");
		// Puts back the base that WebApp set, which two cases change.
		System.setProperty("DOCSTORE_BASE", WebApp.url("/docstore/files/"));
	}

	@Test
	public void downloadByGuidAnswersTheNewestVersion() throws Exception {
		WebApp.Answer lAnswer = get("/document?guid=" + cReport[0]);
		assertEquals("version 2", lAnswer.text());
		// inline is the default. The file name is the title plus the extension of the stored name.
		assertEquals("inline;filename=\"Report.pdf\"", lAnswer.header("Content-Disposition"));
		assertEquals("application/pdf", lAnswer.header("Content-Type"));
	}

	@Test
	public void downloadAVersionAnswersThatVersion() throws Exception {
		// A version guid picks that version, not the newest.
		assertEquals("version 1", get("/document?version_guid=" + cReport[1]).text());
	}

	@Test
	public void downloadParameterOrSettingChoosesAttachment() throws Exception {
		// download=1 asks for attachment, and the setting makes attachment the default. download=0
		// brings it back to inline.
		assertEquals("attachment;filename=\"Report.pdf\"", get("/document?download=1&guid=" + cReport[0]).header("Content-Disposition"));
		System.setProperty("DOCSTORE_DEFAULT_DOWNLOAD", "yes");
		assertEquals("attachment;filename=\"Report.pdf\"", get("/document?guid=" + cReport[0]).header("Content-Disposition"));
		assertEquals("inline;filename=\"Report.pdf\"", get("/document?download=0&guid=" + cReport[0]).header("Content-Disposition"));
	}

	@Test
	public void contentTypeComesFromTheNameWhereNoneIsStored() throws Exception {
		// A stored type of application/octet-stream, or none, gives way to the type of the name's
		// extension, while text/plain is kept. A title already ending in .pdf does not get the
		// extension twice.
		for (String lStored : Arrays.asList("application/octet-stream", null, "text/plain")) {
			UUID[] lGuids = Database.document("Report.pdf", Database.genDocument("dl/v1.pdf", lStored));
			WebApp.Answer lAnswer = get("/document?guid=" + lGuids[0]);
			assertEquals("text/plain".equals(lStored) ? "text/plain" : "application/pdf", lAnswer.header("Content-Type"));
			assertEquals("inline;filename=\"Report.pdf\"", lAnswer.header("Content-Disposition"));
		}
	}

	@Test
	public void bearerSignInReachesTheStoreAsXAuthorization() throws Exception {
		String[] lSeen = new String[2];
		// A JDK HTTP server takes the store's place and records the raw path, the query and the
		// X-Authorization header of the request it gets.
		HttpServer lStore = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lStore.createContext("/", lExchange -> {
			lSeen[0] = lExchange.getRequestURI().getRawPath() + "?" + lExchange.getRequestURI().getRawQuery();
			lSeen[1] = lExchange.getRequestHeaders().getFirst("X-Authorization");
			lExchange.sendResponseHeaders(200, 2);
			lExchange.getResponseBody().write("ok".getBytes());
			lExchange.close();
		});
		lStore.start();
		try {
			System.setProperty("DOCSTORE_BASE", "http://127.0.0.1:" + lStore.getAddress().getPort() + "/files/");
			// The incoming Authorization header reaches the store as X-Authorization.
			assertEquals("ok", get("/document?guid=" + cReport[0], "Authorization", "Bearer t0ken").text());
			assertEquals("Bearer t0ken", lSeen[1]);
			// The request goes to the newest version's name with its space encoded, and adds sid
			// and P_DOC_ID to the query.
			assertTrue(lSeen[0], lSeen[0].matches("/files/dl/v%202\\.pdf\\?sid=[^&]+&P_DOC_ID=\\d+"));
		}
		finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			lStore.stop(0);
		}
	}

	@Test
	public void unknownDocumentIs404AndMissingStoreIs500() throws Exception {
		// An unknown guid and no guid at all both give 404.
		assertEquals(404, get("/document?guid=" + UUID.randomUUID()).status);
		assertEquals(404, get("/document").status);
		// An empty base leaves no store to fetch from, which gives 500.
		System.setProperty("DOCSTORE_BASE", "");
		assertEquals(500, get("/document?guid=" + cReport[0]).status);
	}

	@Test
	public void castsAndQuotedTextAreNoParameters() throws Exception {
		try (Connection lConnection = Database.connect()) {
			// Casts such as ::text and colons inside quotes are not parameters. :a occurs twice,
			// at indexes 1 and 2.
			NamedParameterStatement lStatement = new NamedParameterStatement(lConnection, "SELECT :a::text || ':b' || :a, ':c'::text");
			assertEquals(Collections.singletonMap("a", Arrays.asList(1, 2)), lStatement.getParameterMap());
			// Setting a name sets every index it occupies.
			lStatement.setString("a", "x");
			ResultSet lResultSet = lStatement.executeQuery();
			lResultSet.next();
			assertEquals("x:bx", lResultSet.getString(1));
			try {
				// A name that the SQL does not hold throws IllegalArgumentException.
				lStatement.setString("b", "y");
				fail();
			}
			catch (IllegalArgumentException e) {
				// the SQL does not hold :b
			}
		}
	}
}
