package eu.pelviria.praxis.core.workflow;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a workflow: a part made unique when the workflow is created, plus its name, which
 * renaming changes.
 */
public class WorkflowID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String unique;
	private String name;

	/** Rebuilds an ID from what {@link #dumpID()} wrote */
	public WorkflowID(String dump) {
		// Split at the first colon only: "u:a:b" gives unique part "u" and name "a:b".
		this(dump.split(":", 2));
	}

	private WorkflowID(String[] parts) {
		// A dump without a colon or with an empty unique part is rejected; an empty name is
		// allowed.
		if (parts.length != 2 || parts[0].isEmpty()) {
			throw new IllegalArgumentException("Invalid workflow ID: " + String.join(":", parts));
		}
		this.unique = parts[0];
		this.name = parts[1];
	}

	/** A new ID, unique for the given name */
	static WorkflowID create(String name) {
		return new WorkflowID(new String[] { UUID.randomUUID().toString(), name });
	}

	public String dumpID() {
		return unique + ":" + name;
	}

	public String name() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// Equality includes the name but the hash uses only the unique part, so a rename changes
		// equality and keeps the hash.
		return o instanceof WorkflowID && unique.equals(((WorkflowID) o).unique)
				&& Objects.equals(name, ((WorkflowID) o).name);
	}

	@Override
	public int hashCode() {
		return unique.hashCode();
	}

	@Override
	public String toString() {
		return dumpID();
	}
}
