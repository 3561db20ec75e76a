package nl.evlavel.docstore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.knowledgeplaza.util.IOUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp in an embedded Jetty, started once for all tests, with the store's
 * basedir in a temporary folder; and a small HTTP client for it.
 */
public class WebApp {
	/**
	 * Both are compile-time constants. A part value containing the boundary would split that part.
	 */
	public static final String
		BOUNDARY = "b0undary",
		MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;
	public static final File
		BASEDIR;
	public static final int
		PORT;

	static {
		try {
			// A new temporary folder each run, so files stored by earlier runs never show up.
			BASEDIR = Files.createTempDirectory("docstore").toFile();
			// Set before the server starts, ahead of any request that could read it.
			System.setProperty("files.basedir", BASEDIR.getPath());
			// Port 0 lets the system choose a free port, which is read back after start.
			Server lServer = new Server(new InetSocketAddress("127.0.0.1", 0));
			// Serves the web app straight from its source folder at the root context, so
			// /docstore/, /action/ and /document are its own paths.
			lServer.setHandler(new WebAppContext("src/main/webapp", "/"));
			lServer.start();
			PORT = ((ServerConnector)lServer.getConnectors()[0]).getLocalPort();
			System.setProperty("DOCSTORE_BASE", url("/docstore/files/"));
			System.setProperty("baseurl", url("/"));
		}
		catch (Exception e) {
			// A checked exception cannot leave a static initializer. Wrapped, it fails the first
			// use, and any later use throws NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + PORT + path;
	}

	public static class Answer {
		public int status;
		public HttpURLConnection connection;
		public byte[] body;

		public String header(String name) {
			// Headers are read from the connection, which keeps them after the body is read. The
			// result is null when the header is absent.
			return connection.getHeaderField(name);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * @param headers pairs of name and value
	 */
	public static Answer call(String method, String path, String contentType, byte[] body, String... headers) throws IOException {
		HttpURLConnection lConnection = (HttpURLConnection)new URL(url(path)).openConnection();
		// Redirects are not followed, so cases can check the 302 and its Location.
		lConnection.setInstanceFollowRedirects(false);
		lConnection.setRequestMethod(method);
		// headers must hold name and value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			lConnection.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			// Must come before getOutputStream. get always passes a null body, so its method stays
			// GET.
			lConnection.setDoOutput(true);
			lConnection.setRequestProperty("Content-Type", contentType);
			lConnection.getOutputStream().write(body);
		}
		Answer lAnswer = new Answer();
		lAnswer.connection = lConnection;
		// getResponseCode sends the request, and the body with it.
		lAnswer.status = lConnection.getResponseCode();
		// From 400 up, getInputStream throws, so the error stream is read instead. It is null when
		// the error has no body.
		InputStream lInputStream = lAnswer.status < 400 ? lConnection.getInputStream() : lConnection.getErrorStream();
		lAnswer.body = lInputStream == null ? new byte[0] : readAll(lInputStream);
		return lAnswer;
	}

	public static Answer get(String path, String... headers) throws IOException {
		return call("GET", path, null, null, headers);
	}

	/**
	 * @param parts groups of field name, file name (null for a form field), content type (null for
	 *   none) and value
	 */
	public static byte[] multipart(String... parts) {
		StringBuilder lStringBuilder = new StringBuilder();
		// A parts count that is not a multiple of four throws ArrayIndexOutOfBoundsException. For
		// example, "f", "one.txt", "text/plain", "one" is one file part.
		for (int i = 0; i < parts.length; i += 4) {
			lStringBuilder.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
				+ (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"") + "\r\n"
				+ (parts[i + 2] == null ? "" : "Content-Type: " + parts[i + 2] + "\r\n") + "\r\n" + parts[i + 3] + "\r\n");
		}
		// The closing boundary ends with two hyphens, and the whole body is encoded as UTF-8.
		return (lStringBuilder + "--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
	}

	public static Answer upload(String path, String... parts) throws IOException {
		return call("POST", path, MULTIPART, multipart(parts));
	}

	public static byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
		IOUtil.copy(inputStream, lByteArrayOutputStream);
		// Closes the stream it was given, so callers need not close it.
		inputStream.close();
		return lByteArrayOutputStream.toByteArray();
	}
}
