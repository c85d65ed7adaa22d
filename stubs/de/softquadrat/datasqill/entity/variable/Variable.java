/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.entity.variable;

public class Variable {

	private String name;
	private String type;
	private Object value;

	private Variable() {
		// read from the request file
	}

	public Variable(String name, String type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
