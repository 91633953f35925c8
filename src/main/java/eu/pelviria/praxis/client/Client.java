package eu.pelviria.praxis.client;

import eu.pelviria.praxis.client.ui.graphEditor.WorkflowPanel;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.events.ClientToServerEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The client: its link to the execution server, and its start, which opens a workflow of the
 * workspace in a window. Requests go to the server as ClientToServerEvents; the events the server
 * sends are handed to the StorageManager.
 */
public class Client {

	/** The client linked to the server, or null when the server could not be reached */
	public static Client uiClient;

	private final Socket socket;
	private final ObjectOutputStream out;

	public Client(String host, int port) throws IOException {
		socket = new Socket(host, port);
		// The output stream is made and flushed before the input stream because an
		// ObjectInputStream constructor blocks until it reads the stream header from the other
		// end. If both sides opened their input stream first, each would wait for the other
		// forever.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		// The listener is a daemon thread, so it does not keep the program running once the window
		// is closed.
		Thread listener = new Thread(() -> listen(in), "server events");
		listener.setDaemon(true);
		listener.start();
	}

	private void listen(ObjectInputStream in) {
		try {
			while (true) {
				ServerToClientEvent event = (ServerToClientEvent) in.readObject();
				// The file conveyed with an event follows the event on the stream, so it must be
				// read before the next event is read.
				event.file_conveyor = ServerToClientEvent.readFile(in);
				StorageManager.singleton.dispatch(event);
				// The file is deleted once dispatch returns, so listeners must use or copy it
				// during dispatch.
				if (event.file_conveyor != null) {
					event.file_conveyor.delete();
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// Any read failure ends the listener, and close() is one such failure. There is no
			// reconnection, and no further server events arrive.
			Log.log.info(() -> "Link to the execution server closed: " + e);
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	/**
	 * This is synchronized so that an event and the file that follows it are never interleaved
	 * with another thread's send.
	 */
	private synchronized void send(ClientToServerEvent event, File file) throws IOException {
		ServerToClientEvent.write(out, event, file);
	}

	/** Sends a result made by StorageManager.createExecution, with its zip */
	public void requestExecution(Result result) throws IOException {
		result.readyToSerialize();
		send(new ClientToServerEvent(ClientToServerEvent.Type.EXECUTE, result, result.workflowID()), result.zipFile());
	}

	public void requestResult(Result result) {
		ArrayList<Result> results = new ArrayList<>();
		results.add(result);
		requestResults(results);
	}

	/** Asks for the files of closed results */
	public void requestResults(ArrayList<Result> results) {
		ArrayList<ExecutionID> executionIDs = new ArrayList<>();
		for (Result result : results) {
			executionIDs.add(result.executionID());
		}
		try {
			send(new ClientToServerEvent(ClientToServerEvent.Type.REQUEST_RESULTS, executionIDs, null), null);
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Unable to request results", e);
		}
	}

	/** Asks the server to delete its copies of the results */
	public void requestsDeletionOfResults(WorkflowID workflowID, ArrayList<ExecutionID> executionIDs) throws IOException {
		send(new ClientToServerEvent(ClientToServerEvent.Type.DELETE_RESULTS, executionIDs, workflowID), null);
	}

	/**
	 * Links to the server, saying so when it cannot, and opens the workflow named by the first
	 * argument, or one picked among the workspace's.
	 */
	public static void main(String[] args) throws InvalidXMLException {
		try {
			// If this fails, uiClient stays null. The workflow can still be edited, and
			// WorkflowPanel refuses to execute.
			uiClient = new Client(Configuration.get("server_host"), Integer.parseInt(Configuration.get("server_port")));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "The execution server cannot be reached: " + e.getMessage()
					+ "\nWorkflows can be edited, not executed.");
		}
		String[] names = StorageManager.getWorkflowsNames();
		// With an empty workspace, the dialog starts with nothing selected.
		String name = args.length > 0 ? args[0]
				: (String) JOptionPane.showInputDialog(null, "Workflow:", "Open a workflow", JOptionPane.QUESTION_MESSAGE,
						null, names, names.length > 0 ? names[0] : null);
		// Cancelling the dialog gives null, which ends the program.
		if (name == null) {
			System.exit(0);
		}
		Workflow.XMLWarnings warnings = new Workflow.XMLWarnings();
		Workflow workflow = StorageManager.getWorkflow(name, warnings);
		// The frame is built on the event dispatch thread. The warnings are shown after it is
		// visible, with the frame as their parent.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(name);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setContentPane(new WorkflowPanel(workflow));
			frame.setSize(1000, 700);
			frame.setVisible(true);
			if (!warnings.isEmpty()) {
				JOptionPane.showMessageDialog(frame, warnings.toString(), "Warnings", JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
