package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.File;
import java.util.LinkedList;

/**
 * Runs the queued activities, one at a time, on its own thread, with the programs of each on the
 * platform the loop was made with.
 */
public class ExecutionLoop {

	private final PlatformDescription platform;
	private final LinkedList<Activity> queue = new LinkedList<>();

	public ExecutionLoop(PlatformDescription platform) {
		this.platform = platform;
		Thread thread = new Thread(this::loop, "execution loop");
		// A daemon thread does not keep the JVM running; activities still queued at exit are never
		// run.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Creates the process of a result whose workflow and input files were unpacked in the working
	 * directory, and starts it. A process with nothing to run is closed at once.
	 */
	public Process execute(Result result, File workingDirectory, ExecutionObject.Requester requester) {
		Process process = new Process(result.executionID(), result.workflowID().name());
		process.getContext().workflowID = result.workflowID();
		process.getContext().executionID = result.executionID();
		process.getContext().setWorkingDirectory(workingDirectory);
		process.setResult(result);
		process.setRequester(requester);
		if (!process.start(this)) {
			process.setState(process.getCurrentExecutionSummary().getStatus());
		}
		return process;
	}

	/** Queues an activity that has not started, unless it is queued already */
	public synchronized void add(Activity activity) {
		// Rejects running or finished activities, and adding a queued one again queues it once.
		if (activity.getState() == Result.Status.NOT_STARTED && !queue.contains(activity)) {
			queue.add(activity);
			notifyAll();
		}
	}

	private synchronized Activity next() throws InterruptedException {
		while (queue.isEmpty()) {
			wait();
		}
		Activity activity = queue.removeFirst();
		// Marked RUNNING under the lock, so an add racing with this take sees it started and does
		// not queue it again.
		activity.setState(Result.Status.RUNNING);
		return activity;
	}

	private void loop() {
		while (true) {
			Activity activity;
			try {
				activity = next();
			} catch (InterruptedException e) {
				// An interrupt while waiting ends the thread for good.
				return;
			}
			Process process = activity.getContainer();
			// The result is set before the next steps are activated; the process state is updated
			// only once the process is closed.
			activity.setResult(run(activity, process.getContext()));
			process.activateNextSteps(this);
			if (process.isClosed()) {
				process.setState(process.getCurrentExecutionSummary().getStatus());
			}
		}
	}

	/**
	 * An activity with disconnected or invalid input files fails; else its programs run in
	 * order until one fails, and the ones after it are not executed.
	 */
	private Result run(Activity activity, Process.ProcessContext context) {
		Result result = new Result(context.workflowID, context.executionID);
		boolean badInputs = activity.hasDisconnectedInputFiles() || activity.hasInvalidInputFiles();
		// The status starts as ERROR with bad inputs, else turns ERROR at the first program that
		// does not return OK.
		result.setStatus(badInputs ? Result.Status.ERROR : Result.Status.OK);
		for (Program prg : activity.getExecutionSet().programsSortedForExecution()) {
			if (badInputs) {
				result.setExecStatus(prg.getProgramID(), ProgramStatus.ERROR);
			} else if (result.getStatus() == Result.Status.ERROR) {
				// With programs A, B and C and B failing, A and B run and C is marked
				// NOT_EXECUTED.
				result.setExecStatus(prg.getProgramID(), ProgramStatus.NOT_EXECUTED);
			} else if (platform.execute(prg, context, result) != ProgramStatus.OK) {
				result.setStatus(Result.Status.ERROR);
			}
		}
		return result;
	}
}
