/*
 * STAND-IN for the execution server, which commands other machines: a small program on this
 * machine that keeps each run in a working folder of its own until the client asks to delete it,
 * and runs it with core/execution on the stand-in PlatformDescription. It listens on the
 * configured server_host and server_port.
 */
package eu.pelviria.praxis.server;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ClientToServerEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Activity;
import eu.pelviria.praxis.core.execution.EventAudit;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.ExecutionLoop;
import eu.pelviria.praxis.core.execution.Process;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class ExecutionServer {

	private final ServerSocket serverSocket;
	/** Where each run has its working folder */
	private final File root;
	private final ExecutionLoop loop = new ExecutionLoop(new PlatformDescription());
	private final Map<ExecutionID, Process> processes = new LinkedHashMap<>();
	private final List<ObjectOutputStream> clients = new ArrayList<>();

	public ExecutionServer(String host, int port, File root) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		ExecutionServer server = new ExecutionServer(Configuration.get("server_host"),
				Integer.parseInt(Configuration.get("server_port")), Files.createTempDirectory("praxis_server").toFile());
		System.out.println("Stand-in execution server on port " + server.getPort() + ", runs in " + server.root);
		server.serve();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Serves each client on a thread of its own, until the server is closed */
	public void serve() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> handle(socket), "client " + socket.getPort()).start();
			}
		} catch (IOException e) {
			Log.log.info("Stand-in execution server closed");
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/** Tells the client every result held, then answers its requests */
	private void handle(Socket socket) {
		ObjectOutputStream out = null;
		try (socket) {
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			ArrayList<Result> available = new ArrayList<>();
			synchronized (processes) {
				synchronized (clients) {
					clients.add(out);
				}
				for (Process process : processes.values()) {
					available.add(process.getCurrentExecutionSummary());
				}
			}
			send(out, new ServerToClientEvent(ServerToClientEvent.Type.AVAILABLE_RESULTS, available, null, null));
			while (true) {
				ClientToServerEvent event = (ClientToServerEvent) in.readObject();
				File file = ServerToClientEvent.readFile(in);
				switch (event.type) {
				case EXECUTE:
					execute((Result) event.data, file);
					break;
				case REQUEST_RESULTS:
					for (Object executionID : (List<?>) event.data) {
						sendResults(out, (ExecutionID) executionID);
					}
					break;
				case DELETE_RESULTS:
					for (Object executionID : (List<?>) event.data) {
						delete((ExecutionID) executionID);
					}
					break;
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			Log.log.info(() -> "Client gone: " + e);
		} finally {
			synchronized (clients) {
				clients.remove(out);
			}
		}
	}

	/** Unpacks the zip of the result into a new working folder and runs it */
	private void execute(Result result, File zip) throws IOException {
		File dir = new File(root, result.executionID().dumpID());
		dir.mkdirs();
		Utile.unzip(zip, dir);
		zip.delete();
		// the client's zip file is no file of the server's
		result.setZipFile(null);
		Process process = loop.execute(result, dir, this::handleEvent);
		synchronized (processes) {
			processes.put(result.executionID(), process);
		}
	}

	/**
	 * On each state event, every client gets the current summary of the process; a closed summary
	 * only once the process itself is closed, so that a run's closing is sent once
	 */
	private void handleEvent(EventAudit event) {
		if (!(event instanceof EventAudit.StateEventAudit)) {
			return;
		}
		Process process = event.source instanceof Activity ? ((Activity) event.source).getContainer() : (Process) event.source;
		Result summary = process.getCurrentExecutionSummary();
		if (summary.getStatus().isClosed() && !process.getState().isClosed()) {
			return;
		}
		List<ObjectOutputStream> outs;
		synchronized (clients) {
			outs = new ArrayList<>(clients);
		}
		for (ObjectOutputStream out : outs) {
			send(out, new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_STATUS, summary, summary.workflowID(), null));
		}
	}

	/** Sends a closed result with the zip of its results folder, where the traces are dumped */
	private void sendResults(ObjectOutputStream out, ExecutionID executionID) throws IOException {
		Process process;
		synchronized (processes) {
			process = processes.get(executionID);
		}
		if (process == null || !process.isClosed()) {
			return;
		}
		Result summary = process.getCurrentExecutionSummary();
		File results = process.getContext().resultsDirectory();
		summary.dumpContent(results);
		// a run that planned no program has no files
		File zip = results.isDirectory() ? File.createTempFile("praxis_results", ".zip") : null;
		if (zip != null) {
			try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
				Utile.zip(zipOut, results, "");
			}
		}
		send(out, new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_RESULTS, summary, summary.workflowID(), zip));
		if (zip != null) {
			zip.delete();
		}
	}

	private void delete(ExecutionID executionID) {
		Process process;
		synchronized (processes) {
			process = processes.remove(executionID);
		}
		if (process != null) {
			Utile.deleteRecursively(process.getContext().workingDirectory());
		}
	}

	/** A client that cannot be reached any more is left out */
	private void send(ObjectOutputStream out, ServerToClientEvent event) {
		synchronized (out) {
			try {
				ServerToClientEvent.write(out, event, event.file_conveyor);
			} catch (IOException e) {
				Log.log.info(() -> "Unable to send to a client: " + e);
			}
		}
	}
}
