/*
 * Represents one parameter of a program in a workflow: a value tied to a Program and to a
 * ParameterDescription that is found again by ref_id on every query. The value is a data string,
 * an enum item, a link to a WorkflowInput, or a link to another program's output parameter. The
 * constructors fill it from XML or from the description's defaults, and toXML writes it back in
 * the same layout. Links between programs are kept on both sides: an input's prg_input and the
 * feeding output's outputs list change together through setPrgInput. Every change fires a
 * property-change event to registered listeners.
 */
package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.resource.IOType;
import eu.pelviria.praxis.core.resource.ParameterDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jdom.Element;

public class Parameter implements Cloneable, PropertyChangeListener, Serializable {
	private static final long serialVersionUID = -7236633502138745978L;
	public static final String INPUT_PROPERTY = "input";
	public static final String OUTPUT_PROPERTY = "outputs";
	public static final String PRG_INPUT_PROPERTY = "prgInput";
	protected static final String PARAM_ID="idref";
	public static final String INFO = "info";
	public static final String INFO_NAME = "name";
	public static final String INFO_VALUE = "value";
	/**
	 * Only the id is stored, so getDescription and the type checks built on it look the
	 * description up through program each time.
	 */
	protected String ref_id; //reference to associated ParameterDescription
	protected Program program;

	String data; // applies to boolean, string, text, int, float and input/output parameters
	ParameterDescription.Item item; // applies to enum
	WorkflowInput input; // applies to input parameters wired to a workflow input
	public boolean isInput() { return getDescription().getType().isInput(); }
	public boolean isOutput() { return getDescription().getType().isOutput(); }
	public List<IOType> types() {
		return getDescription().getTypes();
	}

	/**
	 * Set on input parameters only: the output parameter that feeds this input. That output lists
	 * this parameter in its outputs.
	 */
	protected Parameter prg_input;
	/**
	 * Input parameters fed by this output. The list changes only through addOutput_internal and
	 * removeOutput_internal, which setPrgInput calls.
	 */
	protected List<Parameter> outputs = new ArrayList<Parameter>();

	protected PropertyChangeSupport propChgSupport = new PropertyChangeSupport(this);


	/*
	 * Builds a parameter from its XML form. parent_prg must not be null.
	 */
	public Parameter(Element xml, Program parent_prg, Workflow.XMLWarnings warnings) throws InvalidXMLException {
		// Checked first because getDescription reaches the description through program.
		if (parent_prg == null) {
			throw new NullPointerException("Parameter parent_prg cannot be null");
		}
		// One exception is built up front and reused by every failure below, so each failure
		// carries the parameter's ref_id once it is known.
		InvalidXMLException xml_exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.PARAMETER);
		ref_id = xml.getAttributeValue(PARAM_ID);
		if(ref_id==null) {
			throw xml_exc;
		}
		xml_exc.setName(ref_id);
		// Must be assigned before the getDescription call below, which resolves through this
		// program.
		this.program = parent_prg;
		Element info = xml.getChild(INFO);
		// An unknown ref_id gives a non-fatal exception, plus a warning naming the info name and
		// value when an info element is present.
		if(getDescription()==null) {
			if(info!=null) {
				warnings.add("wf.xmlwarnings.prg_declares_invalid_param", new String[] { parent_prg.getDescription().fullName(),
				                        info.getAttributeValue(INFO_NAME), info.getAttributeValue(INFO_VALUE) });
			}
			throw xml_exc.setMsg("Unable to find a valid description for parameter").setIsFatal(false);
		}

