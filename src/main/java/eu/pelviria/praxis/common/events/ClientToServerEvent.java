package eu.pelviria.praxis.common.events;

import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.Serializable;

/**
 * A request sent by a client to the execution server; it travels as {@link ServerToClientEvent}s
 * do, the file it conveys after it.
 */
public class ClientToServerEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		/** data: the RUNNING Result to execute; its zip follows the event */
		EXECUTE,
		/** data: an ArrayList of the ExecutionIDs of the closed results whose files are asked for */
		REQUEST_RESULTS,
		/** data: an ArrayList of the ExecutionIDs whose copies the server deletes */
		DELETE_RESULTS
	}

	public final Type type;
	/**
	 * What data holds depends on the type, as listed in Type.
	 */
	public final Serializable data;
	/**
	 * This is null for REQUEST_RESULTS as the client sends it.
	 */
	public final WorkflowID workflowID;

	public ClientToServerEvent(Type type, Serializable data, WorkflowID workflowID) {
		this.type = type;
		this.data = data;
		this.workflowID = workflowID;
	}
}
