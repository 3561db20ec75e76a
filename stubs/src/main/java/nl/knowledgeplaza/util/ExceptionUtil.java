/*
 * Stand-in for the exception helper of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
	/**
	 * @return the throwable and its stack trace as text
	 */
	public static String describe(Throwable throwable) {
		StringWriter lStringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(lStringWriter, true));
		return lStringWriter.toString();
	}
}
