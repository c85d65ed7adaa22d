/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class datasqillDBValidate {

	/**
	 * Prepares the statement and reads its metadata. An SQL error goes into the answer and gives false.
	 */
	public static boolean validateSQLStatement(DsProxyConnection con, datasqillTransformationAnswer answer,
			String sql) {
		try (PreparedStatement statement = con.prepareStatement(sql)) {
			statement.getMetaData();
			return true;
		} catch (SQLException e) {
			answer.setErrorCode(-1L);
			answer.setErrorMessage(e.getMessage());
			return false;
		}
	}

	/**
	 * Adds the tables that the statement reads to the answer's dependencies.
	 */
	public static void setStatementDependency(DsProxyConnection con, datasqillTransformationAnswer answer,
			String sql) throws SQLException {
		try (PreparedStatement statement = con.prepareStatement(sql)) {
			ResultSetMetaData metaData = statement.getMetaData();
			Set<String> tables = new LinkedHashSet<>();
			for (int colNo = 1; colNo <= metaData.getColumnCount(); colNo++) {
				String table = metaData.getTableName(colNo);
				if (!table.isEmpty()) {
					tables.add(table);
				}
			}
			answer.dependencies = new ArrayList<>(tables);
		}
	}
}
