/*
 * Shows the workflow annotation as a post-it icon at the fixed position (10, 10) on the canvas,
 * switching to the selected icon while focused. Its width and height are those of the normal icon,
 * and validate has nothing to lay out.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.Common;

import java.awt.Graphics;

public class CanvasWorkflowAnnotation extends CanvasObject implements Cloneable {

	public CanvasWorkflowAnnotation(Canvas c) {
		super(c, 10, 10);
	}

	// ////////////////// BEGIN DRAWING AREA //////////////////////
	@Override
	public void draw(Graphics g) {
		if (state == State.IsFocused) {
			// render selected icon
			Common.SELECTED_POST_IT_WORKFLOW_ICON.paintIcon(canvas, g, rectangle.x, rectangle.y);
		} else {
			// render classic icon
			Common.POST_IT_WORKFLOW_ICON.paintIcon(canvas, g, rectangle.x, rectangle.y);
		}

	}

	// ////////////////// END DRAWING AREA ////////////////////////

	@Override
	protected int getHeight() {
		return Common.POST_IT_WORKFLOW_ICON.getIconHeight();
	}

	@Override
	protected int getWidth() {
		return Common.POST_IT_WORKFLOW_ICON.getIconWidth();
	}

	@Override
	public void validate() {
		// nothing to lay out
	}

	@Override
	public String toString() {
		return "CanvasWorkflowAnnotation" + super.toString();
	}

}
