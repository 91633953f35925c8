package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.core.execution.ExecutionSet;
import eu.pelviria.praxis.core.resource.ProgramDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A program of a workflow: an instance of a program description, with a value for each of its
 * parameters and a place on the canvas.
 */
public class Program implements Serializable {

	private static final long serialVersionUID = 1L;

	Workflow workflow;
	final String programID;
	final ProgramDescription description;
	String annotation;
	/**
	 * Canvas coordinates; 0 when the file gives none.
	 */
	int x, y;
	/** One parameter for each parameter of the description, in its order */
	final List<Parameter> parameters = new ArrayList<>();
	private ExecutionSet executionSet;

	Program(Workflow workflow, String programID, ProgramDescription description) {
		this.workflow = workflow;
		this.programID = programID;
		this.description = description;
	}

	public ExecutionSet getExecutionSet() {
		return executionSet;
	}

	public void setExecutionSet(ExecutionSet executionSet) {
		this.executionSet = executionSet;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public List<Parameter> getInputParameters() {
		return parameters(true);
	}

	public List<Parameter> getOutputParameters() {
		return parameters(false);
	}

	/**
	 * A new list on each call, in the parameters' order.
	 */
	private List<Parameter> parameters(boolean inputs) {
		List<Parameter> found = new ArrayList<>();
		for (Parameter p : parameters) {
			if (inputs ? p.isInput() : p.isOutput()) {
				found.add(p);
			}
		}
		return found;
	}

	/** The activated inputs wired neither to a workflow input nor to another program */
	public List<Parameter> getDisconnectedInputFiles() {
		List<Parameter> disconnected = new ArrayList<>();
		for (Parameter p : getInputParameters()) {
			// A deactivated input never counts as disconnected.
			if (p.isActivated() && p.getInput() == null && p.getPrgInput() == null) {
				disconnected.add(p);
			}
		}
		return disconnected;
	}

	/** No input is disconnected, and every activated parameter holds a valid value */
	public boolean isReadyForExecution() {
		// Checked first; then every activated parameter, input or not, must hold a valid value.
		if (!getDisconnectedInputFiles().isEmpty()) {
			return false;
		}
		for (Parameter p : parameters) {
			if (p.isActivated() && !p.hasaValidValue()) {
				return false;
			}
		}
		return true;
	}

	public String getProgramID() {
		return programID;
	}

	public ProgramDescription getDescription() {
		return description;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public String getAnnotation() {
		return annotation;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** Sets the place of the program's box on the canvas */
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		// The description id is the catalog id; programID is the id within the workflow.
		return "[Program " + programID + " " + description.id() + "]";
	}
}
