/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.exception;

public class DatasqillException extends Exception {

	public DatasqillException(String message) {
		super(message);
	}

	public DatasqillException(Throwable cause) {
		super(cause);
	}
}
