package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.io.File;
import java.util.logging.Level;

/**
 * Plans a process: one activity per program of the workflow in its working folder.
 */
public class WorkflowPlanner {

	/**
	 * One shared planner; it holds no state.
	 */
	public static final WorkflowPlanner planner = new WorkflowPlanner();

	/** A workflow that cannot be read leaves the process without activities */
	public void plan(Process process) {
		File dir = process.getContext().workingDirectory();
		File[] files = dir.listFiles((d, name) -> name.endsWith(Configuration.get("file_extension")));
		// Zero files, several files or a folder that cannot be listed leave the process without
		// activities.
		if (files == null || files.length != 1) {
			Log.log.severe("No single workflow file to plan in " + dir);
			return;
		}
		try {
			// Read as executed, so the workflow's current directory is the working folder.
			Workflow workflow = new Workflow(files[0], new Workflow.XMLWarnings(), true);
			for (Program prg : workflow.getPrograms()) {
				// One activity per program, in the workflow's order.
				Activity activity = new Activity(process);
				activity.getExecutionSet().add(prg);
				process.addActivity(activity);
			}
		} catch (InvalidXMLException e) {
			Log.log.log(Level.SEVERE, "Unable to read the workflow to plan in " + dir, e);
		}
	}
}
