/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.datasqill.connectioninfo;

import java.util.Map;
import java.util.Set;

/**
 * An entry of the keyfile: url, user, password, schema, params and the option lists.
 */
public class ConnectionInfo {

	private String url;
	private String user;
	private String password;
	private String schema;
	private Map<String, String> params = Map.of();
	private Map<String, Map<String, String>> options = Map.of();

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSchema() {
		return schema;
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public Set<String> getOptionKeys(String list) {
		return options.getOrDefault(list, Map.of()).keySet();
	}

	public String getOptionValue(String list, String key) {
		return options.get(list).get(key);
	}
}
