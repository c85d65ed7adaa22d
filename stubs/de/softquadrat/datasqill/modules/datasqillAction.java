/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.util.List;
import java.util.Map;

/**
 * The action of a request: its text, attributes, sources and targets.
 */
public class datasqillAction {

	private String action;
	private long executingHostId;
	private Map<String, String> attributes;
	private List<ObjectDs> sources;
	private List<ObjectDs> targets;

	public String getAction() {
		return action;
	}

	public long getExecutingHostId() {
		return executingHostId;
	}

	public List<ObjectDs> getSources() {
		return sources;
	}

	public List<ObjectDs> getTargets() {
		return targets;
	}

	/**
	 * The one target of the given type, or null when there is none or more than one.
	 */
	public ObjectDs getSingleTargetObject(Long objectTypeId) {
		List<ObjectDs> found = targets == null ? List.of()
				: targets.stream().filter(t -> objectTypeId.equals(t.getSqtsObjectTypeId())).toList();
		return found.size() == 1 ? found.get(0) : null;
	}

	/**
	 * An attribute that is absent or empty gives the default.
	 */
	public String getAttributesString(String name, String defaultValue) {
		String value = attributes == null ? null : attributes.get(name);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	public char getAttributesChar(String name, char defaultValue) {
		String value = getAttributesString(name, null);
		return value == null ? defaultValue : value.charAt(0);
	}
}
