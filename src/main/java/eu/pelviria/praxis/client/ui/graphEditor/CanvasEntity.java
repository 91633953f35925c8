package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

/**
 * A canvas object with a name and input and output points, which links join.
 */
public abstract class CanvasEntity extends CanvasObject {

	protected Font font = Font.decode("Dialog-BOLD-12");
	/**
	 * These stay null until setIO is called, which must happen before the activated lists are
	 * asked for.
	 */
	protected LinkedList<EntityIOPoint> inputs;
	protected LinkedList<EntityIOPoint> outputs;
	protected int depth;

	public CanvasEntity(Canvas canvas, int x, int y, String name) {
		super(canvas, x, y, name);
	}

	public LinkedList<EntityIOPoint> activatedInputs() {
		return activated(inputs);
	}

	public LinkedList<EntityIOPoint> activatedOutputs() {
		return activated(outputs);
	}

	/**
	 * This returns a new list in the same order as the points; the entity's own list is left
	 * unchanged.
	 */
	private static LinkedList<EntityIOPoint> activated(LinkedList<EntityIOPoint> points) {
		LinkedList<EntityIOPoint> activated = new LinkedList<>();
		for (EntityIOPoint p : points) {
			if (p.isActivated()) {
				activated.add(p);
			}
		}
		return activated;
	}

	public void setIO(LinkedList<EntityIOPoint> inputs, LinkedList<EntityIOPoint> outputs) {
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public void setStroke(Graphics g) {
		((Graphics2D) g).setStroke(Canvas.STANDARD_STROKE);
	}

	/** The display name, centred near the top */
	public void drawName(Graphics g) {
		g.setColor(Color.BLACK);
		g.setFont(font);
		int width = Utils.textDimension((Graphics2D) g, font, getDisplayName()).width;
		// The text's baseline is 17 pixels below the top. For example, a 60-pixel name in a
		// 100-pixel box starts at x + 20. A name wider than the box starts left of it.
		g.drawString(getDisplayName(), rectangle.x + (rectangle.width - width) / 2, rectangle.y + 17);
	}

	/** Selection marks on the corners of a focused entity */
	public void drawFocus(Graphics g) {
		if (state != State.IsFocused) {
			return;
		}
		g.setColor(Color.BLACK);
		// This draws a 6 by 6 square centred on each of the four corners.
		for (int x : new int[] { rectangle.x, rectangle.x + rectangle.width }) {
			for (int y : new int[] { rectangle.y, rectangle.y + rectangle.height }) {
				g.fillRect(x - 3, y - 3, 6, 6);
			}
		}
	}

	/** The point's mark on the edge at x */
	public void drawIOPoint(Graphics g, EntityIOPoint p, int x) {
		g.setColor(Color.BLACK);
		// This draws a 6-pixel dot centred on (x, p.y).
		g.fillOval(x - 3, p.y - 3, 6, 6);
	}

	/** Draws the input and output points; an entity without any draws nothing */
	protected void drawIO(Graphics g) {
	}

	/** Lays the input and output points out; an entity without any has nothing to lay out */
	protected void updateLocations() {
	}

	public String getDisplayName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void validate() {
		super.validate();
		// The points are laid out after the resize so that they match the new size.
		updateLocations();
	}
}
