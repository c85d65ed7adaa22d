/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.entity.validate;

/**
 * An object of a request: sqtsObjectTypeId 8 is a web service object, 1 a table.
 */
public class ObjectDs {

	private Long serverId;
	private String objectOwner;
	private String objectName;
	private String objectPartition;
	private Long sqtsObjectTypeId;

	public Long getServerId() {
		return serverId;
	}

	public String getObjectOwner() {
		return objectOwner;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectPartition() {
		return objectPartition;
	}

	public Long getSqtsObjectTypeId() {
		return sqtsObjectTypeId;
	}
}
