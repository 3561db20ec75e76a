/*
 * Stand-in for the log4j helper of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {
	/**
	 * @return a Logger named after the calling class
	 */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
