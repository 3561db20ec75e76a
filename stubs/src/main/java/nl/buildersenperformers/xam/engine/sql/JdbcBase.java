/*
 * Stand-in for the JDBC base class of the application engine that the util part runs in, which no
 * registry serves. The pools are commons-dbcp2 pools; the URL, user and password of a pool are the
 * settings "<pool>.url", "<pool>.user" and "<pool>.password".
 */
package nl.buildersenperformers.xam.engine.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.dbcp2.BasicDataSource;

public class JdbcBase {
	private static final Map<String, BasicDataSource>
		cPools = new HashMap<String, BasicDataSource>();

	private String
		iPoolName = null;

	/**
	 * Keeps the pool's name; no connection is opened here.
	 */
	protected void initPool(String name) {
		iPoolName = name;
	}

	/**
	 * @return a connection from the named pool, with auto-commit off: the caller commits
	 */
	protected Connection getConnection() throws SQLException {
		BasicDataSource lBasicDataSource;
		synchronized (cPools) {
			lBasicDataSource = cPools.get(iPoolName);
			if (lBasicDataSource == null) {
				ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();
				lBasicDataSource = new BasicDataSource();
				lBasicDataSource.setUrl(lConfigurationProperties.get(iPoolName + ".url"));
				lBasicDataSource.setUsername(lConfigurationProperties.get(iPoolName + ".user"));
				lBasicDataSource.setPassword(lConfigurationProperties.get(iPoolName + ".password"));
				lBasicDataSource.setDefaultAutoCommit(false);
				cPools.put(iPoolName, lBasicDataSource);
			}
		}
		return lBasicDataSource.getConnection();
	}

	/**
	 * Hands the connection back to its pool; null is allowed.
	 */
	protected void returnConnection(Connection connection) {
		if (connection == null)
			return;
		try {
			connection.close();
		}
		catch (SQLException e) {
			// the pool drops it
		}
	}
}
