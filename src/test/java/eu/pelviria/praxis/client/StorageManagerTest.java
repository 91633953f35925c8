/*
 * Exercises StorageManager's static workspace: scanning workflow folders, and storing, listing,
 * reserving, renaming and deleting workflows. It also covers creating, updating and deleting
 * results with their zips and execution directories. The BeforeClass method lays out one good, one
 * unparsable and one empty workflow folder before StorageManager is used. It then registers one
 * listener that records each storage event as a string in events. Tests look for single entries
 * with contains rather than checking the whole list, because every test in the class adds to it
 * and JUnit fixes no test order. Each test uses its own workflow names, since the workspace is
 * shared.
 */
package eu.pelviria.praxis.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.TestWorkflows;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageManagerTest {

	private static File workspace;
	/**
	 * Only ever appended to by the listener, never cleared between tests.
	 */
	private static final List<String> events = new ArrayList<>();

	@BeforeClass
	public static void workspaceBeforeTheFirstScan() throws Exception {
		workspace = TestWorkflows.workspace();
		TestWorkflows.store(workspace, "good", "1");
		// broken holds an unclosed tag and empty has a current folder without any .pxw file. The
		// first scan must list neither of them.
		new File(workspace, "broken/current").mkdirs();
		Files.writeString(new File(workspace, "broken/current/broken.pxw").toPath(), "<workflow");
		new File(workspace, "empty/current").mkdirs();
		StorageManager.addListener(new StorageManager.StorageListenerAdapter() {
			@Override
			public void workflowAdded(WorkflowID workflowID) {
				events.add("added " + workflowID.name());
			}

			@Override
			public void workflowDeleted(WorkflowID workflowID) {
				events.add("deleted " + workflowID.name());
			}

			@Override
			public void resultAdded(WorkflowID workflowID, Result result) {
				events.add("result added " + result.getStatus());
			}

			@Override
			public void resultModified(WorkflowID workflowID, Result result) {
				events.add("result modified " + result.getStatus());
			}

			@Override
			public void resultDeleted(WorkflowID workflowID, Result result, int index) {
				events.add("result deleted " + result + " " + index);
			}
		});
	}

	/**
	 * Writes the chain workflow under the name with key 1 and parses it back from disk. Tests that
	 * need it registered also pass it to storeWorkflow.
	 */
	private static Workflow workflow(String name) throws Exception {
		TestWorkflows.store(workspace, name, "1");
		return StorageManager.getWorkflow(name, new Workflow.XMLWarnings());
	}

	@Test
	public void firstScanSkipsFoldersWithoutReadableWorkflow() {
		List<String> names = Arrays.asList(StorageManager.getWorkflowsNames());
		assertTrue(names.contains("good"));
		assertFalse(names.contains("broken"));
		assertFalse(names.contains("empty"));
	}

	@Test
	public void storeListGetDeleteAndReserveWorkflows() throws Exception {
		StorageManager.storeWorkflow(workflow("zeta"));
		Workflow alpha = workflow("alpha");
		StorageManager.storeWorkflow(alpha);
		String[] names = StorageManager.getWorkflowsNames();
		String[] sorted = names.clone();
		Arrays.sort(sorted);
		// zeta is stored before alpha, so equality with a sorted copy shows that names come back
		// sorted, not in storage order.
		assertArrayEquals(sorted, names);
		assertEquals(alpha.id(), StorageManager.getWorkflow("alpha", new Workflow.XMLWarnings()).id());
		assertTrue(events.contains("added alpha"));

		// A reservation succeeds once per name and is refused for a name already taken. A reserved
		// name shows in getAllWorkflowsNames but not in getWorkflowsNames. forgetName succeeds
		// once and then returns false.
		assertTrue(StorageManager.reserveName("gamma"));
		assertFalse(StorageManager.reserveName("gamma"));
		assertFalse(StorageManager.reserveName("alpha"));
		assertTrue(Arrays.asList(StorageManager.getAllWorkflowsNames()).contains("gamma"));
		assertFalse(Arrays.asList(StorageManager.getWorkflowsNames()).contains("gamma"));
		assertTrue(StorageManager.forgetName("gamma"));
		assertFalse(StorageManager.forgetName("gamma"));

		// Deleting removes the workflow's whole folder and its name, and fires the deleted event.
		StorageManager.deleteWorkflow(alpha.id(), "alpha");
		assertFalse(new File(workspace, "alpha").exists());
		assertFalse(Arrays.asList(StorageManager.getAllWorkflowsNames()).contains("alpha"));
		assertTrue(events.contains("deleted alpha"));
	}

	@Test
	public void renamedWorkflowTakesItsResultsAlong() throws Exception {
		Workflow workflow = workflow("before");
		StorageManager.storeWorkflow(workflow);
		Result result = StorageManager.createExecution(workflow);
		// The result is saved before the rename, so its serialized file has to move with the
		// workflow folder. The rename checks that file under the new name's result directory.
		StorageManager.updateResult(result);

		assertTrue(StorageManager.renameWorkflow(workflow, "after"));
		assertEquals("after", workflow.getName());
		assertTrue(new File(workspace, "after/current/after.pxw").isFile());
		assertFalse(new File(workspace, "before").exists());
		// The same Result object is still held and found, with its workflowID now carrying the new
		// name.
		assertSame(result, StorageManager.getResult(workflow.id(), result.executionID()));
		assertEquals("after", result.workflowID().name());
		assertTrue(new File(StorageManager.resultDirectory("after", result.executionID()), StorageManager.SERIALIZED_RESULT_FILENAME).isFile());

		// a workflow never saved only moves its reserved name
		assertTrue(StorageManager.reserveName("draft"));
		// workflow() writes a file for draft, so the file and both folders are deleted after it.
		// They go innermost first, because File.delete removes only empty directories. This leaves
		// draft with a reserved name and nothing on disk.
		Workflow draft = workflow("draft");
		new File(workspace, "draft/current/draft.pxw").delete();
		new File(workspace, "draft/current").delete();
		new File(workspace, "draft").delete();
		assertTrue(StorageManager.renameWorkflow(draft, "draft2"));
		assertFalse(Arrays.asList(StorageManager.getAllWorkflowsNames()).contains("draft"));
		assertTrue(Arrays.asList(StorageManager.getAllWorkflowsNames()).contains("draft2"));
	}

	@Test
	public void resultsAreKeptInTheWorkspace() throws Exception {
		Workflow workflow = workflow("runs");
		StorageManager.storeWorkflow(workflow);
		// Before any execution the workflow reports no results.
		assertFalse(StorageManager.hasResults("runs"));
		Result first = StorageManager.createExecution(workflow);
		assertEquals(Result.Status.RUNNING, first.getStatus());
		assertTrue(events.contains("result added RUNNING"));
		// The new execution's zip holds the workflow file and copies of the input files under
		// inputs/1/. The executed XML refers to those copies rather than to the original paths.
		try (ZipFile zip = new ZipFile(first.zipFile())) {
			List<String> entries = new ArrayList<>();
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entries.add(entry.getName());
			}
			assertTrue(entries.contains("runs.pxw"));
			assertTrue(entries.stream().anyMatch(e -> e.startsWith("inputs/1/") && e.endsWith(".txt")));
		}
		// the executed copy's inputs point at their copies in the zip
		assertTrue(new String(first.getWorkflowXML()).contains("<file>inputs/1/0/"));

		// The pause makes the second execution strictly later than the first, and getResults below
		// is expected to list first before second.
		Thread.sleep(5);
		Result second = StorageManager.createExecution(workflow);
		// finished is a separate copy of first with status OK, the way an update from a server
		// arrives. updateResult must fold it, with the zip's entries, into the Result already
		// stored, which the assertSame checks.
		Result finished = new Result(first);
		finished.setStatus(Result.Status.OK);
		File zip = File.createTempFile("results", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sort1/out"));
			out.write("a\nb\n".getBytes());
		}
		Result updated = StorageManager.updateResult(finished, zip);
		File executionDir = new File(StorageManager.resultDirectory("runs", first.executionID()));

		assertSame(first, updated);
		assertEquals(Result.Status.OK, first.getStatus());
		assertTrue(events.contains("result modified OK"));
		assertEquals("a\nb\n", Files.readString(new File(executionDir, "sort1/out").toPath()));
		assertTrue(new File(executionDir, "runs.pxw").isFile());
		assertEquals(Result.Status.OK, new Result(new File(executionDir, StorageManager.SERIALIZED_RESULT_FILENAME)).getStatus());
		assertArrayEquals(new Result[] { first, second }, StorageManager.getResults(workflow.id()));
		assertSame(second, StorageManager.getResult(workflow.id(), second.executionID()));
		assertTrue(StorageManager.hasResults("runs"));

		// The workflow is rebuilt from the XML kept in the result, with the execution directory as
		// its current directory. XML that does not parse yields null rather than an exception.
		Workflow executed = StorageManager.getWorkflowForResult(first, new Workflow.XMLWarnings());
		assertEquals(executionDir, executed.currentDirectory);
		assertEquals(4, executed.getPrograms().size());
		assertEquals("sort the words\nthen count them", executed.getPrograms().get(0).getAnnotation());
		Result unreadable = new Result(first);
		unreadable.setWorkflowXML("<workflow".getBytes());
		assertNull(StorageManager.getWorkflowForResult(unreadable, new Workflow.XMLWarnings()));

		// Deleting removes the execution directory and the stored entry. The event checked is the
		// listener's text for the arguments it received, which reads null -1 here.
		StorageManager.deleteResult("runs", first);
		assertFalse(executionDir.exists());
		assertNull(StorageManager.getResult(workflow.id(), first.executionID()));
		assertTrue(events.contains("result deleted null -1"));
		// Clearing all results leaves the workflow itself loadable.
		StorageManager.deleteAllResults(workflow.id());
		assertEquals(0, StorageManager.getResults(workflow.id()).length);
		assertFalse(StorageManager.hasResults("runs"));
		assertNotNull(StorageManager.getWorkflow("runs", new Workflow.XMLWarnings()));
	}

	@Test
	public void resultsGoWithTheirWorkflowAndHasResultsAnswersForTheList() throws Exception {
		Workflow charlie = workflow("charlie");
		StorageManager.storeWorkflow(charlie);
		// charlie starts with no results. Creating a result and deleting it again must leave
		// hasResults false, not count the removed run.
		StorageManager.deleteAllResults(charlie.id());
		StorageManager.deleteResult("charlie", StorageManager.createExecution(charlie));
		assertFalse(StorageManager.hasResults("charlie"));

		Result run = StorageManager.createExecution(charlie);
		// The workflow is deleted while a run of it exists, and the run is deleted afterwards.
		// Storing a new charlie must not bring back results under the old id.
		StorageManager.deleteWorkflow(charlie.id(), "charlie");
		StorageManager.deleteResult("charlie", run);
		assertFalse(StorageManager.hasResults("charlie"));
		StorageManager.storeWorkflow(workflow("charlie"));
		assertEquals(0, StorageManager.getResults(charlie.id()).length);
	}
}
