/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

import java.util.List;

/**
 * The answer that the module gives back; printed as JSON.
 */
public class datasqillTransformationAnswer {

	private Long requestId;
	private Long errorCode;
	private String module;
	private String errorMessage;
	private Long rowsProcessed;
	private List<datasqillStatistic> statistics;
	private Long returnCode;
	private String returnText;
	List<String> dependencies;

	public datasqillTransformationAnswer(Long requestId, Long errorCode, String module, String errorMessage,
			Long rowsProcessed, List<datasqillStatistic> statistics, Long returnCode, String returnText,
			List<String> dependencies) {
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.module = module;
		this.errorMessage = errorMessage;
		this.rowsProcessed = rowsProcessed;
		this.statistics = statistics;
		this.returnCode = returnCode;
		this.returnText = returnText;
		this.dependencies = dependencies;
	}

	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setRowsProcessed(Long rowsProcessed) {
		this.rowsProcessed = rowsProcessed;
	}

	public void setStatistics(List<datasqillStatistic> statistics) {
		this.statistics = statistics;
	}
}
