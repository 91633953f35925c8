package eu.pelviria.praxis.core.execution;

import java.io.Serializable;
import java.util.Date;

/**
 * An event of an execution object, recorded by it and handed to its process's requester.
 */
public class EventAudit implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum EventType { StateChanged, ContextChanged }

	public final EventType type;
	public final ExecutionObject source;
	/**
	 * Set when the audit is made, so it is the time of the change, not of any later handling.
	 */
	public final Date date = new Date();

	/**
	 * Package-private: only classes of this package record audits.
	 */
	EventAudit(EventType type, ExecutionObject source) {
		this.type = type;
		this.source = source;
	}

	/** The source's state became the given status */
	public static class StateEventAudit extends EventAudit {
		private static final long serialVersionUID = 1L;

		public final Result.Status status;

		StateEventAudit(ExecutionObject source, Result.Status status) {
			super(EventType.StateChanged, source);
			this.status = status;
		}
	}

	/** The source's data, such as its context, changed */
	public static class DataEventAudit extends EventAudit {
		private static final long serialVersionUID = 1L;

		DataEventAudit(EventType type, ExecutionObject source) {
			super(type, source);
		}
	}
}
