package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.common.Base64Coder;
import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Verifier;

/**
 * Represents the result of a workflow execution and its status<br />
 * This class is serializable (with writeObject/readObject methods, the
 * content being serialized as XML)<br />
 *
 */
public class Result implements Serializable {
	// The serial version UID is frozen
	private static final long serialVersionUID = -4330880835412944366L;

	/**
	 * Status is a set of values for a Result object, classically in this
	 * order<br />
	 * <ul>
	 * <li>result not yet available<br />
	 * {@code NOT_STARTED}</li>
	 * <li>result not yet available and running<br />
	 * {@code RUNNING}</li>
	 * <li>result not yet available and the execution is suspended<br />
	 * {@code SUSPENDED}</li>
	 * <li>result, maybe partial, but with success<br />
	 * {@code OK}</li>
	 * <li>result available with warnings.<br />
	 * {@code WARNING}</li>
	 * <li>result not available because of an error<br />
	 * {@code ERROR}</li>
	 * <li>result not available because the execution was cancelled<br />
	 * {@code CANCELLED}</li>
	 * </ul>
	 * Statuses are stored to be translated in any other language
	 *
	 */
	public enum Status {
		/** The full result is not yet available. */
		NOT_STARTED("eu.pelviria.praxis.core.execution.Result.Status.NOT_STARTED"),
		/** The result is not yet available, the execution is running. */
		RUNNING("eu.pelviria.praxis.core.execution.Result.Status.RUNNING"),
		/** The result is not yet available, the execution is suspended. */
		SUSPENDED("eu.pelviria.praxis.core.execution.Result.Status.SUSPENDED"),
		/** The result is available. */
		OK("eu.pelviria.praxis.core.execution.Result.Status.OK"),
		/**
		 * The result is available but with warnings.
		 */
		WARNING("eu.pelviria.praxis.core.execution.Result.Status.WARNING"),
		/** The result is not available because of an error. */
		ERROR("eu.pelviria.praxis.core.execution.Result.Status.ERROR"),
		/** The result is not available because it was cancelled. */
		CANCELLED("eu.pelviria.praxis.core.execution.Result.Status.CANCELLED");

		/** The key for getting localized status */
		private String I18N_msg;

		/**
		 * Creates an instance of status
		 * 
		 * @param i18n
		 *            The key to return when calling {@link #getI18N()} method
		 */
		Status(String i18n) {
			this.I18N_msg = i18n;
		}

		/**
		 * Get the internationalized key value to be used
		 * 
		 * @return The key value
		 */
		public String getI18N() {
			return I18N_msg;
		}

