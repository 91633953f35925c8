/*
 * Tests Process scheduling over four activities, each holding one program of the chain workflow in
 * workflow order. sort1 feeds uniq1, which feeds head1, and head2 stands alone.
 * updateActivitiesStatus returns the activities ready to start and passes errors and cancellations
 * down the chain. merge joins two activities' programs and results, and ExecutionSet moves
 * programs with their sequence numbers. getCurrentExecutionSummary folds the activities' states
 * into one Result. plan rebuilds everything before each test, so tests share no activity state.
 */
package eu.pelviria.praxis.core.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.pelviria.praxis.TestWorkflows;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result.Status;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProcessTest {

	private Process process;
	private List<Program> programs;
	/** sort1 -> uniq1 -> head1, and head2 */
	private Activity sort1, uniq1, head1, head2;

	@Before
	public void plan() throws Exception {
		Workflow workflow = new Workflow(new ByteArrayInputStream(TestWorkflows.chain("demo", "1").getBytes()),
				new Workflow.XMLWarnings(), true);
		programs = workflow.getPrograms();
		process = new Process(new ExecutionID(), "demo");
		// The context IDs are set before any activity exists. closed() builds results from the
		// same IDs, so they belong to this process's execution.
		process.getContext().workflowID = workflow.id();
		process.getContext().executionID = new ExecutionID();
		process.setResult(new Result(workflow.id(), process.getContext().executionID));
		Activity[] activities = new Activity[4];
		// Activities are indexed in program order: 0 sort1, 1 uniq1, 2 head1, 3 head2.
		for (int i = 0; i < 4; i++) {
			activities[i] = new Activity(process);
			activities[i].getExecutionSet().add(programs.get(i));
			process.addActivity(activities[i]);
		}
		sort1 = activities[0];
		uniq1 = activities[1];
		head1 = activities[2];
		head2 = activities[3];
	}

	private Result closed(Status status) {
		Result result = new Result(process.getContext().workflowID, process.getContext().executionID);
		result.setStatus(status);
		return result;
	}

	@Test
	public void activitiesWithoutActivePredecessorsAreActivated() {
		// At first only sort1 and head2 have no predecessor. Once sort1 is RUNNING it is no longer
		// returned, and once it closes OK uniq1 becomes ready.
		assertEquals(Arrays.asList(sort1, head2), process.updateActivitiesStatus());
		sort1.setState(Status.RUNNING);
		assertEquals(Arrays.asList(head2), process.updateActivitiesStatus());
		sort1.setResult(closed(Status.OK));
		assertEquals(Arrays.asList(uniq1, head2), process.updateActivitiesStatus());
	}

	@Test
	public void errorAndCancellationPropagateAlongTheChain() {
		// An error in sort1 marks uniq1 and head1 as ERROR, and records their programs as
		// NOT_EXECUTED. head2 does not depend on sort1 and stays NOT_STARTED.
		sort1.setResult(closed(Status.ERROR));
		assertEquals(Arrays.asList(head2), process.updateActivitiesStatus());
		assertEquals(Status.ERROR, head1.getState());
		assertEquals(ProgramStatus.NOT_EXECUTED, head1.getResult().getExecStatus("head1"));
		assertEquals(Status.ERROR, uniq1.getState());
		assertEquals(Status.NOT_STARTED, head2.getState());

		// The followers are reset so the same chain can be checked for cancellation, which is
		// passed on as CANCELLED rather than ERROR.
		uniq1.setState(Status.NOT_STARTED);
		head1.setState(Status.NOT_STARTED);
		sort1.setResult(closed(Status.CANCELLED));
		process.updateActivitiesStatus();
		assertEquals(Status.CANCELLED, uniq1.getState());
		assertEquals(Status.CANCELLED, head1.getState());
	}

	@Test
	public void mergeJoinsTwoActivitiesOfTheSamePlatform() {
		// sort1's result carries the OK status of its program into the merged activity.
		Result sorted = closed(Status.OK);
		sorted.setExecStatus("sort1", ProgramStatus.OK);
		sort1.setResult(sorted);
		Activity merged = process.merge(sort1, uniq1);

		// The merged activity takes both programs, and sort1 is emptied and detached from the
		// process. Lookups by program id or by program both reach the merged activity.
		assertTrue(merged.getExecutionSet().containsAll(programs.subList(0, 2)));
		assertEquals(0, sort1.getExecutionSet().size());
		assertNull(sort1.getContainer());
		assertSame(merged, process.activityContaining("uniq1"));
		assertSame(merged, process.activityContaining(programs.get(0)));
		assertEquals(ProgramStatus.OK, merged.getResult().getExecStatus("sort1"));
		// head1 now waits for the merged activity
		assertEquals(Arrays.asList(merged), Arrays.asList(head1.getPredecessors().toArray()));

		// head1 is given a new platform description, so it and head2 differ. Merging them is
		// refused with IllegalArgumentException.
		head1.getExecutionSet().setPlatform(new PlatformDescription());
		try {
			process.merge(head1, head2);
			fail("merged activities of two platforms");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aProgramMovesBetweenSetsWithItsSequence() {
		ExecutionSet from = sort1.getExecutionSet();
		// Adding a program to another set takes it out of its old set, and its sequence of 3 goes
		// with it. Sorted for execution it comes second, after head2. Adding it again returns
		// false, and removing it leaves the program with no set.
		from.getInfoForProgram(programs.get(0)).sequence = 3;
		ExecutionSet to = head2.getExecutionSet();
		to.add(programs.get(0));

		assertFalse(from.contains(programs.get(0)));
		assertSame(to, programs.get(0).getExecutionSet());
		assertEquals(3, to.getInfoForProgram(programs.get(0)).sequence);
		assertSame(programs.get(0), to.programsSortedForExecution()[1]);
		assertFalse(to.add(programs.get(0)));
		to.remove(programs.get(0));
		assertNull(programs.get(0).getExecutionSet());
	}

	@Test
	public void currentExecutionSummary() {
		// With only sort1 RUNNING, the summary shows it running and head2 UNSET, while the overall
		// status stays NOT_STARTED.
		sort1.setState(Status.RUNNING);
		Result running = process.getCurrentExecutionSummary();
		assertEquals(ProgramStatus.RUNNING, running.getExecStatus("sort1"));
		assertEquals(ProgramStatus.UNSET, running.getExecStatus("head2"));
		assertEquals(Status.NOT_STARTED, running.getStatus());

		for (Activity activity : Arrays.asList(sort1, uniq1, head1)) {
			activity.setResult(closed(Status.OK));
		}
		// Three activities closed OK and one closed ERROR give an ERROR summary, keeping head2's
		// program status.
		Result failed = closed(Status.ERROR);
		failed.setExecStatus("head2", ProgramStatus.ERROR);
		head2.setResult(failed);
		Result summary = process.getCurrentExecutionSummary();
		assertEquals(Status.ERROR, summary.getStatus());
		assertEquals(ProgramStatus.ERROR, summary.getExecStatus("head2"));

		// A process with no activities but a RUNNING result is summarised as ERROR.
		Process empty = new Process(new ExecutionID(), "empty");
		empty.setResult(closed(Status.RUNNING));
		assertEquals(Status.ERROR, empty.getCurrentExecutionSummary().getStatus());
	}
}
