package eu.pelviria.praxis.core.execution;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Identifies an execution; its dump is also the name of the execution's folder.
 */
public class ExecutionID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	/** A new unique ID: the creation time, then a random part */
	public ExecutionID() {
		// Local time to the millisecond at fixed width, then "_" and the first 8 characters of a
		// random UUID, so dumps sort in creation order to the millisecond.
		id = new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date()) + "_"
				+ UUID.randomUUID().toString().substring(0, 8);
	}

	/** Rebuilds an ID from what {@link #dumpID()} wrote */
	public ExecutionID(String dump) {
		// Any other non-empty string is taken as is.
		if (dump == null || dump.isEmpty()) {
			throw new IllegalArgumentException("Invalid execution ID: " + dump);
		}
		id = dump;
	}

	public String dumpID() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExecutionID && id.equals(((ExecutionID) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
