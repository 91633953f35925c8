package eu.pelviria.praxis.core.resource;

import java.io.Serializable;

/**
 * A kind of file that a program reads or writes, named in the catalog.
 */
public class IOType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must not be null: equals and hashCode use it. Types with the same name are equal.
	 */
	private final String name;

	public IOType(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IOType && name.equals(((IOType) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
