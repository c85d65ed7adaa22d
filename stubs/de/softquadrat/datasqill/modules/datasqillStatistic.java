/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {

	private Long objectId;
	private String name;
	private Long value;

	public datasqillStatistic(Long objectId, String name, Long value) {
		this.objectId = objectId;
		this.name = name;
		this.value = value;
	}
}
