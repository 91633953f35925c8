package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.core.execution.ProgramResult;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Draws a workflow: a box per program, a line per link and the workflow's annotation; when
 * consulting a result, a marker on each output that has a file. Boxes are selected with the mouse
 * and dragged with their links.
 */
public class Canvas extends JPanel {

	private static final long serialVersionUID = 1L;

	public enum State { EDITING_WORKFLOW, CONSULTING_RESULTS }

	static final Stroke STANDARD_STROKE = new BasicStroke(1);
	static final Stroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
			new float[] { 4, 4 }, 0);

	State state = State.EDITING_WORKFLOW;
	private final WorkflowPanel workflowPanel;
	final CanvasSelection selection = new CanvasSelection(this);
	final List<CanvasProgram> programs = new ArrayList<>();
	final List<CanvasLink> links = new ArrayList<>();
	final List<CanvasResult> results = new ArrayList<>();
	private final CanvasWorkflowAnnotation annotation = new CanvasWorkflowAnnotation(this);
	/** Where the mouse was last pressed or dragged to */
	private Point last;

	public Canvas(WorkflowPanel workflowPanel) {
		this.workflowPanel = workflowPanel;
		setBackground(Color.WHITE);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pressed(e.getPoint(), e.isControlDown());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				dragged(e.getPoint());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				released();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * This is 10 pixels.
	 */
	static int getSizeUnit() {
		return 10;
	}

	WorkflowPanel getWorkflowPanel() {
		return workflowPanel;
	}

	/**
	 * Shows the workflow's programs and links; with a result, the programs whose status is
	 * RUNNING are in progress and each output with a file in the result has a marker.
	 */
	public void show(Workflow workflow, State state, Result result) {
		this.state = state;
		// The selection and objects belong to the previous workflow, so they are dropped before
		// the canvas is rebuilt.
		selection.clear();
		programs.clear();
		links.clear();
		results.clear();
		// The map goes from each output parameter to its point. It is filled for every program
		// before any link is made, so an input can find the output of a program listed after its
		// own.
		Map<Parameter, EntityIOPoint> outputs = new HashMap<>();
		for (Program prg : workflow.getPrograms()) {
			CanvasProgram box = new CanvasProgram(this, prg.getX(), prg.getY(), null);
			box.setProgram(prg);
			box.updateIO();
			programs.add(box);
			for (EntityIOPoint output : box.outputs) {
				outputs.put(output.getParameter(), output);
			}
			if (result != null && result.getExecStatus(prg.getProgramID()) == ProgramResult.ProgramStatus.RUNNING) {
				box.setState(CanvasObject.State.ExecInProgress);
			}
		}
		for (CanvasProgram box : programs) {
			for (EntityIOPoint input : box.inputs) {
				// An input whose feeding output is not on this canvas gets no link.
				EntityIOPoint output = outputs.get(input.getParameter().getPrgInput());
				if (output != null) {
					links.add(new CanvasLink(output, input));
				}
			}
			// With no result, or no information for this program, the program gets no markers.
			ProgramResult info = result != null ? result.getProgramInfo(box.program.getProgramID()) : null;
			if (info == null) {
				continue;
			}
			for (EntityIOPoint output : box.outputs) {
				String[] file = info.getOutputFileComponents(output.getParameter().getDescription().getId());
				if (file != null) {
					// The file's components are joined under the workflow's current directory. For
					// example, {"out", "a.txt"} gives currentDirectory/out/a.txt.
					results.add(new CanvasResult(this, output, new File(workflow.currentDirectory, String.join(File.separator, file)).getPath()));
				}
			}
		}
		repaint();
	}

	/** Writes the place of each box back into its program */
	void storePlaces() {
		// Only the top-left corner is written back; the size is not.
		for (CanvasProgram box : programs) {
			box.program.setLocation(box.rectangle.x, box.rectangle.y);
		}
	}

	void setEntityLinksToState(CanvasEntity entity, CanvasObject.State state) {
		for (CanvasLink link : links) {
			if (link.from.getEntity() == entity || link.to.getEntity() == entity) {
				link.state = state;
			}
		}
	}

	/**
	 * Markers are tested first because they lie over boxes. Programs are tested from last to first
	 * because later boxes are drawn on top, so the topmost box wins. The annotation comes last.
	 */
	private CanvasObject objectAt(Point p) {
		for (CanvasResult marker : results) {
			if (marker.rectangle.contains(p)) {
				return marker;
			}
		}
		for (int i = programs.size() - 1; i >= 0; i--) {
			if (programs.get(i).rectangle.contains(p)) {
				return programs.get(i);
			}
		}
		return annotation.rectangle.contains(p) ? annotation : null;
	}

	/** Selects the object pressed, ctrl toggling it; on empty ground, starts a rubber band */
	void pressed(Point p, boolean toggle) {
		// This is set here so that the first drag moves from the press point.
		last = p;
		CanvasObject o = objectAt(p);
		if (o == null) {
			selection.clear();
			selection.setBounds(p.x, p.y, 0, 0);
			selection.setState(CanvasSelection.State.Creation);
		} else if (toggle) {
			selection.add(o, true);
		} else if (!selection.contains(o)) {
			selection.add(o, false);
		}
	}

	/** Stretches the rubber band, or moves the selected programs */
	void dragged(Point p) {
		if (selection.getState().equals(CanvasSelection.State.Creation)) {
			// The width and height go negative when the band is dragged up or to the left.
			// released() normalises them.
			selection.setSize(p.x - selection.x, p.y - selection.y);
		} else if (!selection.isEmpty()) {
			// The moving state is set once, at the first drag of a move.
			if (!selection.isMoving()) {
				selection.setObjectsState(CanvasObject.State.IsMoving);
			}
			for (CanvasObject o : selection.getObjects()) {
				if (o instanceof CanvasProgram) {
					// the size stays; the points follow so that the links do
					o.rectangle.translate(p.x - last.x, p.y - last.y);
					((CanvasProgram) o).updateLocations();
				}
			}
		}
		last = p;
		repaint();
	}

	/** Selects the programs inside the rubber band, or ends a move */
	void released() {
		if (selection.getState().equals(CanvasSelection.State.Creation)) {
			// Starting from a zero-sized rectangle and adding the opposite corner gives a
			// non-negative size whichever way the band was drawn. For example, x 100 with width
			// -40 gives x 60 and width 40.
			Rectangle band = new Rectangle(selection.getLocation());
			band.add(selection.x + selection.width, selection.y + selection.height);
			for (CanvasProgram box : programs) {
				// Only boxes lying wholly inside the band are selected.
				if (band.contains(box.rectangle)) {
					selection.add(box, true);
				}
			}
			selection.setState(CanvasSelection.State.Normal);
			selection.setBounds(-1, -1, 0, 0);
		} else if (selection.isMoving()) {
			// validate resizes each moved object and lays out its points again.
			selection.setObjectsState(CanvasObject.State.IsFocused);
			for (CanvasObject o : selection.getObjects()) {
				o.validate();
			}
			for (CanvasLink link : links) {
				// Every link goes back to Normal, not only the links of the moved boxes.
				link.state = CanvasObject.State.Normal;
			}
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		for (CanvasLink link : links) {
			link.draw(g);
		}
		for (CanvasProgram box : programs) {
			// moving boxes are drawn by the selection, on top
			if (!(selection.isMoving() && selection.contains(box))) {
				box.draw(g);
			}
		}
		annotation.draw(g);
		for (CanvasResult marker : results) {
			marker.draw(g);
		}
		// The selection draws on a copy, so its colour and stroke do not change g. The copy is
		// disposed to release it.
		Graphics selectionGraphics = g.create();
		selection.draw(selectionGraphics);
		selectionGraphics.dispose();
	}
}
