/*
 * Runs a small JDK HTTP server as the permission and event service. It records each request URI it
 * gets and answers with the status and body the case puts in cStatus and cBody. Each case points
 * the store "files" at it through system properties, drives the store through WebApp, and checks
 * both the store's answer and the exact calls made. The %…% placeholders in the configured URL are
 * filled for each request. reset clears the properties and the service's state after every case,
 * while the service stays up for the whole class.
 */
package nl.evlavel.docstore.storage;

import static nl.evlavel.docstore.WebApp.call;
import static nl.evlavel.docstore.WebApp.get;
import static nl.evlavel.docstore.WebApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.evlavel.docstore.WebApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The permission checks and events of the store "files", against a permission service that records
 * the URLs it is called with and answers as the test says.
 */
public class PermissionTest {
	/**
	 * Appended on the server's threads and read on the test thread, hence synchronized.
	 */
	private static final List<String>
		cCalls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * volatile because the handler reads these fields on another thread.
	 */
	private static volatile int
		cStatus = 200;
	private static volatile String
		cBody = "";
	private static String
		cService;
	/**
	 * The errorUrl decodes to /e?, so a refusal redirects to /e?&message=…, which message parses.
	 */
	private static final String
		REFUSED = "?project=z&errorUrl=/e%3F";

	@BeforeClass
	public static void startPermissionService() throws Exception {
		HttpServer lHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lHttpServer.createContext("/", lExchange -> {
			cCalls.add(lExchange.getRequestURI().toString());
			byte[] lBody = cBody.getBytes("UTF-8");
			// A length of -1 sends no body, while 0 would switch the answer to chunked.
			lExchange.sendResponseHeaders(cStatus, lBody.length == 0 ? -1 : lBody.length);
			lExchange.getResponseBody().write(lBody);
			lExchange.close();
		});
		lHttpServer.start();
		// The system chose the port at create time; it is read here after start.
		cService = "http://127.0.0.1:" + lHttpServer.getAddress().getPort();
	}

	@After
	public void reset() {
		// Every files.* property these cases set.
		for (String lKey : Arrays.asList("url", "permissionValidator", "permissionUrl", "event", "eventUrl"))
			System.clearProperty("files." + lKey);
		cCalls.clear();
		cStatus = 200;
		cBody = "";
	}

	private static String message(WebApp.Answer answer) throws Exception {
		String lLocation = answer.header("Location");
		// Takes the text after &message=, which is 9 characters long, and URL-decodes it, turning
		// + into spaces.
		return URLDecoder.decode(lLocation.substring(lLocation.indexOf("&message=") + 9), "UTF-8");
	}

	@Test
	public void statusCheckAllowsOn200AndRefusesWithTheReason() throws Exception {
		// Every placeholder the check URL supports is used once. Each filled value is URL-encoded,
		// as %2F for the slashes shows.
		System.setProperty("files.url", cService + "/check?a=%action%&s=%storageId%&d=%dirName%&f=%fileName%&t=%contentType%&z=%size%&p=%project%");
		assertEquals(302, upload("/docstore/files/perm/?project=x", "f", "p.txt", "text/plain", "abc").status);
		// A store is action W with the part's type and its size, 3 for "abc".
		assertEquals(Arrays.asList("/check?a=W&s=files&d=%2Fperm%2F&f=p.txt&t=text%2Fplain&z=3&p=x"), cCalls);
		assertEquals("abc", get("/docstore/files/perm/p.txt?project=y").text());
		// A fetch is action R. With no type or size known, t is empty and z is -1.
		assertEquals("/check?a=R&s=files&d=%2Fperm%2F&f=p.txt&t=&z=-1&p=y", cCalls.get(1));

		// A 403 refuses fetch, delete and store alike, and its reason phrase becomes the message.
		cStatus = 403;
		assertEquals("Forbidden", message(get("/docstore/files/perm/p.txt" + REFUSED)));
		assertEquals("Forbidden", message(call("DELETE", "/docstore/files/perm/p.txt" + REFUSED, null, null)));
		assertEquals("Forbidden", message(upload("/docstore/files/perm/" + REFUSED, "f", "q.txt", "text/plain", "q")));
		// Any status other than 200 refuses, even 201.
		cStatus = 201;
		assertEquals("Created", message(get("/docstore/files/perm/p.txt" + REFUSED)));
		cStatus = 200;
		assertEquals("abc", get("/docstore/files/perm/p.txt?project=y").text());
		// The refused store left no q.txt behind.
		assertTrue(get("/docstore/files/perm/?project=y").text().indexOf("q.txt") < 0);
	}

