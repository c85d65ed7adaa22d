/* Stand-in for the datasqill server's library: only the members that DsModWebServiceClient calls. */
package de.softquadrat.datasqill.modules;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.datasqill.connectioninfo.ConnectionReader;
import de.softquadrat.datasqill.exception.DatasqillException;

import java.io.File;
import java.io.IOException;

public class datasqillProgramStart {

	/**
	 * Runs the request of file args[0] with the connections of keyfile args[1] and prints the answer
	 * as JSON. A failure ends the program with its message on stderr and a non-zero exit code.
	 */
	public static void init(String[] args, datasqillProgram program) {
		ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		try {
			ConnectionReader.getInstance().readKeyfile(new File(args[1]));
			datasqillTransformationRequest request = mapper.readValue(new File(args[0]),
					datasqillTransformationRequest.class);
			datasqillTransformationAnswer answer = program.execute(request);
			System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(answer));
		} catch (DatasqillException | IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
