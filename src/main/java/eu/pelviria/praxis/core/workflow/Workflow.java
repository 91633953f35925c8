package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.resource.ParameterDescription;
import eu.pelviria.praxis.core.resource.ProgramDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A workflow: its inputs, and its programs with the links between them. It is read from and
 * written to a workflow file.
 */
public class Workflow implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the workflow's name as well; getName and setName read and change it through this ID.
	 */
	private WorkflowID id;
	/** The inputs by their id, in the file's order */
	final Map<String, WorkflowInput> inputs = new LinkedHashMap<>();
	/**
	 * Kept in file order; outputWithXMLId searches this list, so linking can only run once every
	 * program has been read.
	 */
	final List<Program> programs = new ArrayList<>();
	/** For an executed workflow, the folder of its execution */
	public File currentDirectory;

	/**
	 * Warnings given while reading a workflow file: each is the sentence of a message key of
	 * messages.properties, with its arguments.
	 */
	public static class XMLWarnings {
		private final List<String> warnings = new ArrayList<>();

		public void add(String key, String[] args) {
			// The key is looked up in the messages bundle on each call; a key the bundle lacks
			// throws MissingResourceException.
			warnings.add(MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), (Object[]) args));
		}

		public boolean isEmpty() {
			return warnings.isEmpty();
		}

		@Override
		public String toString() {
			return String.join("\n", warnings);
		}
	}

	/** Reads a workflow file; an executed workflow's current directory is the file's folder */
	public Workflow(File file, XMLWarnings warnings, boolean executed) throws InvalidXMLException {
		this(Facade_xml.read(file).getRootElement(), warnings);
		if (executed) {
			currentDirectory = file.getParentFile();
		}
	}

	public Workflow(InputStream in, XMLWarnings warnings, boolean executed) throws InvalidXMLException {
		this(Facade_xml.read(in).getRootElement(), warnings);
	}

	private Workflow(Element xml, XMLWarnings warnings) throws InvalidXMLException {
		// A single exception serves both checks below, since setMsg returns it ready to throw.
		InvalidXMLException xml_exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW);
		String name = xml.getAttributeValue("name");
		if (!"workflow".equals(xml.getName()) || name == null) {
			throw xml_exc.setMsg("root element is not a named workflow");
		}
		try {
			String dump = xml.getAttributeValue("id");
			// A dump without a colon or with an empty unique part, such as "abc", makes the
			// WorkflowID constructor throw; a missing id attribute gets a new unique part instead.
			id = dump != null ? new WorkflowID(dump) : WorkflowID.create(name);
		} catch (IllegalArgumentException e) {
			throw xml_exc.setMsg("Invalid workflow id");
		}
		// The name attribute wins over the name in the dump: id "u1:old" with name "new" gives
		// "u1:new".
		id.setName(name);

		for (Object o : xml.getChildren("input")) {
			Element inputXML = (Element) o;
			WorkflowInput input = new WorkflowInput();
			for (Object file : inputXML.getChildren("file")) {
				input.files.add(((Element) file).getText());
			}
			// A repeated input id replaces the earlier files but keeps the earlier position in the
			// map's order.
			inputs.put(inputXML.getAttributeValue("id"), input);
		}

		for (Object o : xml.getChildren("program")) {
			programs.add(readProgram((Element) o, warnings));
		}

		// inputs wired to another program hold "<program id>.<parameter id>"; an unknown one leaves
		// the input disconnected
		for (Program prg : programs) {
			for (Parameter input : prg.getInputParameters()) {
				// Inputs wired to a workflow input, or with no data, are not program links.
				if (input.getInput() != null || input.getData() == null || input.getData().isEmpty()) {
					continue;
				}
				// A null result leaves the input disconnected, and
				// Program.getDisconnectedInputFiles then reports it.
				input.setPrgInput(outputWithXMLId(input.getData()));
			}
		}
	}

	private Program readProgram(Element xml, XMLWarnings warnings) throws InvalidXMLException {
		String prgID = xml.getAttributeValue("id");
		ProgramDescription description = ProgramDescription.get(xml.getAttributeValue("idref"));
		// An idref the catalog does not know is fatal.
		if (prgID == null || description == null) {
			throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.PROGRAM).setName(prgID)
					.setMsg("unknown program " + xml.getAttributeValue("idref"));
		}
		Program prg = new Program(this, prgID, description);
		prg.annotation = xml.getChildText("annotation");
		try {
			// A missing x or y reads as 0.
			prg.x = Integer.parseInt(xml.getAttributeValue("x", "0"));
			prg.y = Integer.parseInt(xml.getAttributeValue("y", "0"));
		} catch (NumberFormatException e) {
			throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.PROGRAM).setName(prgID).setMsg("invalid place");
		}

		Map<String, Parameter> read = new HashMap<>();
		for (Object o : xml.getChildren("parameter")) {
			try {
				Parameter p = new Parameter((Element) o, prg, warnings);
				// Keyed by ref_id, so a repeated parameter keeps the last one read. A non-fatal
				// error drops the parameter, and it is then rebuilt from its description's default
				// below.
				read.put(p.ref_id, p);
			} catch (InvalidXMLException e) {
				if (e.isFatal()) {
					throw e;
				}
			}
		}
		// a parameter missing from the file, or not read, takes its description's default
		for (ParameterDescription description_param : description.getParameters()) {
			Parameter p = read.get(description_param.getId());
			// The list follows the description's order, not the file's, and file parameters whose
			// id the description lacks are dropped.
			prg.parameters.add(p != null ? p : new Parameter(description_param, prg));
		}
		return prg;
	}

	private Parameter outputWithXMLId(String xmlId) {
		// The last dot splits the id, so program ids may contain dots: "a.b.out" means program
		// "a.b", parameter "out". dot > 0 rejects ids with no dot or a leading dot.
		int dot = xmlId.lastIndexOf('.');
		for (Program prg : programs) {
			if (dot > 0 && prg.programID.equals(xmlId.substring(0, dot))) {
				for (Parameter output : prg.getOutputParameters()) {
					if (output.ref_id.equals(xmlId.substring(dot + 1))) {
						return output;
					}
				}
			}
		}
		return null;
	}

	/** Reads a workflow file, discarding the warnings */
	public static Workflow readWorkflowFile(File file) throws InvalidXMLException {
		return new Workflow(file, new XMLWarnings(), false);
	}

	public Element toXML() {
		// The full dump is written so that reading the file back keeps the same unique part.
		Element xml = new Element("workflow").setAttribute("name", getName()).setAttribute("id", id.dumpID());
		for (Map.Entry<String, WorkflowInput> input : inputs.entrySet()) {
			Element inputXML = new Element("input").setAttribute("id", input.getKey());
			for (String file : input.getValue().files) {
				inputXML.addContent(new Element("file").setText(file));
			}
			xml.addContent(inputXML);
		}
		for (Program prg : programs) {
			Element prgXML = new Element("program").setAttribute("id", prg.programID)
					.setAttribute("idref", prg.description.id()).setAttribute("x", prg.x + "").setAttribute("y", prg.y + "");
			if (prg.annotation != null) {
				prgXML.addContent(new Element("annotation").setText(prg.annotation));
			}
			for (Parameter p : prg.parameters) {
				prgXML.addContent(p.toXML());
			}
			xml.addContent(prgXML);
		}
		return xml;
	}

	public void save(File file, boolean pretty) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			save(out, pretty);
		}
	}

	/** Writes the workflow file to the stream, which is left open */
	public void save(OutputStream out, boolean pretty) throws IOException {
		Facade_xml.write(new Document(toXML()), out, pretty);
	}

	/**
	 * Packs a copy of this workflow and its input files into the zip: each input file goes to
	 * inputs/&lt;input id&gt;/&lt;index&gt;/&lt;name&gt;, where the copy's inputs point. The copy's
	 * current directory is the execution folder. Returns the copy.
	 */
	public Workflow prepareWorkflowForExecution(File zip, File executionDir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Going through XML gives a copy that shares no programs, parameters or file lists with
		// this workflow, so the path rewriting below leaves this workflow untouched.
		save(bytes, false);
		Workflow copy;
		try {
			copy = new Workflow(new ByteArrayInputStream(bytes.toByteArray()), new XMLWarnings(), true);
		} catch (InvalidXMLException e) {
			throw new IOException(e);
		}
		copy.currentDirectory = executionDir;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map.Entry<String, WorkflowInput> input : copy.inputs.entrySet()) {
				List<String> files = input.getValue().files;
				for (int i = 0; i < files.size(); i++) {
					String path = "inputs/" + input.getKey() + "/" + i + "/" + new File(files.get(i)).getName();
					Utile.zip(out, new File(files.get(i)), path);
					// Rewritten before the copy is saved, so the workflow file in the zip points
					// at the zip entries.
					files.set(i, path);
				}
			}
			// WorkflowPlanner.plan expects exactly one file with this extension in the unpacked
			// folder.
			out.putNextEntry(new ZipEntry(getName() + Configuration.get("file_extension")));
			// save leaves the stream open, so the entry can then be closed and the zip finished.
			copy.save(out, true);
			out.closeEntry();
		}
		return copy;
	}

	public String getName() {
		return id.name();
	}

	public void setName(String name) {
		id.setName(name);
	}

	public WorkflowID id() {
		return id;
	}

	public List<Program> getPrograms() {
		return programs;
	}

	public WorkflowInput getInputWithId(String inputId) {
		return inputs.get(inputId);
	}

	public String getIdForInput(WorkflowInput input) {
		for (Map.Entry<String, WorkflowInput> entry : inputs.entrySet()) {
			// Matches by identity, not equals.
			if (entry.getValue() == input) {
				return entry.getKey();
			}
		}
		return null;
	}

	public String getIdForProgram(Program prg) {
		return prg.programID;
	}
}
