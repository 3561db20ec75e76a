/*
 * Stand-in for the stream helpers of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IOUtil {
	/**
	 * Copies through a buffer, so the content is never held whole in memory.
	 */
	public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] lBuffer = new byte[8192];
		int lRead;
		while ((lRead = inputStream.read(lBuffer)) != -1)
			outputStream.write(lBuffer, 0, lRead);
	}

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		}
		catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * @return the body as text
	 * @exception IOException when the server answers an error status
	 */
	public static String getContentAsString(URL url) throws IOException {
		InputStream lInputStream = url.openStream();
		try {
			ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
			copy(lInputStream, lByteArrayOutputStream);
			return lByteArrayOutputStream.toString("UTF-8");
		}
		finally {
			close(lInputStream);
		}
	}
}
