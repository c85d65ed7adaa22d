/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.datasqill.dsproxy;

import de.datasqill.connectioninfo.ConnectionInfo;
import de.datasqill.connectioninfo.ConnectionReader;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A JDBC connection, auto-commit off, to the keyfile entry "SQTS_DB_" + databaseID.
 */
public class DsProxyConnection implements AutoCloseable {

	private final Long databaseID;
	private final Connection connection;

	private DsProxyConnection(Long databaseID, Connection connection) {
		this.databaseID = databaseID;
		this.connection = connection;
	}

	public static DsProxyConnection createConnection(Long databaseID) throws SQLException {
		ConnectionInfo ci = ConnectionReader.getInstance().readConnectionInfo("SQTS_DB_" + databaseID);
		Connection connection = DriverManager.getConnection(ci.getUrl(), ci.getUser(), ci.getPassword());
		connection.setAutoCommit(false);
		return new DsProxyConnection(databaseID, connection);
	}

	public Long getDatabaseID() {
		return databaseID;
	}

	/**
	 * MariaDB needs no FROM clause for a SELECT of values.
	 */
	public String getDummyFromClause() {
		return "";
	}

	public String identifierToLower(String identifier) {
		return identifier.toLowerCase(Locale.ROOT);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public void close() throws SQLException {
		connection.close();
	}
}