		/**
		 * Tells if the status is an active one, i.e. {@code NOT_STARTED},
		 * {@code SUSPENDED} or {@code RUNNING}.
		 * 
		 * @return {@code true} if current is active, and {@code false}
		 *         otherwise.
		 */
		public boolean isActive() {
			if (this.equals(NOT_STARTED) || this.equals(SUSPENDED)
					|| this.equals(RUNNING)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Tells if the status is a final or closing one, i.e. not an active
		 * one.
		 * 
		 * @return {@code true} if current is closed, and {@code false}
		 *         otherwise.
		 */
		public boolean isClosed() {
			return !isActive();
		}

		/**
		 * Returns the program result status corresponding to this active status
		 * 
		 * @return The adapted program result status
		 * @throws IllegalArgumentException
		 *             If the current call is not an active status
		 */
		public ProgramStatus programStatusForActiveStatus() {
			if (!isActive())
				throw new IllegalArgumentException(
						"Illegal status, only active status are allowed ("
								+ this + ")");
			ProgramStatus prgStatus = ProgramStatus.UNKNOWN;
			// NOT_STARTED and SUSPENDED map to UNSET, and RUNNING maps to RUNNING. UNKNOWN is
			// never returned, because closed statuses are rejected above.
			switch (this) {
			case NOT_STARTED:
			case SUSPENDED:
				prgStatus = ProgramStatus.UNSET;
				break;
			default:
				prgStatus = ProgramStatus.RUNNING;
				break;
			}
			return prgStatus;
		}
	}

	/**
	 * Comparator of results based on their creation date
	 */
	public static Comparator<Result> DateComparator = new Comparator<Result>() {
		@Override
		public int compare(Result r1, Result r2) {
			// Orders results oldest first by creation date.
			return r1.creationDate.compareTo(r2.creationDate);
		}
	};

	/** The ID of the workflow corresponding to this result */
	protected WorkflowID workflowID;
	/**
	 * The id of the execution giving this result.<br />
	 */
	protected ExecutionID executionID;
	/** The executed workflow corresponding to this result. {@code null} if none. */
	protected byte[] workflowXML = null;

	/**
	 * A key for internal use in Praxis.
	 */
	public String key;
	/**
	 * Result data, to use as wanted.
	 * It is serialized along with the result
	 */
	public Serializable data;
	/**
	 * Additional name, like for a human readable result
	 */
	protected String name;
	/**
	 * A file holding the result, like a zip or tar
	 * archive
	 */
	protected File zipFile;

	/** The global status of the result */
	protected Status status = Status.NOT_STARTED;
	/**
	 * The initialization date of this result.
	 */
	protected Date creationDate = new Date();
	/**
	 * The last change date of this result.
	 */
	protected Date date = creationDate;
	/**
	 * The detailed status, by program.<br/>
	 * Can be empty
	 */
	protected Map<String, ProgramResult> programs = new HashMap<>();

	/** {@code true} if the result may be serialized while it has a zip file;
	 * reset after each call of {@link #writeObject(ObjectOutputStream)}. */
	private boolean readyToSerialize = false;

	/** The version of the XML serialization scheme */
	private int version = 1;

	/**
	 * Creates a new result with {@code NOT_STARTED} status and no program info.
	 * 
	 * @param workflowID
	 *            The ID corresponding to this result
	 * @param execID
	 *            The execution id corresponding to the result
	 */
	public Result(WorkflowID workflowID, ExecutionID execID) {
		this.workflowID = workflowID;
		this.executionID = execID;
	}

	/** Creates a new result deserialized from the given XML file */
	public Result(File xmlFile) throws InvalidXMLException {
		fromXML(Facade_xml.read(xmlFile).detachRootElement());
	}

	/**
	 * Creates a result which is a copy of this parameter.
	 * <ul>
	 * <li>the workflow, execution id, etc. are kept from this result</li>
	 * <li>the program results are deep copied</li>
	 * <li>the data container, its key, and the zip file are only shallow-copied
	 * (i.e. are not re-instantiated)</li>
	 * <li>the last status and the dates are kept</li>
	 * </ul>
	 */
	public Result(Result result) {
		this(result.workflowID, result.executionID);
		this.name = result.name;
		this.data = result.data;
		this.key = result.key;
		// Dates are cloned and program results are copied one by one. The workflow XML array, the
		// data object and the zip file are shared with the source, and the serialization flag is
		// not copied, so it stays false.
		this.creationDate = (Date) result.creationDate.clone();
		this.date = (Date) result.date.clone();
		this.programs = new HashMap<String, ProgramResult>();
		this.status = result.status;
		this.workflowXML = result.workflowXML;
		this.zipFile = result.zipFile;

		for (String prgID : result.programs.keySet())
			this.programs.put(prgID,
					new ProgramResult(result.programs.get(prgID)));
	}

	/**
	 * Merges the given result into this one.<br/>
	 * The input result is only used in read only.<br/>
	 * <ul>
	 * <li>each program result on the given parameter is merged into the current
	 * Result</li>
	 * <li>the date is updated</li>
	 * <li>the global status is updated</li>
	 * </ul>
	 *
	 * @param otherResult
	 *            The result to insert with this one.
	 * 
	 * @see ProgramResult#updateWith(ProgramResult)
	 */
	public synchronized void mergeWith(Result otherResult) {
		this.mergeWith(otherResult, true);
	}

	/**
	 * Merges an external result information. The <b>execution id</b> and the
	 * <b>workflow id</b> are untouched.<br/>
	 * See {@link #mergeWith(Result)} for additional information.
	 * 
	 * @param otherResult
	 *            A more recent information to be merged with the current (older
	 *            one)
	 * @param updateGlobalStatus
	 *            When {@code true} the given result may not be
	 *            {@code NOT_STARTED} and the global status is updated. When
	 *            {@code false}, the global status is left untouched. See
	 *            {@link #setStatus(Status)} and
	 *            {@link #setExecStatus(String, ProgramStatus)}
	 * 
	 * @see #mergeWith(Result)
	 */
	public synchronized void mergeWith(Result otherResult, boolean updateGlobalStatus) {
		// Only the workflow ID is checked. The execution ID of the other result is neither
		// compared nor copied.
		if (!otherResult.workflowID.equals(this.workflowID))
			throw new IllegalArgumentException(
					"Cannot merge two results with a different workflowID");
		else if (updateGlobalStatus
				&& otherResult.status == Status.NOT_STARTED)
			throw new IllegalArgumentException(
					"Cannot merge a result with an NOT_STARTED status");

		// Programs missing here are created first, so every program of the other result ends up in
		// this one.
		for (ProgramResult prgInfo : otherResult.programs.values()) {
			getProgramInfo(prgInfo.id, true).updateWith(prgInfo);
		}

		this.date = new Date();

		// The program results and the last change date are updated even when the global status is
		// left alone.
		if (!updateGlobalStatus) return;

		// While this result is still active, the other status simply replaces it. Once it is
		// closed, an OK from the other result never changes it, and a CANCELLED result keeps its
		// status. Otherwise an OK result takes the other status, a CANCELLED other status wins,
		// and any other mix ends in ERROR. For example, WARNING merged with ERROR and ERROR merged
		// with WARNING both give ERROR.
		if (this.status.isActive()) {
			// not finished yet: take the other status
			this.status = otherResult.status;
		} else if (otherResult.status != Status.OK
				&& this.status != otherResult.status
				&& this.status != Status.CANCELLED) {
			if (this.status == Status.OK)
				this.status = otherResult.status;
			else if (otherResult.status == Status.CANCELLED)
				this.status = Status.CANCELLED;
			else
				this.status = Status.ERROR;
		}
	}

	/**
	 * Returns the id of the execution that generated this result.
	 * 
	 * @return The id of the execution giving this result
	 */
	public ExecutionID executionID() {
		return this.executionID;
	}

	/**
	 * Returns the workflow ID corresponding to this result
	 * 
	 * @return The ID corresponding to this workflow result
	 */
	public WorkflowID workflowID() {
		return this.workflowID;
	}

	/**
	 * Returns the XML representation of the executed workflow.<br/>
	 * If the workflow has not been set, this method returns
	 * {@code null}.<br/>
	 * 
	 * @return The XML content of the executed workflow or {@code null}
	 * @see #setWorkflowXML(byte[])
	 * @see #setWorkflowXML(WorkflowID,byte[])
	 * @see #workflowID
	 */
	public byte[] getWorkflowXML() {
		return this.workflowXML;
	}

	/**
	 * Sets the executed workflow in the result for an access later. The
	 * workflowID is not modified with this method.
	 * 
	 * @param xml
	 *            The xml representation of the executed workflow, {@code null}
	 *            is accepted.
	 * @see #setWorkflowXML(WorkflowID,byte[])
	 * @see #getWorkflowXML()
	 * @see #workflowID
	 */
	public void setWorkflowXML(byte[] xml) {
		this.workflowXML = xml;
	}

	/**
	 * Same as {@link #setWorkflowXML(byte[])} but modifying the workflowID in
	 * the same time.
	 * 
	 * @param workflowID
	 *            The new workflowID
	 * @param xml
	 *            Same as {@link #setWorkflowXML(byte[])} parameter
	 */
	public void setWorkflowXML(WorkflowID workflowID, byte[] xml) {
		this.workflowID = workflowID;
		this.workflowXML = xml;
	}

	/**
	 * Returns the global status of the result.
	 * @return The current global status
	 * @see #setStatus(Status)
	 */
	public Status getStatus() {
		return this.status;
	}

	/**
	 * Sets the global status of the result and updates its last change date.
	 * 
	 * @param status
	 *            The new wished status
	 */
	public void setStatus(Status status) {
		this.status = status;
		this.date = new Date();
	}

	/**
	 * Returns the result creation date.
	 * @return The creation date of this result
	 * @see #getDate()
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Returns the last modification date of this result.
	 * @return The last modification date of this result
	 * @see #getCreationDate()
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return The additional name or label of this result, possibly
	 *         {@code null} if no name given.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets an additional name or label of this result
	 * @param name
	 *            The name to set, can either be a value or {@code null}
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns information about a program result.<br />
	 * The global result status is not checked.<br />
	 * 
	 * @param prgID
	 *            The program to which the execution is related to
	 * @return The program result or {@code null} if there
	 *         is currently no information with this key
	 */
	public ProgramResult getProgramInfo(String prgID) {
		return programs.get(prgID);
	}
	
	/**
	 * A method with a {@code create} parameter, to get and create a program
	 * result if it does not exist
	 * @see #getProgramInfo(String )
	 */
	public ProgramResult getProgramInfo(String prgID, boolean create) {
		ProgramResult prgInfo = programs.get(prgID);
		if (prgInfo == null && create) {
			prgInfo = new ProgramResult(prgID);
			programs.put(prgID, prgInfo);
		}
		return prgInfo;
	}

	/**
	 * Returns the programs ids present in this result.<br />
	 * 
	 * @see #getProgramInfo(String, boolean)
	 * @see #setExecStatus(String, ProgramStatus)
	 * @return The table of program identifiers which executions have a
	 *         (possible empty) result.
	 */
	public String[] getProgramIDs() {
		// Returns a snapshot array, so the caller may add programs while going through it.
		return programs.keySet().toArray(new String[programs.size()]);
	}

	/**
	 * Sets the result to a {@code key value} pair within a given program result.
	 * @param prgID
	 *            The ID of the program id the key and values have to be put
	 *            in.
	 * @param key
	 *            The key to be put
	 * @param value
	 *            The value associate to the key for this program
	 */
	public void setResultForPrg(String prgID, String key, String value) {
		getProgramInfo(prgID, true).put(key, value);
	}

	/**
	 * Adds an additional information for a program result.<br/>
	 * @param prgID
	 *            The ID of the program id the key and values have to be put
	 *            in.
	 * @param aKey
	 *            An identifier describing the information itself to be
	 *            displayed or simply archived.
	 * @param aValue
	 *            A value syntactically and semantically corresponding to the
	 *            key
	 */
	public void addInfoForPrg(String prgID, String aKey, String aValue) {
		this.getProgramInfo(prgID, true).add(aKey, aValue);
	}

	/**
	 * Returns the execution status of this program in this result.<br />
	 *
	 * @param prgID
	 *            The program to which the execution is related to
	 * @return The execution status of this program in this <b>result</b>, or
	 *         {@code null} if the program has no status yet.
	 * @see #getStatus()
	 */
	public ProgramStatus getExecStatus(String prgID) {
		ProgramResult prgInfo = this.programs.get(prgID);
		return prgInfo == null ? null : prgInfo.status;
	}

	/**
	 * Sets the execution status of the program in a result
	 *
	 * @param prgID
	 *            The name of the program to for which the value is to be set
	 * @param programStatus
	 *            The new status to set
	 * @see #getExecStatus(String)
	 * @see #getStatus()
	 */
	public void setExecStatus(String prgID, ProgramStatus programStatus) {
		this.getProgramInfo(prgID, true).status = programStatus;
	}

	/**
	 * Sets a file or a directory related to the result, like a zip file.<br/>
	 * {@code null} is an acceptable value.<br/>
	 * @param zipFile
	 *            The zipFile file to set (can be {@code null})
	 */
	public synchronized void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * Returns the zipFile
	 * @see #setZipFile(File)
	 */
	public synchronized File zipFile() {
		return zipFile;
	}

	/**
	 * Notifies this result can be written by stream.<br/>
	 * This method has to be called before calling {@link #writeObject} when
	 * the result has a zip file.
	 */
	public synchronized void readyToSerialize() {
		this.readyToSerialize = true;
	}

	/**
	 *<ul>
	 *<li>Writes the execution trace of each programs in the given directory. The
	 * trace of program are written in files named {@code program_id.exec_trace}
	 * under a directory named also by
	 * {@code program_id}.</li>
	 * <li>The execution trace is made of the key/value pairs attached to each
	 * program result object.</li>
	 * <li>Existing files are overwritten without warning.</li>
	 * <li>if one directory cannot be created, the program is skipped.</li>
	 * </ul>
	 *
	 * @param directory
	 *            The directory to dump each program out directory
	 */
	public void dumpContent(final File directory) {
		for (final String prg_id : this.getProgramIDs()) {
			try {
				final File prg_dir = new File(directory, prg_id);
				// If the directory cannot be made, the program is skipped without a message. If
				// the file cannot be opened, the error is printed and the loop goes on with the
				// next program.
				if (prg_dir.exists() || prg_dir.mkdirs()) {
					final PrintStream out = new PrintStream(new File(prg_dir, prg_id + ".exec_trace"));
					final ProgramResult prgInfo = this.getProgramInfo(prg_id);
					for (final String key : prgInfo.keys()) {
						String keyb = "";
						// The key is framed by dash lines of its own length, followed by the value
						// and a blank line. For example, a key "stdout" sits between two lines of
						// six dashes.
						for (int i = 0; i < key.length(); i++)
							keyb += "-";
						out.println(keyb);
						out.println(key);
						out.println(keyb);
						out.println(prgInfo.get(key));
						out.println();
					}
					out.flush();
					out.close();
				}
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				// reporting the error and continuing with the next program
			}
		}
	}

	/**
	 * Performs a (very) shallow copy of the result to the current one.<br/>
	 *
	 * @param result
	 *            The object which will populate the current result
	 * @see #Result(Result)
	 */
	public void shallowCopy(Result result) {
		// Afterwards both results share the same program map, so changing a program result in one
		// shows in the other. The creation date and the version are not copied.
		this.date = result.date;
		this.name = result.name;
		this.executionID = result.executionID;
		this.data = result.data;
		this.key = result.key;
		this.programs = result.programs;
		this.readyToSerialize = result.readyToSerialize;
		this.status = result.status;
		this.workflowID = result.workflowID;
		this.workflowXML = result.workflowXML;
		this.zipFile = result.zipFile;
	}

	/**
	 * Serialization method. The members are populated from a serialized XML
	 * document.<br/>
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		try {
			// The stream must hold a JDOM Document as written by writeObject(). Any other object
			// fails the cast with ClassCastException, which is not wrapped.
			Element e = ((Document) in.readObject()).detachRootElement();
			fromXML(e);
		} catch (InvalidXMLException|ClassNotFoundException e) {
			throw new IOException("Unable to deserialize the result", e);			
		}
		if (this.creationDate == null) {
			this.creationDate = this.date;
		}
	}

	/**
	 * Serialization method. Serializes the XML representation of the result
	 * (see {@link #toXML()}) to a stream.<br/>
	 * If the result has a zip file, it can only be serialized after
	 * {@link #readyToSerialize()} has been called.
	 *
	 * @see #readyToSerialize()
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The lock keeps the zip file check, the write and the flag reset from interleaving with
		// the synchronized setZipFile() or readyToSerialize() calls. Because the finally block
		// always clears the flag, each serialization of a result with a zip file needs its own
		// readyToSerialize() call, even after a failed write.
		synchronized (this) {
			try {
				// a result with a zip file must have been explicitly marked
				// as ready to be serialized
				if (this.zipFile != null && !this.readyToSerialize) {
					throw new NotSerializableException();
				}
				
				out.writeObject(toXMLDocument());
			} finally {
				// whatever happens, mark this object as "NOT ready to serialize
				// (anymore)"
				readyToSerialize = false;
			}
		}
	}
	
	/** Returns an XML document holding the XML representation of this result */
	public Document toXMLDocument() {
		return new Document(toXML());
	}
	
	/**
	 * Stores the value as CDATA content of the element, base64-encoded when
	 * it cannot be put in a CDATA section as is.
	 */
	protected static void encodeXMLText(Element element, String value) {		
		boolean base64 = false;
		// checkCDATASection returns null when the text may go into a CDATA section as is. Any
		// other answer means the text holds characters not allowed there, or the end marker of a
		// CDATA section, so the whole text is base64-encoded.
		if (Verifier.checkCDATASection(value) != null) {
			// This text is probably not printable
			value = Base64Coder.encodeString(value);
			base64 = true;
		}			
		// The attribute is always written, true or false. decodeXMLText() treats an absent
		// attribute as plain text.
		element.setAttribute("base64_encoded",Boolean.toString(base64));
		element.setContent(new CDATA(value));		
	}
	
	/** Reverse operation of {@link #encodeXMLText(Element, String)} */
	protected static String decodeXMLText(Element element) throws IllegalArgumentException, NullPointerException {
		// A null element throws NullPointerException here, and fromXML() reports that as an absent
		// value.
		String item_value = element.getText();
		Attribute base64_encoded = element.getAttribute("base64_encoded");
		if (base64_encoded != null && "true".equals(base64_encoded.getValue())) {
			// trying to use base64 (will throw on illegal encoding).
			item_value = Base64Coder.decodeString(item_value);
		}
		return item_value;
	}
	
	/** Builds the XML representation of this result */
	public Element toXML() {
		Element resultXML = new Element("result");

		// The formatted date is only for human readers, and fromXML() reads back the millisecond
		// value in the element text instead. The format uses the default locale and time zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");	// uses locale

		// Keep the version
		resultXML.setAttribute("version", version + "");
		resultXML
				.addContent(new Element("creationDate")
				.setText(creationDate.getTime() + "")
				.setAttribute("date", dateFormat.format(creationDate))
		);
		resultXML.addContent(new Element("date")
				.setText(this.date.getTime() + "")
				.setAttribute("date", dateFormat.format(date))
		);
		if (this.name != null) {
			resultXML.addContent(new Element("name").setText(this.name));
		}

		resultXML.addContent(new Element("workflowID").setText(workflowID.dumpID()));
		resultXML.addContent(new Element("executionID").setText(executionID.dumpID()));

		resultXML.addContent(new Comment("The global status"));
		resultXML.addContent(new Element("status").setText(status.name()));

		// An empty key is not written, so it reads back as null.
		if (!(key == null || "".equals(key))) {
			resultXML.addContent(new Comment("key is for internal use"));
			resultXML.addContent(new Element("key").setText(key));
		}

		/**
		 * The ZIP file path
		 * (see {@link #setZipFile(File)})
		 */
		final Element zipFileXML = new Element("zipFile");
		File parent = this.zipFile;
		// Walking up the parents and inserting each name at index 0 stores the path components
		// root first. For example, a/b/c.zip gives the path elements a, b and c.zip.
		while (parent != null) {
			zipFileXML.addContent(0,
					new Element("path").setText(parent.getName()));
			parent = parent.getParentFile();
		}

		resultXML.addContent(zipFileXML);

		resultXML
		.addContent(new Comment(
				"The detailed status, by program\nEvery value that is not made of ASCII printable characters only is base64-encoded"));
		Element prgStatusXML = new Element("programs_status");
		resultXML.addContent(prgStatusXML);
		
		for (ProgramResult prgInfo : programs.values()) {
			Element prgXML = new Element("program").setAttribute("id", prgInfo.id);
			
			prgXML.setAttribute("status", prgInfo.status.name());
			if (prgInfo.start != null)
				prgXML.setAttribute("start", prgInfo.start.getTime()
						+ "");
			if (prgInfo.end != null)
				prgXML.setAttribute("end", prgInfo.end.getTime() + "");

			prgStatusXML.addContent(prgXML);

			if (prgInfo.additional_info != null) {
				for (final String key : prgInfo.keys()) {
					// Entries with a null value are skipped, so fromXML() does not restore them.
					if (prgInfo.get(key) == null) {
						Log.log.warning(() -> "Got a null value for key:"
								+ key
								+ ", this should not have happened");
						continue;
					}

					final Element xmlValue = new Element("value");
					encodeXMLText(xmlValue, prgInfo.get(key));
					prgXML.addContent(new Element("item").setAttribute("key",
							key).addContent(xmlValue));
				}
			}

			if (prgInfo.outputs == null)
				continue;

			for (String paramID : prgInfo.outputs.keySet()) {
				Element xmlOutput = new Element("output").setAttribute(
						"parameterID", paramID);
				for (String pathElement : prgInfo
						.getOutputFileComponents(paramID)) {
					Element xmlPathElement = new Element("pathElement");
					encodeXMLText(xmlPathElement, pathElement);
					xmlOutput.addContent(xmlPathElement);
				}
				prgXML.addContent(xmlOutput);
			}
		}

		if (workflowXML != null) {
			resultXML
			.addContent(new Comment(
					"The executed workflow corresponding to this result (base64-encoded if needed)"));
			Element workflow_element = new Element("workflow");
			// The bytes are turned into text as UTF-8 and turned back into bytes as UTF-8 when
			// read, so they come back unchanged only if they are valid UTF-8.
			encodeXMLText(workflow_element, new String(workflowXML, Charset.forName("UTF-8")));
			resultXML.addContent(workflow_element);
		}

		if (data != null) {
			resultXML.addContent(new Comment("Data container, serialized and base64 encoded"));
	
			// If serializing the data throws, only the stack trace is printed and no data element
			// is added, so the XML is still returned without the data.
			try {
				resultXML.addContent(new Element("data").addContent(new CDATA(new String(Base64Coder.encode(Utile.serialize(data))))));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return resultXML;
	}

	/** Initializes from an XML element, as produced by {@link #toXML()} */
	public void fromXML(Element xml) throws InvalidXMLException {
		// Fields are assigned as they are parsed, so a failure part way through leaves this object
		// partly updated.
		InvalidXMLException xml_exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.RESULT);

		if (!xml.getName().equalsIgnoreCase("result")) {
			throw xml_exc.setMsg("root element is not result");
		}
		
		// Version number
		try {
			// A result without a version attribute is read as version 0.
			this.version = Integer.parseInt(xml.getAttributeValue("version","0"));
		} catch (NumberFormatException e) {
			throw xml_exc.setMsg("Invalid version");
		}

		// Creation date
		String s = xml.getChildText("creationDate");
		// A missing creationDate element gives null text, which parseLong rejects with
		// NumberFormatException, so it is reported as invalid as well.
		try {
			creationDate = new Date(Long.parseLong(s));
		} catch (NumberFormatException nfe) {
			throw xml_exc.setMsg("Invalid creationDate");
		}
		
		// Update date
		s = xml.getChildText("date");
		try {
			this.date = new Date(Long.parseLong(s));
		} catch (NumberFormatException nfe) {
			throw xml_exc.setMsg("Invalid date");
		}

		// The name to display on a client
		name = xml.getChildText("name");

		// The workflow ID
		s = xml.getChildText("workflowID");
		try {
			workflowID = new WorkflowID(s);
		} catch (Exception e) {
			throw xml_exc.setMsg("Invalid workflowID");
		}

		// Similarly for the execution identifier
		s = xml.getChildText("executionID");
		try {
			executionID = new ExecutionID(s);
		} catch (Exception e) {
			throw xml_exc.setMsg("Invalid executionID");
		}

		//status
		s = xml.getChildText("status");
		try {
			status = Status.valueOf(s);
		} catch (Exception e) {
			throw xml_exc.setMsg("Invalid status");
		}

		// internal key
		key = xml.getChildText("key");

		// The result zip file
		if (xml.getChild("zipFile") != null) {
			this.zipFile = null;
			// Each path element is resolved against the file built so far, which rebuilds the path
			// written by toXML(). A zipFile element with no path children leaves the zip file
			// null, while an absent zipFile element keeps the current value.
			for (Object pathObj : xml.getChild("zipFile").getChildren("path")) {
				String pathName = ((Element) pathObj).getText();
				this.zipFile = new File(this.zipFile, pathName);
			}
		}
		
		// The program results
		this.programs = new HashMap<>();
		// The program map has just been replaced, so programs held before this call are dropped
		// even when no programs_status element is present.
		Element prgsXML = xml.getChild("programs_status");
		if (prgsXML != null) {
			for (Object prgObj : prgsXML.getChildren("program")) {
				Element prg = (Element) prgObj;
				String prgID = prg.getAttributeValue("id"); 
				if (prgID == null || "".equals(prgID)) {
					throw xml_exc.setMsg("Invalid prg id");
				}
				// A program id that appears twice updates the same program result instead of
				// adding a second one.
				final ProgramResult prgInfo = getProgramInfo(prgID, true);
				
		    	try {
		    		// Long.parseLong(null) throws NumberFormatException, so a missing start or end
		    		// attribute also leaves the date null.
		    		prgInfo.start = new Date(Long.parseLong(prg.getAttributeValue("start")));
		    	} catch (NumberFormatException ile) { /* prgInfo.start stays null */ }
		    	try {
		    		prgInfo.end = new Date(Long.parseLong(prg.getAttributeValue("end")));
		    	} catch (NumberFormatException ile) { /* prgInfo.end stays null */ }
		    	String prgStatus = prg.getAttributeValue("status");
		    	try {
		    		prgInfo.status = ProgramStatus.valueOf(prgStatus);
		    	} catch (Exception ile) {
		    		throw xml_exc.setMsg("Invalid status for prg: " + prgID);
		    	}

		    	// additional info
				for (Object itemObj : prg.getChildren("item")) {
					Element item = (Element) itemObj;
					String item_key = item.getAttributeValue("key");
					if (item_key == null || "".equals(item_key)) {
						throw xml_exc.setMsg("Invalid empty or absent key in prg: " + prgID);
					}
					
					String item_value;
					try {
						item_value = decodeXMLText(item.getChild("value"));			    		
			    	} catch (IllegalArgumentException e) {
						throw xml_exc.setMsg("Invalid base64-encoded value in prg: " + prgID + " for key: " + item_key);
					} catch (NullPointerException e) {
						throw xml_exc.setMsg("Invalid: absent value in prg: " + prgID + " for key: " + item_key);
					}

					prgInfo.put(item_key,item_value);
				}

				// outputs
				for (Object outputObj : prg.getChildren("output")) {
					Element output = (Element) outputObj;
					String parameterID = output.getAttributeValue("parameterID");
					if (parameterID == null || "".equals(parameterID)) {
						throw xml_exc.setMsg("Invalid empty or absent parameterID in prg: " + prgID);
					}
					ArrayList<String> path = new ArrayList<>();
					for (Object pathElementObj : output.getChildren("pathElement")) {
						Element pathElement = (Element) pathElementObj;
						String p = null;
						try {
				    		p = decodeXMLText(pathElement);			    		
				    	} catch (IllegalArgumentException e) {
							throw xml_exc.setMsg("Invalid base64-encoded value in prg: " + prgID + " for output: " + parameterID);
						} catch (NullPointerException e) {
							throw xml_exc.setMsg("Invalid: absent value in prg: " + prgID + " for output: " + parameterID);
						}
						path.add(p);
					}
					
			    	prgInfo.setOutputComponents(parameterID, path.toArray(new String[path.size()]));
				}										
			}
		}

		Element workflow_element = xml.getChild("workflow");
		
		// An empty workflow element reads back as null, so an empty byte array given to
		// setWorkflowXML() comes back as null after a round trip.
		if (workflow_element == null || "".equals(workflow_element.getText())) {
			workflowXML = null;
		} else {
			try {
				workflowXML = decodeXMLText(workflow_element).getBytes(Charset.forName("UTF-8"));
			} catch (IllegalArgumentException e) {
				throw xml_exc.setMsg("Invalid base64-encoded workflow");
			}
		}
		
		// data
		String dataText = xml.getChildText("data");
		// Surrounding whitespace is dropped, so blank data content counts as no data. Without data
		// the field keeps its current value instead of being reset to null.
		dataText = dataText == null?null:dataText.trim();
		// the <data/> element may not be defined or have empty content
		// this means there is no data
		if (!(dataText == null || "".equals(dataText))) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64Coder.decode(dataText));
				ObjectInputStream ois = new ObjectInputStream(bais);
				data = (Serializable) ois.readObject();
			} catch (IllegalArgumentException|IOException|ClassNotFoundException e) {
				// The cause is kept so that the underlying base64, stream or class error stays
				// visible.
				xml_exc.setMsg("Invalid base64-encoded data").initCause(e);
				throw xml_exc;
			}
		}
	}
	
	public int getVersion() {
		return this.version;
	}

	/***************************************************************************
	 * Non synchronized methods
	 **************************************************************************/
	/**
	 * String representation of a result for debugging, made of the global
	 * status, the execution id and the status of each program.<br />
	 * It is not synchronized.
	 */
	@Override
	public String toString() {
		String repr = "[Result";

		// global status
		repr += " status:" + this.status;
		repr += " execID:" + this.executionID;

		// program results
		repr += "{";
		for (final String prgID : this.getProgramIDs()) {
			repr += prgID + ":" + this.getExecStatus(prgID);
		}
		repr += "}";

		repr += "]";
		return repr;
	}
	
	/**
	 * Tells if results point to the same execution
	 * @param result The object to check
	 * @return {@code true} if the same underlying execution, {@code false} otherwise (different, null)
	 */
	public boolean pointsToTheSameExecutionThan(Result result) {
		if (result == null)
			return false;
		else if (this.workflowID.equals(result.workflowID) && this.executionID.equals(result.executionID))
			return true;
		else
			return false;
	}

}
