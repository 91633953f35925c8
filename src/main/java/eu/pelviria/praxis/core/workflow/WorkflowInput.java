package eu.pelviria.praxis.core.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An input of a workflow: the files given to the program inputs wired to it.
 */
public class WorkflowInput implements Serializable {

	private static final long serialVersionUID = 1L;

	final List<String> files = new ArrayList<>();

	/** The parameters wired to this input; rebuilt by Parameter.readObject after deserialization */
	private transient List<Parameter> outputs;

	public void addOutput(Parameter parameter) {
		// Outputs is transient and starts null, so the list is made on first use.
		if (outputs == null) {
			outputs = new ArrayList<>();
		}
		// Each parameter is kept once, however often it is wired.
		if (!outputs.contains(parameter)) {
			outputs.add(parameter);
		}
	}

	public void removeOutput(Parameter parameter) {
		if (outputs != null) {
			outputs.remove(parameter);
		}
	}

	public String[] filepaths() {
		return files.toArray(new String[files.size()]);
	}
}
