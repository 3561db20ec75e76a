package nl.evlavel.docstore.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import nl.knowledgeplaza.util.ConfigurationProperties;

/**
 * The rows that a test needs, in the database of configuration.properties.
 */
public class Database {
	public static Connection connect() throws SQLException {
		ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();
		// The connection settings come from configuration.properties.
		return DriverManager.getConnection(lConfigurationProperties.get("docstore.url"),
			lConfigurationProperties.get("docstore.user"), lConfigurationProperties.get("docstore.password"));
	}

	/**
	 * @return the first column of the first row, or null
	 */
	public static String query(String sql, Object... values) throws SQLException {
		// Each call opens and closes its own connection.
		try (Connection lConnection = connect(); PreparedStatement lStatement = lConnection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				lStatement.setObject(i + 1, values[i]);
			ResultSet lResultSet = lStatement.executeQuery();
			// Only the first column of the first row is returned. INSERT ... RETURNING lets an
			// insert go through executeQuery.
			return lResultSet.next() ? lResultSet.getString(1) : null;
		}
	}

	/**
	 * @return the doc_id of a new gen_document row
	 */
	public static int genDocument(String name, String contentType) throws SQLException {
		// If no row comes back, parseInt fails on null.
		return Integer.parseInt(query("INSERT INTO gen_document (name, contenttype) VALUES (?, ?) RETURNING doc_id", name, contentType));
	}

	/**
	 * A document with a version for each gen_document doc_id, the last the newest.
	 *
	 * @return the guids of the document and of each version
	 */
	public static UUID[] document(String title, int... providerIds) throws SQLException {
		UUID[] lGuids = new UUID[providerIds.length + 1];
		lGuids[0] = UUID.randomUUID();
		// The new doc_id is the highest so far plus one: 1 on an empty table, 8 after 7.
		int lDocId = Integer.parseInt(query("INSERT INTO vp_document SELECT coalesce(max(doc_id), 0) + 1, ?, ? FROM vp_document RETURNING doc_id", lGuids[0], title));
		for (int i = 0; i < providerIds.length; i++) {
			lGuids[i + 1] = UUID.randomUUID();
			// Versions are numbered from 1 in the order given, so the last provider id is the
			// newest version.
			query("INSERT INTO vp_doc_version VALUES (?, ?, ?, ?) RETURNING doc_id", lDocId, lGuids[i + 1], i + 1, providerIds[i]);
		}
		return lGuids;
	}
}
