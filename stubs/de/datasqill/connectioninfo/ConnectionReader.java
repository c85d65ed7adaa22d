/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.datasqill.connectioninfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

/**
 * Reads the connections of the keyfile, one entry per name ("SQTS_DB_" + server id).
 */
public class ConnectionReader {

	private static final ConnectionReader INSTANCE = new ConnectionReader();

	private Map<String, ConnectionInfo> connections = Map.of();

	public static ConnectionReader getInstance() {
		return INSTANCE;
	}

	public void readKeyfile(File keyfile) throws IOException {
		connections = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY).readValue(keyfile,
				new TypeReference<Map<String, ConnectionInfo>>() {
				});
	}

	public ConnectionInfo readConnectionInfo(String name) throws SQLException {
		ConnectionInfo connectionInfo = connections.get(name);
		if (connectionInfo == null) {
			throw new SQLException("No connection " + name + " in the keyfile");
		}
		return connectionInfo;
	}
}
