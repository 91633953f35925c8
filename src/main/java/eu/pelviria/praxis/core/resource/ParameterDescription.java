package eu.pelviria.praxis.core.resource;

import eu.pelviria.praxis.core.workflow.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * The description of a program's parameter, read from the catalog.
 */
public class ParameterDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ParameterType {
		COMMAND, INPUT, INPUT_DIRECTORY, OUTPUT, OUTPUT_DIRECTORY, ENUM, BOOLEAN, INT, FLOAT, STRING, TEXT, CODE;

		public boolean isInput() {
			return this == INPUT || this == INPUT_DIRECTORY;
		}

		public boolean isOutput() {
			return this == OUTPUT || this == OUTPUT_DIRECTORY;
		}
	}

	/** A value of an ENUM parameter */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String id;
		private final String description;

		Item(String id, String description) {
			this.id = id;
			this.description = description;
		}

		public String getId() {
			return id;
		}

		public String getDescription() {
			return description;
		}
	}

	private final ProgramDescription program;
	private final String id;
	private final ParameterType type;
	private final String displayName;
	private final String vdef;
	private final List<Item> items = new ArrayList<>();
	private Item defaultItem;
	private final List<IOType> types = new ArrayList<>();
	/** The parameter of the same program on which this one depends, and the value it must hold */
	private final String activatedBy;
	private final String activatingValue;

	ParameterDescription(ProgramDescription program, Element xml) {
		this.program = program;
		id = xml.getAttributeValue("id");
		// An unknown or missing type attribute throws here.
		type = ParameterType.valueOf(xml.getAttributeValue("type"));
		displayName = xml.getAttributeValue("name");
		vdef = xml.getAttributeValue("vdef");
		activatedBy = xml.getAttributeValue("active_if");
		activatingValue = xml.getAttributeValue("active_value");
		for (Object o : xml.getChildren("item")) {
			Element itemXML = (Element) o;
			Item item = new Item(itemXML.getAttributeValue("id"), itemXML.getText());
			items.add(item);
			// The first item is the default unless one is marked default="true", and the last
			// marked one wins: items a, b (default) and c (default) give c; no items give null.
			if (defaultItem == null || "true".equals(itemXML.getAttributeValue("default"))) {
				defaultItem = item;
			}
		}
		for (Object o : xml.getChildren("io")) {
			types.add(new IOType(((Element) o).getAttributeValue("type")));
		}
	}

	public ParameterType getType() {
		return type;
	}

	public List<IOType> getTypes() {
		return Collections.unmodifiableList(types);
	}

	public Item getItemWithID(String itemId) {
		for (Item item : items) {
			if (item.id.equals(itemId)) {
				return item;
			}
		}
		return null;
	}

	public Item defaultItem() {
		return defaultItem;
	}

	public boolean hasItem(Item item) {
		// Item does not override equals, so only this description's own Item objects match.
		return items.contains(item);
	}

	public String getVdef() {
		return vdef;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Activated unless this description names another parameter of the same program and the value
	 * that parameter must hold: its data, or its item id for an ENUM.
	 */
	public boolean isActivated(Parameter parameter) {
		if (activatedBy == null) {
			return true;
		}
		// The first parameter with that id decides; its item id is compared when it has an item,
		// else its data.
		for (Parameter other : parameter.getProgram().getParameters()) {
			if (other.getDescription().getId().equals(activatedBy)) {
				String value = other.getItem() != null ? other.getItem().getId() : other.getData();
				return activatingValue.equals(value);
			}
		}
		throw new IllegalStateException("no parameter " + activatedBy + " in " + program.id());
	}

	/** INT parses as an integer, FLOAT as a number, BOOLEAN is "0" or "1", STRING and TEXT are set */
	public boolean isaValidValue(String value) {
		try {
			switch (type) {
			case INT:
				// "12" is valid, "1.5" is not.
				Integer.parseInt(value);
				return true;
			case FLOAT:
				// Also accepts forms such as "1e3", "NaN" and "Infinity".
				Double.parseDouble(value);
				return true;
			case BOOLEAN:
				// "true" and "false" are rejected.
				return "0".equals(value) || "1".equals(value);
			case STRING:
			case TEXT:
				return value != null;
			// Other types accept any value, null included.
			default:
				return true;
			}
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	/** An output and an input that share an IOType */
	public boolean isCompatibleWith(ParameterDescription other) {
		// Symmetric: OUTPUT with INPUT_DIRECTORY counts, two inputs never do, and a description
		// with no IOType is compatible with none.
		return (type.isOutput() && other.type.isInput() || type.isInput() && other.type.isOutput())
				&& !Collections.disjoint(types, other.types);
	}
}
