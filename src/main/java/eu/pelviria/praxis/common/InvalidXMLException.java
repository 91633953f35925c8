package eu.pelviria.praxis.common;

/**
 * Raised when an XML element cannot be read. It is fatal unless told otherwise: a non-fatal one
 * lets the reader go on with a default value.
 */
public class InvalidXMLException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The kind of element that could not be read */
	public enum ELEMENT_TYPE { WORKFLOW, PROGRAM, PARAMETER, RESULT }

	private final ELEMENT_TYPE type;
	private String name;
	private String msg;
	private boolean fatal = true;

	public InvalidXMLException(ELEMENT_TYPE type) {
		this.type = type;
	}

	public InvalidXMLException setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public InvalidXMLException setIsFatal(boolean fatal) {
		this.fatal = fatal;
		return this;
	}

	public InvalidXMLException setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isFatal() {
		return fatal;
	}

	@Override
	public String getMessage() {
		// The message is, for example, "PROGRAM p1: bad value". The type is always first; the name
		// and message appear only when they are set.
		return type + (name != null ? " " + name : "") + (msg != null ? ": " + msg : "");
	}
}
