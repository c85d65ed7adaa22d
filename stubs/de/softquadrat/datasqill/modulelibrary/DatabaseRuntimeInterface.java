/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class DatabaseRuntimeInterface {

	/**
	 * Runs, on con, each statement of the event and database with its variables replaced, then
	 * commits.
	 */
	public static void runTrigger(DsProxyConnection con, String event, Long databaseId,
			List<TriggerStatement> statements, FmVariableManager variables, List<datasqillStatistic> statistics)
			throws SQLException {
		if (statements == null) {
			return;
		}
		for (TriggerStatement trigger : statements) {
			if (event.equals(trigger.getEvent()) && databaseId.equals(trigger.getDatabaseId())) {
				try (PreparedStatement statement = con.prepareStatement(
						variables.replaceVariables(trigger.getStatement()))) {
					statement.execute();
				}
			}
		}
		con.commit();
	}

	/**
	 * Deletes the table's rows (those matching where, when given) and gives how many.
	 */
	public static long dbDelete(DsProxyConnection con, String hint, String schema, String table, String where,
			List<TriggerStatement> statements, FmVariableManager variables, List<datasqillStatistic> statistics)
			throws SQLException {
		String sql = "DELETE FROM " + (schema == null ? "" : con.identifierToLower(schema) + ".")
				+ con.identifierToLower(table) + (where == null ? "" : " WHERE " + where);
		try (PreparedStatement statement = con.prepareStatement(sql)) {
			return statement.executeUpdate();
		}
	}

	public static void setCommonVariables(datasqillTransformationRequest request, FmVariableManager variables,
			Object context, DsProxyConnection con) {
		variables.addVariable(new Variable("request_id", "Long", request.getRequestId()));
	}

	/**
	 * Rights are the server's business: this stand-in changes nothing.
	 */
	public static void applyObjectRights(List<ObjectDs> objects, DsProxyConnection con, boolean isTarget) {
		// nothing to do
	}
}