	@Test
	public void statusWithoutReasonPhraseRefuses() throws Exception {
		System.setProperty("files.url", cService + "/check?a=%action%");
		upload("/docstore/files/noreason/", "f", "n.txt", "text/plain", "n");
		// For a status without a reason phrase, as 499 here, the message names the number.
		cStatus = 499;
		WebApp.Answer lAnswer = get("/docstore/files/noreason/n.txt?errorUrl=/e%3F");
		assertEquals(302, lAnswer.status);
		assertEquals("Permission refused, status 499", message(lAnswer));
	}

	@Test
	public void contentCheckAllowsOnBlankBodyAndRefusesWithTheBody() throws Exception {
		// httpContent judges by the answer's body instead of its status, with the check URL taken
		// from files.permissionUrl.
		System.setProperty("files.permissionValidator", "httpContent");
		System.setProperty("files.permissionUrl", cService + "/content?a=%action%&f=%fileName%");
		// A body of only whitespace counts as blank, so both calls are allowed.
		cBody = " \n";
		assertEquals(302, upload("/docstore/files/content/", "f", "c.txt", "text/plain", "c").status);
		assertEquals("c", get("/docstore/files/content/c.txt").text());
		// One call each: W for the store, then R for the fetch.
		assertEquals(Arrays.asList("/content?a=W&f=c.txt", "/content?a=R&f=c.txt"), cCalls);

		cBody = "Not yours";
		assertEquals("Not yours", message(get("/docstore/files/content/c.txt?errorUrl=/e%3F")));
		cBody = "";
		// With an empty body but status 500, access is still refused, with the general error
		// message.
		cStatus = 500;
		assertEquals("An error occured checking the permissions, blocking all access.", message(get("/docstore/files/content/c.txt?errorUrl=/e%3F")));
	}

	@Test
	public void eventsFollowStoreReplaceAndDelete() throws Exception {
		System.setProperty("files.event", cService + "/event?e=%event%&f=%fileName%&d=%dirName%");
		upload("/docstore/files/events/", "f", "v.txt", "text/plain", "1");
		upload("/docstore/files/events/v.txt?method=put", "f", "v.txt", "text/plain", "2");
		call("DELETE", "/docstore/files/events/v.txt", null, null);
		assertEquals(Arrays.asList("/event?e=I&f=v.txt&d=%2Fevents%2F", "/event?e=U&f=v.txt&d=%2Fevents%2F", "/event?e=D&f=v.txt&d=%2Fevents%2F"), cCalls);

		cCalls.clear();
		// Under httpContent the event URL comes from files.eventUrl instead of files.event.
		System.setProperty("files.permissionValidator", "httpContent");
		System.setProperty("files.eventUrl", cService + "/eventUrl?e=%event%&f=%fileName%");
		upload("/docstore/files/events/", "f", "w.txt", "text/plain", "1");
		upload("/docstore/files/events/w.txt?method=put", "f", "w.txt", "text/plain", "2");
		get("/docstore/files/events/w.txt?method=delete");
		assertEquals(Arrays.asList("/eventUrl?e=I&f=w.txt", "/eventUrl?e=U&f=w.txt", "/eventUrl?e=D&f=w.txt"), cCalls);
	}

	@Test
	public void unreachableServiceRefuses() throws Exception {
		// A port that was freed again, so the check cannot connect.
		ServerSocket lServerSocket = new ServerSocket(0);
		lServerSocket.close();
		System.setProperty("files.url", "http://127.0.0.1:" + lServerSocket.getLocalPort() + "/check");
		// errorUrl is sent here as a form field of the upload. The connection failure gives the
		// general blocking message.
		WebApp.Answer lAnswer = upload("/docstore/files/unreachable/", "f", "u.txt", "text/plain", "u", "errorUrl", null, null, "/e?");
		assertEquals("An error occured checking the permissions, blocking all access.", message(lAnswer));
	}
}
