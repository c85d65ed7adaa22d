/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.exception.DatasqillException;

import java.util.List;

public interface datasqillProgram {

	datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws DatasqillException;

	/**
	 * The request's variables, for the module's FmVariableManager.
	 */
	default List<Variable> getVariableManager(datasqillTransformationRequest request) {
		return request.variables;
	}
}
