/*
 * Drives the graph editor's Canvas without a display. Each test writes the chain workflow under a
 * fresh name and opens it in a WorkflowPanel. It then checks box layout, selection, dragging,
 * result display and painting by rendering the canvas into an 800 by 500 image and sampling
 * pixels. Before each test the static exclamation and gears icons in Common are replaced by icons
 * that only record where they were painted, so tests can count and locate them. Mouse input goes
 * through the canvas's pressed, dragged and released methods directly rather than through AWT
 * events.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.TestWorkflows;
import eu.pelviria.praxis.client.StorageManager;
import eu.pelviria.praxis.client.ui.Common;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas, headless, painted onto an image.
 */
public class CanvasTest {

	private static File workspace;
	/**
	 * A new name from System.nanoTime for each test, because the workspace is shared by the whole
	 * class and one test saves its workflow.
	 */
	private String name;
	private WorkflowPanel panel;
	private Canvas canvas;
	/** Where the exclamation and gears icons were painted */
	private final List<Point> exclamations = new ArrayList<>();
	private final List<Point> gears = new ArrayList<>();

	@BeforeClass
	public static void headless() throws Exception {
		// The property is set before any panel is built, so AWT starts up headless.
		System.setProperty("java.awt.headless", "true");
		workspace = TestWorkflows.workspace();
	}

