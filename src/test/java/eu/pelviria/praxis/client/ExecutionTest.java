/*
 * Runs stored workflows end to end through a client that reaches an ExecutionServer over loopback.
 * The server is started once for the class on its own thread. Each test writes a workflow into the
 * temporary workspace, loads it through StorageManager, puts a fresh client on the server's port
 * into the static Client.uiClient, creates the execution and requests it. fetched then polls until
 * the result is closed, its files are unpacked under the workspace and the server's run directory
 * is empty. All tests share the server, the workspace and Client.uiClient.
 */
package eu.pelviria.praxis.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.TestWorkflows;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.ExecutionServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs workflows from the client on the stand-in execution server, on loopback.
 */
public class ExecutionTest {

	private static File workspace;
	private static File serverRuns;
	private static ExecutionServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		workspace = TestWorkflows.workspace();
		serverRuns = Files.createTempDirectory("server").toFile();
		// Port 0 lets the system choose a free port, which clients later read through getPort.
		// serverRuns holds the server's copies of runs; fetched expects the server to have emptied
		// it.
		server = new ExecutionServer("localhost", 0, serverRuns);
		// serve runs on its own thread so that startServer can return; close in stopServer ends
		// it.
		new Thread(server::serve).start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	private static Result execute(String name, String key) throws Exception {
		TestWorkflows.store(workspace, name, key);
		Workflow workflow = StorageManager.getWorkflow(name, new Workflow.XMLWarnings());
		// The client left by an earlier test is closed before the static field is replaced, so its
		// connection is not left open alongside the new one.
		if (Client.uiClient != null) {
			Client.uiClient.close();
		}
		Client.uiClient = new Client("localhost", server.getPort());
		// The execution is created and stored locally first. The request then sends this same
		// Result object, whose status fetched polls and whose executionID names the directory it
		// watches.
		Result result = StorageManager.createExecution(workflow);
		Client.uiClient.requestExecution(result);
		return result;
	}

	/** Waits until the run is closed in the workspace and the server has deleted its copy */
	private static File fetched(Result result, String name) throws Exception {
		File executionDir = new File(StorageManager.resultDirectory(name, result.executionID()));
		// Polls at most 200 times, 50 ms apart (about 10 seconds). It stops early only when all
		// three hold: the result is closed, the head2 folder exists in the execution directory,
		// and the server directory is empty.
		for (int i = 0; i < 200 && !(result.getStatus().isClosed() && new File(executionDir, "head2").isDirectory()
				&& serverRuns.list().length == 0); i++) {
			Thread.sleep(50);
		}
		// After a timeout the loop simply ends, and these asserts report what was not reached.
		assertTrue("run not fetched: " + result, new File(executionDir, "head2").isDirectory());
		assertEquals(0, serverRuns.list().length);
		return executionDir;
	}

	@Test
	public void executeAChainOfThreePrograms() throws Exception {
		// the run's closing reaches the client once, then its files once
		List<String> closings = Collections.synchronizedList(new ArrayList<>());
		// The listener stays registered on the static StorageManager for the rest of the JVM, so
		// it filters on the workflow name.
		StorageManager.addListener(new StorageManager.StorageListenerAdapter() {
			@Override
			public void resultModified(WorkflowID workflowID, Result modified) {
				if (workflowID.name().equals("chain") && modified.getStatus().isClosed()) {
					// A closed result without a zip file is the status update; a closed result
					// with one carries the run's files. The test expects exactly one of each, in
					// that order.
					closings.add(modified.zipFile() == null ? "closed" : "files");
				}
			}
		});
		Result result = execute("chain", "1");
		File executionDir = fetched(result, "chain");

		assertEquals(Arrays.asList("closed", "files"), closings);
		assertEquals(Result.Status.OK, result.getStatus());
		for (String prg : new String[] { "sort1", "uniq1", "head1", "head2" }) {
			assertEquals(ProgramStatus.OK, result.getExecStatus(prg));
			assertTrue(new File(executionDir, prg + "/" + prg + ".exec_trace").isFile());
		}
		// Traced from the input b, a, b: sort1 gives a, b, b; head1 keeps the first counted line "
		// 1 a"; head2 writes b.
		assertEquals("a\nb\nb\n", Files.readString(new File(executionDir, "sort1/out").toPath()));
		assertEquals("      1 a\n", Files.readString(new File(executionDir, "head1/out").toPath()));
		assertEquals("b\n", Files.readString(new File(executionDir, "head2/out").toPath()));
		assertEquals(Result.Status.OK, new Result(new File(executionDir, StorageManager.SERIALIZED_RESULT_FILENAME)).getStatus());
	}

	@Test
	public void aFailingProgramStopsTheProgramsAfterIt() throws Exception {
		// With the key x, sort1 ends in error. uniq1 and head1 come after it and are never run,
		// while head2 is not linked to them and still succeeds.
		Result result = execute("failing", "x");
		File executionDir = fetched(result, "failing");

		assertEquals(Result.Status.ERROR, result.getStatus());
		assertEquals(ProgramStatus.ERROR, result.getExecStatus("sort1"));
		assertEquals(ProgramStatus.NOT_EXECUTED, result.getExecStatus("uniq1"));
		assertEquals(ProgramStatus.NOT_EXECUTED, result.getExecStatus("head1"));
		assertEquals(ProgramStatus.OK, result.getExecStatus("head2"));
		assertTrue(Files.readString(new File(executionDir, "sort1/sort1.exec_trace").toPath()).contains("sort"));
	}

	@Test
	public void aClientStartedAgainFetchesTheRunItLeft() throws Exception {
		Result result = execute("again", "1");
		// The run goes on without a connected client. A new client on the same port must then pick
		// up the result and files of the run that the closed one requested.
		Client.uiClient.close();
		Thread.sleep(300);
		Client.uiClient = new Client("localhost", server.getPort());
		fetched(result, "again");

		assertEquals(Result.Status.OK, result.getStatus());
	}
}
