/*
 * STAND-IN for the execution platform, the machines the execution server commands: it runs each
 * program on this machine, through sh -c in the process's working folder.
 */
package eu.pelviria.praxis.server.execution.platform;

import eu.pelviria.praxis.core.execution.ProgramResult;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Process;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class PlatformDescription {

	/**
	 * Runs the program's command line, each {parameter id} replaced by the parameter's value: its
	 * file path for an input or an output (an output file lives in resultsDirectory()/&lt;program
	 * id&gt;/), nothing for a parameter that is not activated. Exit 0 gives OK, else ERROR; the
	 * status, start, end, command, output and output files go into the result.
	 */
	public ProgramStatus execute(Program prg, Process.ProcessContext context, Result result) {
		String prgID = prg.getProgramID();
		ProgramResult info = result.getProgramInfo(prgID, true);
		new File(context.resultsDirectory(), prgID).mkdirs();
		String command = prg.getDescription().getCommand();
		for (Parameter p : prg.getParameters()) {
			String id = p.getDescription().getId();
			if (p.isOutput()) {
				info.setOutputComponents(id, new String[] { prgID, id });
			}
			command = command.replace("{" + id + "}", p.isActivated() ? value(p, context) : "");
		}
		result.setResultForPrg(prgID, "command", command);
		info.start = new Date();
		ProgramStatus status;
		try {
			java.lang.Process shell = new ProcessBuilder("sh", "-c", command).directory(context.workingDirectory())
					.redirectErrorStream(true).start();
			result.setResultForPrg(prgID, "output", new String(shell.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			status = shell.waitFor() == 0 ? ProgramStatus.OK : ProgramStatus.ERROR;
		} catch (IOException | InterruptedException e) {
			result.setResultForPrg(prgID, "output", e.toString());
			status = ProgramStatus.ERROR;
		}
		info.end = new Date();
		result.setExecStatus(prgID, status);
		return status;
	}

	private static String value(Parameter p, Process.ProcessContext context) {
		if (p.isOutput()) {
			return quote(new File(new File(context.resultsDirectory(), p.getProgram().getProgramID()),
					p.getDescription().getId()).getPath());
		}
		if (p.isInput() && p.getPrgInput() != null) {
			return value(p.getPrgInput(), context);
		}
		if (p.isInput()) {
			String paths = "";
			for (String path : p.getInput() != null ? p.getInput().filepaths() : new String[0]) {
				paths += " " + quote(path);
			}
			return paths.trim();
		}
		return quote(p.getItem() != null ? p.getItem().getId() : p.getData());
	}

	/** The value as one word of sh */
	private static String quote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
