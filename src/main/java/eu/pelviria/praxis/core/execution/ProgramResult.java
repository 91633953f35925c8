package eu.pelviria.praxis.core.execution;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of one program of an execution: its status, its start and end, the key/value pairs
 * of its trace and the path components of its output files.
 */
public class ProgramResult {

	public enum ProgramStatus { UNSET, RUNNING, OK, ERROR, NOT_EXECUTED, UNKNOWN }

	final String id;
	ProgramStatus status = ProgramStatus.UNSET;
	public Date start;
	public Date end;
	/**
	 * Keeps the trace keys in insertion order.
	 */
	final Map<String, String> additional_info = new LinkedHashMap<>();
	/** The path components of each output file, by parameter id */
	final Map<String, String[]> outputs = new HashMap<>();

	ProgramResult(String prgID) {
		this.id = prgID;
	}

	/**
	 * The copy shares the String arrays of the other's outputs.
	 */
	ProgramResult(ProgramResult other) {
		this(other.id);
		updateWith(other);
	}

	/** Takes the other's status, its dates when set, its trace and its outputs */
	void updateWith(ProgramResult other) {
		// The status is always taken, even UNSET; null dates do not erase set ones; keys present
		// in both are overwritten, the others kept.
		status = other.status;
		if (other.start != null) {
			start = other.start;
		}
		if (other.end != null) {
			end = other.end;
		}
		additional_info.putAll(other.additional_info);
		outputs.putAll(other.outputs);
	}

	void put(String key, String value) {
		additional_info.put(key, value);
	}

	/** Appends the value, on a new line, to the one the key already holds */
	void add(String key, String value) {
		// A first value is stored as is; "a" then "b" gives "a\nb".
		additional_info.merge(key, value, (old, added) -> old + "\n" + added);
	}

	Iterable<String> keys() {
		return additional_info.keySet();
	}

	String get(String key) {
		return additional_info.get(key);
	}

	/** The path components of the parameter's output file, or null */
	public String[] getOutputFileComponents(String paramID) {
		// Returns the stored array itself.
		return outputs.get(paramID);
	}

	public void setOutputComponents(String paramID, String[] components) {
		outputs.put(paramID, components);
	}
}
