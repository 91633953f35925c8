package eu.pelviria.praxis.core.execution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result.Status;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ResultTest {

	private static final WorkflowID WORKFLOW = new WorkflowID("u1:demo");

	private static Result result(Status status) {
		Result result = new Result(WORKFLOW, new ExecutionID());
		result.setStatus(status);
		return result;
	}

	private static byte[] serialize(Result result) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(result);
		return bytes.toByteArray();
	}

	@Test
	public void xmlRoundTripEncodesNonPrintableValuesAndKeepsData() throws Exception {
		Result result = result(Status.OK);
		result.setResultForPrg("sort1", "output", "bell\u0007 and é");
		result.addInfoForPrg("sort1", "output", "more");
		result.setExecStatus("sort1", ProgramStatus.OK);
		result.getProgramInfo("sort1").start = new Date(1000);
		result.getProgramInfo("sort1").setOutputComponents("out", new String[] { "sort1", "out" });
		result.data = new ArrayList<>(Arrays.asList("a", "b"));
		result.setWorkflowXML("<workflow/>".getBytes());
		File file = File.createTempFile("result", ".xml");
		Facade_xml.write(result.toXMLDocument(), file);

		assertTrue(Files.readString(file.toPath()).contains("base64_encoded=\"true\""));
		Result read = new Result(file);
		assertTrue(read.pointsToTheSameExecutionThan(result));
		assertEquals(Status.OK, read.getStatus());
		assertEquals(ProgramStatus.OK, read.getExecStatus("sort1"));
		assertEquals("bell\u0007 and é\nmore", read.getProgramInfo("sort1").get("output"));
		assertEquals(new Date(1000), read.getProgramInfo("sort1").start);
		assertArrayEquals(new String[] { "sort1", "out" }, read.getProgramInfo("sort1").getOutputFileComponents("out"));
		assertEquals(result.data, read.data);
		assertEquals("<workflow/>", new String(read.getWorkflowXML()));
		assertEquals(result.getCreationDate(), read.getCreationDate());
	}

	@Test
	public void resultWithZipIsSerializedOnlyOnceReady() throws Exception {
		Result result = result(Status.RUNNING);
		result.setZipFile(new File("run.pxz"));
		try {
			serialize(result);
			fail("serialized without readyToSerialize()");
		} catch (NotSerializableException expected) {
		}
		result.readyToSerialize();
		Result read = (Result) new ObjectInputStream(new ByteArrayInputStream(serialize(result))).readObject();
		assertEquals(new File("run.pxz"), read.zipFile());
		try {
			serialize(result);
			fail("readyToSerialize() held for a second write");
		} catch (NotSerializableException expected) {
		}
	}

	@Test
	public void dumpContentWritesEachProgramsTrace() throws Exception {
		Result result = result(Status.OK);
		result.setResultForPrg("sort1", "command", "sort in");
		result.setResultForPrg("uniq1", "output", "");
		File dir = Files.createTempDirectory("dump").toFile();
		result.dumpContent(dir);

		assertEquals("-------\ncommand\n-------\nsort in\n\n", Files.readString(new File(dir, "sort1/sort1.exec_trace").toPath()));
		assertTrue(new File(dir, "uniq1/uniq1.exec_trace").isFile());
	}

	private static Status merged(Status mine, Status other) {
		Result result = result(mine);
		result.mergeWith(result(other));
		return result.getStatus();
	}

	@Test
	public void mergeWithStatusRules() {
		assertEquals(Status.ERROR, merged(Status.RUNNING, Status.ERROR));
		assertEquals(Status.OK, merged(Status.NOT_STARTED, Status.OK));
		assertEquals(Status.RUNNING, merged(Status.SUSPENDED, Status.RUNNING));
		assertEquals(Status.WARNING, merged(Status.OK, Status.WARNING));
		assertEquals(Status.WARNING, merged(Status.WARNING, Status.OK));
		assertEquals(Status.ERROR, merged(Status.WARNING, Status.ERROR));
		assertEquals(Status.CANCELLED, merged(Status.ERROR, Status.CANCELLED));
		assertEquals(Status.CANCELLED, merged(Status.CANCELLED, Status.ERROR));

		Result result = result(Status.RUNNING);
		Result other = result(Status.OK);
		other.setExecStatus("sort1", ProgramStatus.OK);
		result.mergeWith(other, false);
		assertEquals(Status.RUNNING, result.getStatus());
		assertEquals(ProgramStatus.OK, result.getExecStatus("sort1"));
		try {
			result.mergeWith(result(Status.NOT_STARTED));
			fail("merged a NOT_STARTED result");
		} catch (IllegalArgumentException expected) {
		}
		try {
			result.mergeWith(new Result(new WorkflowID("u2:demo"), new ExecutionID()));
			fail("merged another workflow's result");
		} catch (IllegalArgumentException expected) {
		}
	}
}
