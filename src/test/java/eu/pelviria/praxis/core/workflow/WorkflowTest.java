/*
 * Checks that a workflow read from XML comes back unchanged after a save and a second read, that
 * an unknown parameter or a bad enum value only warns, and that a bad boolean stops the read. It
 * also checks that an unresolved link leaves an input disconnected, and that only activated
 * parameters decide readiness. The helpers parse a UTF-8 string into a Workflow, save one back to
 * a string, and find a parameter by program and ref id. Most tests edit the XML from
 * TestWorkflows.chain with string replacements before reading it.
 */
package eu.pelviria.praxis.core.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.TestWorkflows;
import eu.pelviria.praxis.common.InvalidXMLException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WorkflowTest {

	/**
	 * Problems that do not stop the read are collected in warnings; a fatal one throws
	 * InvalidXMLException instead.
	 */
	static Workflow read(String xml, Workflow.XMLWarnings warnings) throws InvalidXMLException {
		return new Workflow(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), warnings, false);
	}

	static String write(Workflow workflow) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workflow.save(out, true);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Searches every program's parameters and returns null when nothing matches, which lets a test
	 * prove a parameter was dropped.
	 */
	static Parameter parameter(Workflow workflow, String prgID, String ref_id) {
		for (Program prg : workflow.getPrograms()) {
			for (Parameter p : prg.getParameters()) {
				if (prg.getProgramID().equals(prgID) && p.ref_id.equals(ref_id)) {
					return p;
				}
			}
		}
		return null;
	}

	@Test
	public void writtenAndReadBackTheSame() throws Exception {
		Workflow.XMLWarnings warnings = new Workflow.XMLWarnings();
		Workflow workflow = read(TestWorkflows.chain("demo", "1"), warnings);
		String written = write(workflow);
		// The same warnings object serves both reads, so the isEmpty check below covers the first
		// parse and the reparse.
		Workflow again = read(written, warnings);

		// The two saved texts are compared as strings, so any field lost or reordered in the round
		// trip shows up here.
		assertEquals(written, write(again));
		assertTrue(warnings.isEmpty());
		assertEquals(workflow.id(), again.id());
		assertEquals(4, again.getPrograms().size());
		assertEquals(220, again.getPrograms().get(3).getX());
		assertEquals("sort the words\nthen count them", again.getPrograms().get(0).getAnnotation());
		// workflow input, program links, and each parameter type the catalog has
		assertSame(again.getInputWithId("1"), parameter(again, "sort1", "in").getInput());
		assertSame(parameter(again, "uniq1", "out"), parameter(again, "head1", "in").getPrgInput());
		assertEquals("sort1.out", parameter(again, "sort1", "out").output_xml_id());
		assertEquals("-c", parameter(again, "head2", "unit").getItem().getId());
		assertEquals("0", parameter(again, "sort1", "reverse").getData());
		assertEquals("2", parameter(again, "head2", "bytes").getData());
		assertEquals("1", parameter(again, "sort1", "key").getData());
	}

	@Test
	public void unknownParameterAndEnumValueWarnAndTakeTheDefault() throws Exception {
		// The first replacement gives sort's order an invalid value; the second puts an undeclared
		// bogus parameter just before head's lines.
		String xml = TestWorkflows.chain("demo", "1")
				.replace("<data>-d</data>", "<info name=\"order\" value=\"weird\"/><data>-z</data>")
				.replace("<parameter idref=\"lines\">", "<parameter idref=\"bogus\"><info name=\"bogus\" value=\"3\"/><data>3</data></parameter><parameter idref=\"lines\">");
		Workflow.XMLWarnings warnings = new Workflow.XMLWarnings();
		Workflow workflow = read(xml, warnings);

		// Warnings are joined by newlines in the order they were raised during the read.
		assertEquals("Program sort: parameter order has the invalid value weird; it takes its default, dictionary.\n"
				+ "Program coreutils head declares the unknown parameter bogus (value 3); it is left out.", warnings.toString());
		assertEquals("-d", parameter(workflow, "sort1", "order").getItem().getId());
		assertNull(parameter(workflow, "head1", "bogus"));
		// a parameter missing from the file takes its description's default
		assertEquals("10", parameter(workflow, "head2", "lines").getData());
	}

	@Test(expected = InvalidXMLException.class)
	public void invalidBooleanFailsTheRead() throws Exception {
		// A boolean value that is not accepted is fatal, unlike the bad enum value above.
		read(TestWorkflows.chain("demo", "1").replace("<data>false</data>", "<data>maybe</data>"), new Workflow.XMLWarnings());
	}

	@Test
	public void unresolvedLinkLeavesTheInputDisconnected() throws Exception {
		// No program output is named nowhere.out, so head1's input finds no source.
		Workflow workflow = read(TestWorkflows.chain("demo", "1").replace("<data>uniq1.out</data>", "<data>nowhere.out</data>"),
				new Workflow.XMLWarnings());

		Program head1 = workflow.getPrograms().get(2);
		assertEquals(1, head1.getDisconnectedInputFiles().size());
		assertFalse(head1.isReadyForExecution());
	}

	@Test
	public void activationValidityAndCompatibilityRules() throws Exception {
		Workflow workflow = read(TestWorkflows.chain("demo", "1"), new Workflow.XMLWarnings());
		// head2's unit is bytes: its line count is deactivated, its byte count activated
		assertFalse(parameter(workflow, "head2", "lines").isActivated());
		assertTrue(parameter(workflow, "head2", "bytes").isActivated());
		assertTrue(parameter(workflow, "head1", "lines").isActivated());
		assertTrue(workflow.getPrograms().get(3).isReadyForExecution());

		// an invalid value of a deactivated parameter does not matter, of an activated one it does
		parameter(workflow, "head2", "lines").setData("x");
		assertTrue(workflow.getPrograms().get(3).isReadyForExecution());
		parameter(workflow, "head2", "bytes").setData("x");
		assertFalse(workflow.getPrograms().get(3).isReadyForExecution());
		// Here sort1's reverse flag, read back as 0, gets 2, which it does not accept.
		parameter(workflow, "sort1", "reverse").setData("2");
		assertFalse(workflow.getPrograms().get(0).isReadyForExecution());

		assertTrue(parameter(workflow, "sort1", "out").isCompatibleWith(parameter(workflow, "uniq1", "in")));
		// An input cannot feed another input.
		assertFalse(parameter(workflow, "uniq1", "in").isCompatibleWith(parameter(workflow, "head1", "in")));
		// An output file cannot feed the key parameter, which takes plain data.
		assertFalse(parameter(workflow, "sort1", "out").isCompatibleWith(parameter(workflow, "sort1", "key")));
	}
}
