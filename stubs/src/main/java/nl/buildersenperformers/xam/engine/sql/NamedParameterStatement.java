/*
 * Stand-in for the named parameter statement of the application engine that the util part runs in,
 * which no registry serves. Each ":name" becomes a "?" of a PreparedStatement; a PostgreSQL cast
 * ("::uuid") and text in quotes are left alone.
 */
package nl.buildersenperformers.xam.engine.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NamedParameterStatement {
	private final Map<String, List<Integer>>
		iParameterMap = new LinkedHashMap<String, List<Integer>>();
	private final PreparedStatement
		iStatement;

	public NamedParameterStatement(Connection connection, String sql) throws SQLException {
		StringBuilder lSql = new StringBuilder();
		int lPosition = 0;
		for (int i = 0; i < sql.length(); i++) {
			char lChar = sql.charAt(i);
			if (lChar == '\'' || lChar == '"') {
				int lEnd = sql.indexOf(lChar, i + 1);
				lEnd = lEnd < 0 ? sql.length() - 1 : lEnd;
				lSql.append(sql, i, lEnd + 1);
				i = lEnd;
			}
			else if (lChar == ':' && i + 1 < sql.length() && sql.charAt(i + 1) == ':') {
				lSql.append("::");
				i++;
			}
			else if (lChar == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				int lEnd = i + 2;
				while (lEnd < sql.length() && Character.isJavaIdentifierPart(sql.charAt(lEnd)))
					lEnd++;
				String lName = sql.substring(i + 1, lEnd);
				if (!iParameterMap.containsKey(lName))
					iParameterMap.put(lName, new ArrayList<Integer>());
				iParameterMap.get(lName).add(++lPosition);
				lSql.append('?');
				i = lEnd - 1;
			}
			else
				lSql.append(lChar);
		}
		iStatement = connection.prepareStatement(lSql.toString());
	}

	/**
	 * @return each name to its positions
	 */
	public Map<String, List<Integer>> getParameterMap() {
		return iParameterMap;
	}

	/**
	 * Sets every position of the name.
	 *
	 * @exception IllegalArgumentException when the SQL does not hold the name
	 */
	public void setString(String name, String value) throws SQLException {
		List<Integer> lPositions = iParameterMap.get(name);
		if (lPositions == null)
			throw new IllegalArgumentException("Parameter not found: " + name);
		for (int lPosition : lPositions)
			iStatement.setString(lPosition, value);
	}

	public PreparedStatement getStatement() {
		return iStatement;
	}

	public ResultSet executeQuery() throws SQLException {
		return iStatement.executeQuery();
	}

	public void close() throws SQLException {
		iStatement.close();
	}
}