		switch(getDescription().getType()) {

			case INPUT:
			case INPUT_DIRECTORY:
				// An input_id attribute links the input to a workflow input. Otherwise the data
				// text is the feeding output's id as toXML writes it, or empty.
				String input_id = xml.getChild("data").getAttributeValue("input_id");
				if(input_id!=null) {
					// setInput registers this parameter with the workflow input it is given; an
					// unknown id yields null, which the next check rejects.
					setInput(parent_prg.workflow.getInputWithId(input_id));
					if(input==null) {
						throw xml_exc.setMsg("Invalid input_id: "+input_id+": not registered within the workflow");
					}
				}
				else {
					data = xml.getChildText("data");
				}
			break;

			case OUTPUT:
			case OUTPUT_DIRECTORY:
				data = xml.getChildText("data");
				break;

			case ENUM:
				// The data text is the item id. An id the description does not know is non-fatal,
				// and the warning names the default item's description.
				item = getDescription().getItemWithID(xml.getChildText("data"));
				if(item==null) {
					if(info!=null) {
						warnings.add("wf.xmlwarnings.prg_param_has_invalid_value", new String[] { parent_prg.getDescription().getPrgName(),
						                        info.getAttributeValue(INFO_NAME), info.getAttributeValue(INFO_VALUE),
						                        getDescription().defaultItem().getDescription() });
					}
					throw xml_exc.setMsg("default selection not found in vlist").setIsFatal(false);
				}
			break;

			case BOOLEAN:
				data = xml.getChildText("data");
				// "true" and "false" are mapped to "1" and "0", so "true" is stored as "1". Any
				// other text, or a missing data element (null), fails the check below.
				if("true".equals(data)) {
					data = "1";
				} else if("false".equals(data)) {
					data = "0";
				}
				if(!("0".equals(data) || "1".equals(data))) {
					throw xml_exc.setMsg("Invalid value for boolean parameter: " + data);
				}
			break;


			case INT:
			case FLOAT:
			case STRING:
			case TEXT:
				// Kept as raw text; it is not checked against the type here.
				data = xml.getChildText("data");
			break;

		}
	}


	// Call for prog-params
	public Parameter(ParameterDescription description, Program parent_prg) {
		if (parent_prg == null) {
			throw new NullPointerException("Parameter parent_prg cannot be null");
		}
		this.program = parent_prg;
		init(description);
	}

	/**
	 * Sets ref_id and the starting value. COMMAND is rejected; IO and CODE types start with no
	 * value; ENUM takes the default item; scalar types take the description's vdef.
	 */
	protected void init(ParameterDescription description) {
		ref_id = description.getId();
		switch(description.getType()) {
			case COMMAND:
				throw new IllegalArgumentException("ParameterDescription cant be a COMMAND");

			case INPUT:
			case OUTPUT:
			case INPUT_DIRECTORY:
			case OUTPUT_DIRECTORY:
			break;

			case CODE:
			break;

			case ENUM:
				item = description.defaultItem();
			break;

			case INT:
			case FLOAT:
			case STRING:
			case TEXT:
			case BOOLEAN:
				data = description.getVdef();
			break;

			default:
				Utile.unimplemented();
			break;
		}
	}

	/**
	 * The branches are tried in order, so an input linked to a workflow input writes only the
	 * input_id attribute. An enum writes its item id, and other scalars write the raw data. Info
	 * is added only for activated parameters, before the data element.
	 */
	public Element toXML() {
		Element param_xml = new Element("parameter");
		param_xml.setAttribute(PARAM_ID, ref_id);
		Element data_xml = new Element("data");

		ParameterDescription param_desc = getDescription();
		String param_desc_displayName = param_desc.getDisplayName();
		if (param_desc_displayName == null) {
			param_desc_displayName = "";
		}

		if (isInput() && input!=null) { // input wired to a workflow input
			data_xml.setAttribute("input_id", program.workflow.getIdForInput(input)+"");
		}
		else if (isInput()) { // input wired to another program's output, or not wired at all
			// Writes the feeding output's id, such as "3.out", or an empty string when the input
			// is not linked.
			data_xml.setText(prg_input!=null ? prg_input.output_xml_id() : "");
		}
		else if (isOutput()) {
			data_xml.setText(output_xml_id());
		}
		else if (param_desc.getType().equals(ParameterDescription.ParameterType.ENUM)) {
			data_xml.setText(item.getId());
			if(isActivated()) {
				Element info_xml = new Element(INFO);
				info_xml.setAttribute(INFO_NAME, param_desc_displayName);
				info_xml.setAttribute(INFO_VALUE, item.getDescription()!=null ? item.getDescription() : "");
				param_xml.addContent(info_xml);
			}
		}
		else { //ANY OTHER PARAMETER TYPE
			data_xml.setText(data);
			if(isActivated()) {
				Element info_xml = new Element(INFO);
				info_xml.setAttribute(INFO_NAME, param_desc_displayName);
				info_xml.setAttribute(INFO_VALUE, data!=null ? data : "");
				param_xml.addContent(info_xml);
			}
		}
		param_xml.addContent(data_xml);
		return param_xml;
	}

	/**
	 * The id is the workflow's id for the program, then a dot, then ref_id: program id 3 and
	 * ref_id "out" give "3.out". Inputs store this text to point at their source.
	 */
	public String output_xml_id() {
		if(!isOutput()) {
			throw new IllegalStateException("receiver is not an output");
		}
		return program.workflow.getIdForProgram(program)+"."+ref_id;
	}

	/*
	 * Should be called only within a Workflow
	 */
	public ParameterDescription getDescription() {
		// Returns null when ref_id is not in the program's description; the XML constructor tests
		// for that case.
		return program.getDescription().getParameterWithId(ref_id);
	}

	public boolean isActivated() throws UnsupportedOperationException {
		try {
			// Any failure is logged with a "program:parameter" label and rethrown as
			// UnsupportedOperationException wrapping the cause.
			return getDescription().isActivated(this);
		}
		catch(Exception e) {
			String prg_param = getProgram().getDescription().id()+":"+getDescription().getId();
			Log.log.log(Level.SEVERE, "Serious: isActivated failed for prg:param "+prg_param, e);
			throw new UnsupportedOperationException("isActivated() raised on "+prg_param, e);
		}
	}
	public boolean hasaValidValue() {
		// Checks only the data string, not the enum item.
		return getDescription().isaValidValue(getData());
	}

	public String getData() {
		return data;
	}
	public void setData(String data) {
		String old_data = this.data;
		this.data = data;
		// No validation is done. PropertyChangeSupport fires no event when the old and new values
		// are equal and non-null.
		propChgSupport.firePropertyChange("data", old_data, data);
	}
	public ParameterDescription.Item getItem() {
		return item;
	}
	public void setItem(ParameterDescription.Item item) {
		// An item the description does not contain is rejected, with no event.
		if(getDescription().hasItem(item)) {
			ParameterDescription.Item old_item = this.item;
			this.item = item;
			propChgSupport.firePropertyChange("item", old_item, item);
		}
		else {
			throw new IllegalArgumentException("parameter item is not valid");
		}
	}
	public Program getProgram() {
		return program;
	}
	public boolean isCompatibleWith(Parameter parameter) {
		return getDescription().isCompatibleWith(parameter.getDescription());
	}
	public WorkflowInput getInput() {
		return input;
	}
	public void setInput(WorkflowInput input) {
		// Unregisters from the old workflow input before registering with the new one. Passing
		// null only detaches.
		if(this.input!=null) {
			this.input.removeOutput(this);
		}
		if(input!=null) {
			input.addOutput(this);
		}
		WorkflowInput old_input = this.input;
		this.input = input;
		propChgSupport.firePropertyChange(INPUT_PROPERTY, old_input, input);
	}

	public Parameter getPrgInput() {
		return prg_input;
	}

	public Parameter[] getOutputs() {
		// Returns a new array, so callers cannot change the list itself.
		return outputs.toArray(new Parameter[outputs.size()]);
	}

	/**
	 * The single place where an input-to-output link is made or cleared, and where both sides are
	 * kept in step. The old output drops this input, then the new output records it, then one
	 * event carries the old and new source.
	 */
	public void setPrgInput(Parameter output_parameter) {
		if(!isInput()) {
			throw new IllegalArgumentException("setPrgInput() only for input parameters");
		}
		if(!(output_parameter==null || output_parameter.isOutput())) {
			throw new IllegalArgumentException("setPrgInput() param must be an output parameter");
		}
		Parameter old_input = prg_input;
		if(this.prg_input!=null) {
			prg_input.removeOutput_internal(this);
		}
		this.prg_input = output_parameter;
		if(output_parameter!=null) {
			output_parameter.addOutput_internal(this);
		}
		propChgSupport.firePropertyChange(PRG_INPUT_PROPERTY, old_input, prg_input);
	}

	public void addOutput(Parameter input_parameter) {
		if(!isOutput()) {
			throw new IllegalArgumentException("addOutput() only for output parameters");
		}
		if(!input_parameter.isInput()) {
			throw new IllegalArgumentException("addOutput() param must be an input parameter");
		}
		// Delegates to the input side. An input that was fed by another output is detached from
		// that output first.
		input_parameter.setPrgInput(this);
	}

	protected void addOutput_internal(Parameter input_parameter) {
		// A duplicate is ignored. The event carries null as the old value and a fresh snapshot
		// array as the new value.
		if(!outputs.contains(input_parameter)) {
			this.outputs.add(input_parameter);
			propChgSupport.firePropertyChange(OUTPUT_PROPERTY, null, getOutputs());
		}
	}

	public void removeOutput(Parameter input_parameter) {
		if(!isOutput()) {
			throw new IllegalArgumentException("addOutput() only for output parameters");
		}
		if(!input_parameter.isInput()) {
			throw new IllegalArgumentException("removeOutput() param must be an input parameter");
		}
		// Clears the input's source through setPrgInput, which also removes it from this list.
		input_parameter.setPrgInput(null);
	}

	protected void removeOutput_internal(Parameter input_parameter) {
		// Fires only when the input was actually in the list.
		if(outputs.remove(input_parameter)) {
			propChgSupport.firePropertyChange(OUTPUT_PROPERTY, null, getOutputs());
		}
	}

	/*
	 * Invalidate this parameter. It is not valid anymore and should be removed. Deactivate associated parameters.
	 */
	public void invalidate() {
		// Detaches this parameter from its workflow input, from its feeding output, and from every
		// input it feeds.
		setInput(null);
		if(prg_input!=null) {
			prg_input.removeOutput(this);
		}
		// Iterates over a copy because each setPrgInput(null) removes p from outputs, which would
		// break iteration over the live list.
		List<Parameter> outputs_copy = new ArrayList<Parameter>(outputs);
		for(Parameter p : outputs_copy) {
			p.setPrgInput(null);
		}
	}

	/*
	 * Create a shallow copy of `this` using Java's Object.clone(), attached to prg. prg must not be null.
	 */
	public Parameter shallowCopyFor(Program prg) {
		if (prg == null) {
			throw new NullPointerException("parameter prg cannot be null");
		}
		Parameter p = null;
		try {
			// Object.clone copies fields by reference, so the copy shares the outputs list, the
			// listener support, the item and the input with the original. Only program is
			// replaced.
			p = (Parameter)clone();
		} catch(CloneNotSupportedException e) {
			// Based on implementation, never happens
		}
		p.program = prg;
		return p;
	}

	@Override
	public String toString() {
		return "[Parameter ref_id:"+ref_id+"]";
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propChgSupport.addPropertyChangeListener(listener);
	}
	public PropertyChangeSupport getListeners() {
		// Exposes the live support object, not a copy.
		return this.propChgSupport;
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.propChgSupport.removePropertyChangeListener(listener);
	}
	public void propertyChange(PropertyChangeEvent evt) {
		evt.getPropertyName();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// After default field restoration, the parameter registers itself again with its workflow
		// input.
		in.defaultReadObject();
		if(input!=null) {
			input.addOutput(this);
		}
	}
}
