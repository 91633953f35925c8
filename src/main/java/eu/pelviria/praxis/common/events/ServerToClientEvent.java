package eu.pelviria.praxis.common.events;

import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * An event sent by the execution server to a client. Events travel with Java serialization; the
 * file named by file_conveyor travels as bytes after the event (see {@link #write}) and is a local
 * temporary file on the receiving side.
 */
public class ServerToClientEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		/** data: the current summary (a Result) of an execution */
		EXECUTION_STATUS,
		/** data: an ArrayList of every Result the server holds */
		AVAILABLE_RESULTS,
		/** data: a closed Result; file_conveyor: the zip of its results folder */
		EXECUTION_RESULTS
	}

	public final Type type;
	public Serializable data;
	public File file_conveyor;
	public WorkflowID workflowID;

	public ServerToClientEvent(Type type, Serializable data, WorkflowID workflowID, File file_conveyor) {
		this.type = type;
		this.data = data;
		this.workflowID = workflowID;
		this.file_conveyor = file_conveyor;
	}

	/** Writes an event, then the bytes of the file it conveys, if any */
	public static void write(ObjectOutputStream out, Serializable event, File file) throws IOException {
		out.writeObject(event);
		// A length of -1 marks an event without a file; readFile returns null on any negative
		// length.
		out.writeLong(file == null ? -1 : file.length());
		if (file != null) {
			// The raw bytes go into the object stream right after the length, so the reader must
			// call readFile after every readObject, even when no file was sent.
			Files.copy(file.toPath(), out);
		}
		// objects written again later are sent anew, not as back-references
		out.reset();
		out.flush();
	}

	/** Reads the bytes that follow an event into a temporary file; null when none were sent */
	public static File readFile(ObjectInputStream in) throws IOException {
		// Reads exactly the announced length: a 20000-byte file comes in reads of at most 8192,
		// 8192 and 3616 bytes.
		long length = in.readLong();
		if (length < 0) {
			return null;
		}
		File file = File.createTempFile("praxis_", ".zip");
		byte[] buffer = new byte[8192];
		try (OutputStream out = new FileOutputStream(file)) {
			while (length > 0) {
				// The cast cannot overflow, as the count is at most the buffer size.
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
				if (n < 0) {
					// The stream ended before all announced bytes arrived.
					throw new EOFException();
				}
				out.write(buffer, 0, n);
				length -= n;
			}
		}
		return file;
	}

	/**
	 * Receives the events of the server; subclasses override the methods of the events they
	 * handle.
	 */
	public static class ServerToClientEventAdapter {

		public void dispatch(ServerToClientEvent event) {
			// A null type makes the switch throw NullPointerException.
			switch (event.type) {
			case EXECUTION_STATUS:
				receivedExecutionStatus(event);
				break;
			case AVAILABLE_RESULTS:
				receivedAvailableResults(event);
				break;
			case EXECUTION_RESULTS:
				receivedExecutionResults(event);
				break;
			}
		}

		public void receivedExecutionStatus(ServerToClientEvent event) {
		}

		public void receivedAvailableResults(ServerToClientEvent event) {
		}

		public void receivedExecutionResults(ServerToClientEvent event) {
		}
	}
}
