/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds variables by name and replaces ${name} by their values.
 */
public class FmVariableManager {

	private final Map<String, Object> values = new HashMap<>();

	public FmVariableManager(List<Variable> variables) {
		if (variables != null) {
			variables.forEach(this::addVariable);
		}
	}

	public void addVariable(Variable variable) {
		values.put(variable.getName(), variable.getValue());
	}

	public String replaceVariables(String text) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			text = text.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return text;
	}
}
