/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.entity.trigger;

/**
 * A statement that runs on database databaseId when event occurs.
 */
public class TriggerStatement {

	private String event;
	private Long databaseId;
	private String statement;

	public String getEvent() {
		return event;
	}

	public Long getDatabaseId() {
		return databaseId;
	}

	public String getStatement() {
		return statement;
	}
}
