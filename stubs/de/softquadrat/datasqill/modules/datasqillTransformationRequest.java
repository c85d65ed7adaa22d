/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

/**
 * A request as read from the request file.
 */
public class datasqillTransformationRequest {

	private Long requestId;
	private String command;
	List<Variable> variables;
	private List<TriggerStatement> triggerStatementList;
	private datasqillAction action;

	public Long getRequestId() {
		return requestId;
	}

	public String getCommand() {
		return command;
	}

	public List<TriggerStatement> getTriggerStatementList() {
		return triggerStatementList;
	}

	public datasqillAction getAction() {
		return action;
	}
}
