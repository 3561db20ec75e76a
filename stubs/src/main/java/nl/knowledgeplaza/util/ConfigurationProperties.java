/*
 * Stand-in for the settings class of the maker's utility library, which no registry serves. The
 * settings come from configuration.properties on the class path; a Java system property with the
 * same key wins over the file.
 */
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ConfigurationProperties {
	private static final String
		RESOURCE = "configuration.properties";
	private static ConfigurationProperties
		cInstance = null;

	private final Properties
		iProperties = new Properties();

	private ConfigurationProperties() {
		InputStream lInputStream = ConfigurationProperties.class.getClassLoader().getResourceAsStream(RESOURCE);
		if (lInputStream == null)
			throw new IllegalStateException(RESOURCE + " is not on the class path");
		try {
			iProperties.load(lInputStream);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		finally {
			IOUtil.close(lInputStream);
		}
	}

	/**
	 * @return the settings
	 */
	public static synchronized ConfigurationProperties get() {
		if (cInstance == null)
			cInstance = new ConfigurationProperties();
		return cInstance;
	}

	/**
	 * @return the value of the key, or null when it is not set
	 */
	public String get(String key) {
		return System.getProperty(key, iProperties.getProperty(key));
	}

	/**
	 * @param owner only names who asks
	 */
	public String get2(Object owner, String key) {
		return get(key);
	}

	/**
	 * Groups the keys "<prefix>.<id>.<name>".
	 *
	 * @return a Properties of each id to a Properties of name to value
	 */
	public Properties getGroupedCollection(String prefix) {
		Set<String> lKeys = new HashSet<String>(iProperties.stringPropertyNames());
		lKeys.addAll(System.getProperties().stringPropertyNames());
		Properties lResult = new Properties();
		for (String lKey : lKeys) {
			if (!lKey.startsWith(prefix + "."))
				continue;
			String lRest = lKey.substring(prefix.length() + 1);
			int lDot = lRest.indexOf('.');
			if (lDot <= 0)
				continue;
			Properties lGroup = (Properties)lResult.get(lRest.substring(0, lDot));
			if (lGroup == null) {
				lGroup = new Properties();
				lResult.put(lRest.substring(0, lDot), lGroup);
			}
			lGroup.setProperty(lRest.substring(lDot + 1), get(lKey));
		}
		return lResult;
	}
}
