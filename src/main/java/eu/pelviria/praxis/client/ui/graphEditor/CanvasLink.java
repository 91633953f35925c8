package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.Common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A line from an output point, on the right edge of its entity, to the input point it feeds, on
 * the left edge of its own; it follows the points when they move.
 */
class CanvasLink {

	final EntityIOPoint from;
	final EntityIOPoint to;
	CanvasObject.State state = CanvasObject.State.Normal;

	CanvasLink(EntityIOPoint from, EntityIOPoint to) {
		this.from = from;
		this.to = to;
	}

	void draw(Graphics g) {
		g.setColor(state == CanvasObject.State.IsMoving ? Common.PROGRAM_MOVING_COLOR : Color.BLACK);
		Rectangle out = from.getEntity().rectangle;
		// Only the points' y is used. The line runs from the right edge of the output's entity to
		// the left edge of the input's entity.
		g.drawLine(out.x + out.width, from.y, to.getEntity().rectangle.x, to.y);
	}
}
