/*
 * Draws a workflow program as a rounded box on the graph-editor canvas, with its input points
 * along the left edge and its output points along the right, and lays those points out. updateIO
 * builds one EntityIOPoint per input and output parameter, passes them to setIO, sizes the width
 * from the widest label and validates. updateLocations then places only the activated points in
 * rows below a fixed top offset. getHeight refreshes the static input_height and output_height
 * from the canvas font metrics, and updateLocations and drawIO read these shared values, which
 * stay zero until getHeight first runs. The fill colour comes from the entity state or, while the
 * canvas shows results, from the program's execution status.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.Common;
import eu.pelviria.praxis.client.ui.Utils;
import eu.pelviria.praxis.client.ui.dialog.AnnotationDialog;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.core.execution.ProgramResult;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.LinkedList;

public class CanvasProgram extends CanvasEntity implements Cloneable {

	/**
	 * Sizes are multiples of the canvas size unit; computeWidth clamps the width between the two
	 * width limits, and getHeight returns MINIMAL_HEIGHT while the I/O lists are not yet set.
	 */
	protected final static int MINIMAL_WIDTH = Canvas.getSizeUnit() * 3;
	protected final static int MAXIMAL_WIDTH = Canvas.getSizeUnit() * 20;
	protected final static int MINIMAL_HEIGHT = Canvas.getSizeUnit() * 3;
	protected final static int MAXIMAL_HEIGHT = Canvas.getSizeUnit() * 20;

	protected final static int IOPOINT_SEP = 10; // separation between I/O points
	protected final static int IO_OFFSET = 50; // I/O points offset from top

	protected final static int BOTTOM_MARGIN = 0;

	protected Program program;

	protected static Font input_font = Font.decode("Dialog-10");
	protected static Font output_font = Font.decode("Dialog-Italic-10");

	/**
	 * Shared by every instance and overwritten on each getHeight call, so all programs use the
	 * last measured heights.
	 */
	protected static int input_height;
	protected static int output_height;

	/**
	 * Whether the provider name is drawn below the program's name
	 */
	public static boolean DRAW_PROVIDER_NAME = true;

	protected static Font providerFont = Font.decode("Dialog-ITALIC-10");

	public CanvasProgram(Canvas canvas, int x, int y, String name) {
		super(canvas, x, y, name);
	}

	// ////////////////// BEGIN ORIENTATION AREA /////////////////////////////
	@Override
	protected int getWidth() {
		// Returns -1 while no rectangle exists yet.
		if (rectangle != null)
			return rectangle.width;
		else
			return -1;
	}

	/**
	 * Takes the widest of the name plus 63 pixels of padding and each activated label plus 6
	 * pixels and one size unit, then rounds up to the next multiple of the unit and clamps. With a
	 * unit of 10 and a name 100 wide: 163 becomes 170. An exact multiple still gains a unit, so
	 * 160 becomes 170.
	 */
	protected int computeWidth() {

		int size_unit = Canvas.getSizeUnit();
		String io_point;
		// getGraphics hands out a new context, so it is disposed after measuring; it is null when
		// the canvas is not displayable, hence the check before dispose.
		Graphics2D G2D = (Graphics2D) canvas.getGraphics();

		int optimal_width = Utils.textDimension(G2D, font, name).width + 40 + 20 + 3;

		for (EntityIOPoint p : inputs) {
			if (!p.isActivated()) {
				continue;
			}
			io_point = p.getParameter().getDescription().getDisplayName();
			optimal_width = Math.max(optimal_width,
					Utils.textDimension(G2D, input_font, io_point).width + 6 + size_unit);
		}

		for (EntityIOPoint p : outputs) {
			if (!p.isActivated()) {
				continue;
			}
			io_point = p.getParameter().getDescription().getDisplayName();
			optimal_width = Math.max(optimal_width,
					Utils.textDimension(G2D, output_font, io_point).width + 6 + size_unit);
		}
		if (G2D != null) {
			G2D.dispose();
		}

		// alignement optimal_width sur size_unit
		optimal_width = (optimal_width / size_unit + 1) * size_unit;
		return Math.min(Math.max(MINIMAL_WIDTH, optimal_width), MAXIMAL_WIDTH);
	}

	@Override
	protected int getHeight() {

		// Before setIO has run, no rows can be counted, so the minimum height is used.
		if (inputs == null || outputs == null) {
			return MINIMAL_HEIGHT;
		}

		int nb_inputs = activatedInputs().size();
		int nb_outputs = activatedOutputs().size();

		Graphics2D G2D = (Graphics2D) canvas.getGraphics();

		// Measures sample strings only for their line height; this updates the shared statics as a
		// side effect.
		input_height = Utils.textDimension(G2D, input_font, "input-sample").height;
		output_height = Utils.textDimension(G2D, output_font, "output-sample").height;
		if (G2D != null) {
			G2D.dispose();
		}

		int nb = Math.max(nb_inputs, nb_outputs);
		int size_unit = Canvas.getSizeUnit();
		// Each row holds one input height plus one output height, with rows separated by
		// IOPOINT_SEP. With heights of 13, three rows and a unit of 10: 50+78+20 = 148, rounded up
		// to 150. With no rows: 50-10 = 40, rounded up to 50.
		int optimal_height = IO_OFFSET + (input_height + output_height) * nb + IOPOINT_SEP * (nb - 1) + BOTTOM_MARGIN;

		// alignement optimal_height sur size_unit
		optimal_height = (optimal_height / size_unit + 1) * size_unit;
		return optimal_height;
	}

	// ////////////////// END ORIENTATION AREA /////////////////////////////

	// ////////////////// BEGIN DRAWING AREA ///////////////////////////////
	@Override
	public void draw(Graphics g) {

		// setting shape (color & stroke)
		setStroke(g);

		// drawing "shadow" and background
		if (state != State.ExecInProgress) {
			// The shadow is offset 4 pixels down and right and is left out while the program is
			// executing.
			g.setColor(Common.SHADOW_COLOR);
			g.fillRoundRect(rectangle.x + 4, rectangle.y + 4, rectangle.width, rectangle.height, 20, 20);
		}

		if (state == State.IsMoving) {
			g.setColor(Common.PROGRAM_MOVING_COLOR);
		} else if (state == State.Executed) {
			g.setColor(Common.PROGRAM_EXECUTED_COLOR);
		} else if (state == State.ExecInProgress) {
			// Display Gears icon
			int w = Common.GEARS_ICON.getIconWidth();
			int h = Common.GEARS_ICON.getIconHeight();
			// Centres the gears icon horizontally and sits it 5 pixels above the bottom edge.
			Common.GEARS_ICON.paintIcon(canvas, g, rectangle.x + (rectangle.width - w) / 2, rectangle.y
					+ (rectangle.height - h) - 5);
			g.setColor(Common.PROGRAM_EXEC_IN_PROGRESS_COLOR);
		}

		else
			// this entity is not currently being executed
			switch (canvas.state) {
			// Only in results mode does the colour follow the current result's status for this
			// program id. A missing result or a missing status shows as unknown.
			case CONSULTING_RESULTS:
				Result r = canvas.getWorkflowPanel().getCurrentResult();
				if (r == null) { // model is not available yet
					g.setColor(Common.RESULTS_PROGRAM_UNKNOWN);
					break;
				}
				ProgramResult.ProgramStatus programStatus = r.getExecStatus(program.getProgramID());
				if (programStatus == null) {
					// no status for this program: display it as unknown
					g.setColor(Common.RESULTS_PROGRAM_UNKNOWN);
					break;
				}

				switch (programStatus) {
				case UNSET:
					g.setColor(Common.RESULTS_PROGRAM_UNSET);
					break;
				case OK:
					g.setColor(Common.RESULTS_PROGRAM_OK);
					break;
				case ERROR:
					g.setColor(Common.RESULTS_PROGRAM_ERROR);
					break;
				case NOT_EXECUTED:
					g.setColor(Common.RESULTS_PROGRAM_NOT_EXECUTED);
					break;
				case UNKNOWN:
					g.setColor(Common.RESULTS_PROGRAM_UNKNOWN);
					break;
				default:
					// An unexpected status is logged and drawn with the unset colour.
					Log.log.warning("Got programStatus " + programStatus + " for canvas' state: " + canvas.state);
					g.setColor(Common.RESULTS_PROGRAM_UNSET);
					break;
				}
				break;
			default:
				g.setColor(Common.PROGRAM_BACKGROUND_COLOR);
			}

		// The fill and outline go down before the icon, texts, I/O points and focus marks, so
		// those paint over the box.
		g.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 20, 20);
		g.setColor(Color.BLACK);
		g.drawRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 20, 20);

		// drawing the "parameter error" icon
		if (canvas.state == Canvas.State.EDITING_WORKFLOW)
			drawParameterErrorIcon(g);

		// ... name
		drawName(g);

		// ...providername
		drawProviderName(g);

		drawAlternateName(g);

		// ... inputs & outputs
		drawIO(g);

		// selection marks
		drawFocus(g);
	}

	/**
	 * Draws the first line of the program's annotation, if any
	 */
	private void drawAlternateName(Graphics g) {
		String alternateName = program.getAnnotation();
		// A null, empty or whitespace-only annotation draws nothing.
		if (alternateName == null || "".equals(alternateName.trim())) {
			return;
		}
		// Only the text before the first newline of the formatted annotation is shown, centred,
		// with its baseline 35 pixels below the top.
		alternateName = AnnotationDialog.formatTextForDisplay(alternateName).split("\n", 2)[0];
		AttributedString as = new AttributedString(alternateName);
		as.addAttribute(TextAttribute.FONT, input_font);
		Dimension d = Utils.textDimension((Graphics2D) g, input_font, alternateName);
		int x = rectangle.x + rectangle.width / 2 - d.width / 2;
		g.drawString(as.getIterator(), x, rectangle.y + 20 + 15);
	}

	protected void drawProviderName(Graphics g) {
		if (!DRAW_PROVIDER_NAME) {
			return;
		}
		if (program.getDescription() == null) {
			return;
		}
		String providerName = program.getDescription().getPrgProvider();
		if (providerName == null || "".equals(providerName)) {
			return;
		}
		g.setFont(font);
		int nameHeight = Utils.textDimension((Graphics2D) g, font, getDisplayName()).height;
		g.setFont(providerFont);
		Dimension providerDimension = Utils.textDimension((Graphics2D) g, providerFont, providerName);
		int x = rectangle.x + rectangle.width / 2 - providerDimension.width / 2;
		AttributedString as = new AttributedString(providerName);
		as.addAttribute(TextAttribute.FONT, providerFont);
		// The baseline sits below the program name: top + 20 + name height + half the provider
		// text height.
		g.drawString(as.getIterator(), x,
				rectangle.y + 20 + nameHeight + (int) (0.5 * providerDimension.height));
	}

	/**
	 * Draws the 'exclamation mark' icon on top of the right side of the program icon when the program is not ready
	 * for execution
	 */
	protected void drawParameterErrorIcon(Graphics g) {
		if (program.isReadyForExecution())
			return;

		int iw = Common.EXCLAMATION_ICON.getIconWidth();
		int ih = Common.EXCLAMATION_ICON.getIconHeight();
		// Centres the icon on a point 10 pixels in from the right edge and 10 pixels below the
		// top, so it overhangs the corner.
		Common.EXCLAMATION_ICON.paintIcon(canvas, g, rectangle.x + rectangle.width - iw / 2 - 10, rectangle.y - ih / 2 + 10);
	}

	@Override
	protected void drawIO(Graphics g) {
		// Works on a copy, so the stroke and font changes and the final dispose leave the caller's
		// graphics untouched.
		g = g.create();
		((Graphics2D) g).setStroke(Canvas.STANDARD_STROKE);

		String _input_name, _output_name;

		for (EntityIOPoint p : inputs) {
			if (!p.isActivated()) {
				continue;
			}
			drawIOPoint(g, p, rectangle.x);
			g.setFont(input_font);
			_input_name = p.getParameter().getDescription().getDisplayName();
			// Input labels start 6 pixels right of the point with their baseline at its y.
			g.drawString(_input_name, p.x + 6, p.y);
		}

		for (EntityIOPoint p : outputs) {
			if (!p.isActivated()) {
				continue;
			}
			drawIOPoint(g, p, rectangle.x + rectangle.width);
			_output_name = p.getParameter().getDescription().getDisplayName();
			g.setFont(output_font);
			// Output labels end 6 pixels left of the point, with their baseline one output height
			// below it.
			g.drawString(_output_name,
					p.x - 6 - Utils.textDimension((Graphics2D) g, output_font, _output_name).width, p.y
							+ output_height);
		}
		g.dispose();
	}

	// ////////////////// END DRAWING AREA /////////////////////////////////

	// ////////////////// BEGIN DATA AREA //////////////////////////////////
	public Program getProgram() {
		return program;
	}

	public void setProgram(Program prg) {
		program = prg;
		// The display name is the workflow's id for this program, so prg must already belong to a
		// workflow.
		setName(prg.getWorkflow().getIdForProgram(prg));
	}

	// ////////////////// END DATA AREA ////////////////////////////////////

	// ////////////////// BEGIN I/O AREA ///////////////////////////////////
	@Override
	protected void updateLocations() {

		LinkedList<EntityIOPoint> ioLists[] = new LinkedList[] { activatedInputs(), activatedOutputs() };

		int x, y;

		// instead of defining two distinct cases (inputs and outputs)
		// we tried to find a generic treatment:
		// - n : 0 --> inputs;
		// - n : 1 --> outputs;
		// - ioLists[n]: inputs or outputs activated list.
		int step = input_height + output_height + IOPOINT_SEP;

		for (int n = 0; n < 2; n++) {

			// Inputs sit 8 pixels inside the left edge and outputs 8 pixels inside the right edge.
			x = rectangle.x + ((n == 1) ? rectangle.width - 6 - 2 : 8);

			for (int i = 0; i < ioLists[n].size(); i++) {
				EntityIOPoint p = ioLists[n].get(i);
				// Centres point i in its row. With heights of 13 and a step of 36, row 0 is at
				// top+63 and row 1 at top+99.
				y = rectangle.y + IO_OFFSET + step * i + (input_height + output_height) / 2;
				p.setLocation(x, y);
				// Rebinds each point to this entity, which matters for a clone that shares the
				// same points.
				p.setEntity(this);
			}
		}
	}

	/**
	 * Replaces all points with fresh ones built from the program's parameters. setIO must come
	 * before computeWidth, which iterates the new lists.
	 */
	public void updateIO() {

		LinkedList<EntityIOPoint> entrees = new LinkedList<EntityIOPoint>();
		LinkedList<EntityIOPoint> sorties = new LinkedList<EntityIOPoint>();

		for (Parameter input : program.getInputParameters()) {
			entrees.add(new EntityIOPoint(this, input));
		}

		for (Parameter output : program.getOutputParameters()) {
			sorties.add(new EntityIOPoint(this, output));
		}

		setIO(entrees, sorties);
		rectangle.width = computeWidth();
		validate();
	}

	// ////////////////// END I/O AREA /////////////////////////////////////

	@Override
	public Object clone() {
		return super.clone();
	}

	@Override
	public String toString() {
		// Calling getHeight here measures fonts and rewrites the shared static heights.
		return "CanvasProgram name: " + name + " @(x: " + rectangle.x + "; y: " + rectangle.y + "; width: " + getWidth()
				+ "; height: " + getHeight() + "; depth: " + depth + ")";
	}

}
