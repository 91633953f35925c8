package eu.pelviria.praxis.core.resource;

import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.common.InvalidXMLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * The description of a program, read once from the catalog programs.xml: its name, its provider,
 * its parameters and the command line that runs it.
 */
public class ProgramDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<String, ProgramDescription> catalog = new LinkedHashMap<>();

	static {
		try (InputStream in = ProgramDescription.class.getResourceAsStream("/programs.xml")) {
			for (Object o : Facade_xml.read(in).getRootElement().getChildren("program")) {
				ProgramDescription description = new ProgramDescription((Element) o);
				// The catalog keeps the file's order; a repeated id replaces the earlier
				// description but keeps its place.
				catalog.put(description.id, description);
			}
		} catch (IOException | InvalidXMLException e) {
			throw new UncheckedIOException(new IOException("Unable to read the program catalog", e));
		}
	}

	private final String id;
	private final String name;
	private final String provider;
	private String command;
	private final List<ParameterDescription> parameters = new ArrayList<>();

	private ProgramDescription(Element xml) {
		id = xml.getAttributeValue("id");
		name = xml.getAttributeValue("name");
		provider = xml.getAttributeValue("provider");
		for (Object o : xml.getChildren("parameter")) {
			ParameterDescription parameter = new ParameterDescription(this, (Element) o);
			if (parameter.getType() == ParameterDescription.ParameterType.COMMAND) {
				// A COMMAND parameter only supplies the command line and is not listed; with
				// several the last wins, with none the command is null.
				command = parameter.getVdef();
			} else {
				parameters.add(parameter);
			}
		}
	}

	/** The description of the given id in the catalog, or null */
	public static ProgramDescription get(String id) {
		return catalog.get(id);
	}

	public String id() {
		return id;
	}

	public String getPrgName() {
		return name;
	}

	public String getPrgProvider() {
		return provider;
	}

	public String fullName() {
		// Provider "P" and name "N" give "P N".
		return provider != null ? provider + " " + name : name;
	}

	/** The shell command line, with {parameter id} where a value goes */
	public String getCommand() {
		return command;
	}

	/** The parameters but the command, in the catalog's order */
	public List<ParameterDescription> getParameters() {
		// The list itself, not a copy.
		return parameters;
	}

	public ParameterDescription getParameterWithId(String parameterId) {
		for (ParameterDescription parameter : parameters) {
			if (parameter.getId().equals(parameterId)) {
				return parameter;
			}
		}
		return null;
	}
}
