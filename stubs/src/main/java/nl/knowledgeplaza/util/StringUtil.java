/*
 * Stand-in for the string helpers of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {
	/**
	 * @return the value encoded for use in a URL
	 */
	public static String escapeURL(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * @return the non-empty tokens: "/a//b/" gives a and b
	 */
	public static String[] tokenizeDelimitedToArray(String value, String delimiters) {
		List<String> lTokens = new ArrayList<String>();
		for (StringTokenizer lStringTokenizer = new StringTokenizer(value, delimiters); lStringTokenizer.hasMoreTokens(); )
			lTokens.add(lStringTokenizer.nextToken());
		return lTokens.toArray(new String[0]);
	}

	/**
	 * @return true for true, yes or 1, in any case
	 */
	public static boolean equalsTrueInSomeForm(String value) {
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
	}
}