	/**
	 * A 16 by 16 icon that draws nothing and appends each painting position to the given list.
	 */
	private static Icon recording(List<Point> places) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				places.add(new Point(x, y));
			}

			public int getIconWidth() {
				return 16;
			}

			public int getIconHeight() {
				return 16;
			}
		};
	}

	@Before
	public void open() throws Exception {
		// The icons in Common are static and replaced before every test. The lists they fill are
		// instance fields, and JUnit 4 creates a fresh test instance for each test method, so each
		// test starts with empty lists.
		Common.EXCLAMATION_ICON = recording(exclamations);
		Common.GEARS_ICON = recording(gears);
		name = "w" + System.nanoTime();
		TestWorkflows.store(workspace, name, "1");
		panel = new WorkflowPanel(StorageManager.getWorkflow(name, new Workflow.XMLWarnings()));
		canvas = panel.canvas;
	}

	private BufferedImage paint() {
		BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
		// The canvas is sized to the image before painting, so it paints over the whole 800 by 500
		// area.
		canvas.setSize(800, 500);
		canvas.paint(image.getGraphics());
		return image;
	}

	private CanvasProgram box(String prgID) {
		for (CanvasProgram box : canvas.programs) {
			if (box.getProgram().getProgramID().equals(prgID)) {
				return box;
			}
		}
		return null;
	}

	private Color inside(BufferedImage image, String prgID) {
		Rectangle r = box(prgID).rectangle;
		// Reads one pixel 10 right of and 12 below the box's top left corner, inside the box, to
		// get its fill colour.
		return new Color(image.getRGB(r.x + 10, r.y + 12));
	}

	/** The dark pixels of the box's rows from top + from to top + to */
	private static int dark(BufferedImage image, Rectangle box, int from, int to) {
		// Counts pixels whose red component is below 100. The scan covers the rows from box.y +
		// from up to box.y + to - 1 and the box's width less 2 pixels on each side.
		int dark = 0;
		for (int y = box.y + from; y < box.y + to; y++) {
			for (int x = box.x + 2; x < box.x + box.width - 2; x++) {
				dark += new Color(image.getRGB(x, y)).getRed() < 100 ? 1 : 0;
			}
		}
		return dark;
	}

	@Test
	public void openAWorkflow() {
		assertEquals(4, canvas.programs.size());
		assertEquals(2, canvas.links.size());
		CanvasProgram sort1 = box("sort1");
		// sort1 keeps the position stored in the workflow file.
		assertEquals(new Point(20, 60), sort1.rectangle.getLocation());
		// boxes are sized by their names and by their rows of activated inputs and outputs
		assertTrue(sort1.rectangle.width >= eu.pelviria.praxis.client.ui.Utils.textDimension(null, sort1.font, "sort1").width + 63);
		// The width is at least the name's text width plus 63 and is rounded to a whole number of
		// size units.
		assertEquals(0, sort1.rectangle.width % Canvas.getSizeUnit());
		assertTrue(sort1.rectangle.height > CanvasProgram.IO_OFFSET);
		assertEquals(1, box("head2").activatedInputs().size());

		// Setting head2's fourth parameter to "many" leaves head2 as the one box that gets the
		// exclamation icon below.
		box("head2").getProgram().getParameters().get(3).setData("many");
		BufferedImage image = paint();
		assertEquals(Common.PROGRAM_BACKGROUND_COLOR, inside(image, "sort1"));
		// the first line of sort1's annotation, and the provider name on every box
		assertTrue(dark(image, sort1.rectangle, 23, 30) > 0);
		assertEquals(0, dark(image, box("uniq1").rectangle, 23, 30));
		assertTrue(dark(image, box("uniq1").rectangle, 34, 44) > 0);
		// the exclamation icon is on the top right of the one program not ready
		assertEquals(1, exclamations.size());
		Rectangle head2 = box("head2").rectangle;
		// The icon is 16 high, so y + 8 is its vertical middle. That point lies inside head2, and
		// its x lies past head2's centre.
		assertTrue(head2.contains(exclamations.get(0).x, exclamations.get(0).y + 8));
		assertTrue(exclamations.get(0).x > head2.x + head2.width / 2);
		// the link from uniq1 is drawn into head1's input
		EntityIOPoint input = box("head1").inputs.get(0);
		// Five pixels left of head1's left edge, at its input's height, the link drawn into that
		// input is black.
		assertEquals(Color.BLACK, new Color(image.getRGB(box("head1").rectangle.x - 5, input.y)));
	}

	@Test
	public void selectAndMove() throws Exception {
		CanvasProgram sort1 = box("sort1"), uniq1 = box("uniq1");
		// (25, 65) lies inside sort1, which sits at (20, 60). With true, a press adds to the
		// selection, and a second press with true on uniq1 takes it out again.
		canvas.pressed(new Point(25, 65), false);
		canvas.released();
		assertTrue(canvas.selection.contains(sort1));
		assertEquals(CanvasObject.State.IsFocused, sort1.getState());
		canvas.pressed(new Point(225, 65), true);
		canvas.released();
		assertEquals(2, canvas.selection.size());
		canvas.pressed(new Point(225, 65), true);
		assertFalse(canvas.selection.contains(uniq1));
		assertEquals(CanvasObject.State.Normal, uniq1.getState());

		// a rubber band from empty ground selects the programs inside it, drawn dashed meanwhile
		canvas.pressed(new Point(5, 5), false);
		assertTrue(canvas.selection.isEmpty());
		canvas.dragged(new Point(700, 200));
		assertEquals(CanvasSelection.State.Creation, canvas.selection.getState());
		BufferedImage image = paint();
		assertEquals(Color.BLACK, new Color(image.getRGB(5, 101)));
		assertEquals(Color.WHITE, new Color(image.getRGB(5, 105)));
		canvas.released();
		// The band spans (5, 5) to (700, 200). head2 is left out, since its box starts at y 240
		// (it never moves below) and lies below the band's bottom edge at y 200.
		assertEquals(3, canvas.selection.size());
		assertFalse(canvas.selection.contains(box("head2")));

		// dragging moves the selection, and the links follow
		int inputY = box("head1").inputs.get(0).y;
		canvas.pressed(new Point(25, 65), false);
		// The drag moves by (20, 30): sort1 goes from (20, 60) to (40, 90), and head1's input
		// point moves down 30. head2 is not selected, so it stays at (220, 240).
		canvas.dragged(new Point(45, 95));
		assertTrue(canvas.selection.isMoving());
		assertEquals(CanvasObject.State.IsMoving, canvas.links.get(0).state);
		// While moving, the box is painted in the moving colour and the attached link is in
		// IsMoving. On release both go back to focused and normal.
		assertEquals(Common.PROGRAM_MOVING_COLOR, inside(paint(), "sort1"));
		canvas.released();
		assertEquals(CanvasObject.State.IsFocused, sort1.getState());
		assertEquals(CanvasObject.State.Normal, canvas.links.get(0).state);
		assertEquals(new Point(40, 90), sort1.rectangle.getLocation());
		assertEquals(inputY + 30, box("head1").inputs.get(0).y);
		assertEquals(new Point(220, 240), box("head2").rectangle.getLocation());

		// save writes the moved positions to the workflow file. Reloading shows program 0, sort1,
		// at (40, 90) and program 3, head2, still at x 220.
		panel.save();
		Workflow saved = StorageManager.getWorkflow(name, new Workflow.XMLWarnings());
		assertEquals(40, saved.getPrograms().get(0).getX());
		assertEquals(90, saved.getPrograms().get(0).getY());
		assertEquals(220, saved.getPrograms().get(3).getX());
	}

	@Test
	public void consultAResult() throws Exception {
		Workflow workflow = StorageManager.getWorkflow(name, new Workflow.XMLWarnings());
		Result result = StorageManager.createExecution(workflow);
		// The statuses and sort1's output components are set by hand, with no run. updateResult
		// then notifies the panel.
		result.setExecStatus("sort1", ProgramStatus.OK);
		result.setExecStatus("uniq1", ProgramStatus.ERROR);
		result.setExecStatus("head1", ProgramStatus.RUNNING);
		result.getProgramInfo("sort1").setOutputComponents("out", new String[] { "sort1", "out" });
		StorageManager.updateResult(result);
		// after the refreshes that the storage queued on the Swing thread
		SwingUtilities.invokeAndWait(() -> panel.choice.setSelectedIndex(1));

		assertSame(result, panel.getCurrentResult());
		assertEquals(Canvas.State.CONSULTING_RESULTS, canvas.state);
		assertEquals(CanvasObject.State.ExecInProgress, box("head1").getState());
		assertEquals(1, canvas.results.size());
		// Only sort1's out output was given components, so there is one result marker. It is
		// attached to sort1's first output and named with the file's full path under the execution
		// directory.
		assertSame(box("sort1").outputs.get(0), canvas.results.get(0).ioPoint);
		assertEquals(new File(StorageManager.resultDirectory(name, result.executionID()), "sort1/out").getPath(), canvas.results.get(0).name);
		BufferedImage image = paint();
		assertEquals(Common.RESULTS_PROGRAM_OK, inside(image, "sort1"));
		assertEquals(Common.RESULTS_PROGRAM_ERROR, inside(image, "uniq1"));
		assertEquals(Common.PROGRAM_EXEC_IN_PROGRESS_COLOR, inside(image, "head1"));
		// head2 has no status yet: unknown
		assertEquals(Common.RESULTS_PROGRAM_UNKNOWN, inside(image, "head2"));
		// Only head1 is RUNNING, and the gears icon is painted once, inside its box.
		assertEquals(1, gears.size());
		assertTrue(box("head1").rectangle.contains(gears.get(0)));

		// Going back to index 0 returns to editing and drops the result markers.
		panel.choice.setSelectedIndex(0);
		assertEquals(Canvas.State.EDITING_WORKFLOW, canvas.state);
		assertEquals(0, canvas.results.size());
	}

	@Test
	public void selectionRules() {
		// A one element array lets the lambda listener count notifications.
		int[] notified = new int[1];
		canvas.selection.addChangeListener(e -> notified[0]++);
		CanvasProgram sort1 = box("sort1"), uniq1 = box("uniq1");

		canvas.selection.clear();
		// clear notifies its listeners, as the count of one shows.
		assertEquals(1, notified[0]);
		// With true, add toggles: the second add of sort1 removes it, leaving uniq1 first and
		// sort1 Normal. With false, add replaces the whole selection, so only sort1 remains and
		// uniq1 goes back to Normal.
		canvas.selection.add(sort1, true);
		canvas.selection.add(uniq1, true);
		canvas.selection.add(sort1, true);
		assertSame(uniq1, canvas.selection.first());
		assertEquals(CanvasObject.State.Normal, sort1.getState());
		canvas.selection.add(sort1, false);
		assertEquals(1, canvas.selection.size());
		assertEquals(CanvasObject.State.Normal, uniq1.getState());

		assertFalse(canvas.selection.isMoving());
		// Setting the selection's state to IsMoving also sets the link attached to sort1. clear
		// notifies once more and puts everything back to Normal.
		canvas.selection.setObjectsState(CanvasObject.State.IsMoving);
		assertTrue(canvas.selection.isMoving());
		assertEquals(CanvasObject.State.IsMoving, canvas.links.get(0).state);
		notified[0] = 0;
		canvas.selection.clear();
		assertEquals(1, notified[0]);
		assertEquals(CanvasObject.State.Normal, sort1.getState());
		assertFalse(canvas.selection.isMoving());
	}
}
