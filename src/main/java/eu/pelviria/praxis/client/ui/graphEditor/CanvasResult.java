/*
 * Marks a result next to an I/O point: a red arrow icon at the point, followed by a file icon that
 * switches to its selected version when focused. The bounding box is taken from the point at
 * construction time and centred vertically on the taller of the two icons. draw instead reads the
 * point's coordinates on every call. The size is fixed by the icon dimensions, and validate has no
 * layout to do.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.Common;

import java.awt.Graphics;

import javax.swing.Icon;

public class CanvasResult extends CanvasObject implements Cloneable {

	// ////////////////// BEGIN PROPERTY AREA //////////////////////////////
	protected static Icon fileIcon = Common.FILE_TEXT_ICON_16;
	/**
	 * Icon sizes are read once when the class loads.
	 */
	protected static int fileIconWidth = fileIcon.getIconWidth();
	protected static int fileIconHeight = fileIcon.getIconHeight();

	protected static Icon selectedFileIcon = Common.SELECTED_FILE_TEXT_ICON_16;
	protected static int selectedFileIconWidth = selectedFileIcon.getIconWidth();
	protected static int selectedFileIconHeight = selectedFileIcon.getIconHeight();

	protected static Icon arrowIcon = Common.RED_ARROW;
	protected static int arrowIconWidth = arrowIcon.getIconWidth();
	protected static int arrowIconHeight = arrowIcon.getIconHeight();

	protected EntityIOPoint ioPoint;

	// ////////////////// END PROPERTY AREA //////////////////////////////

	public CanvasResult(Canvas c, EntityIOPoint ioPoint, String name) {

		// Shifts y up by half the taller icon so the box is vertically centred on the point.
		super(c, ioPoint.x, ioPoint.y - Math.max(arrowIconHeight, fileIconHeight) / 2, name);
		this.ioPoint = ioPoint;
		this.name = name;

	}

	// ////////////////// BEGIN DRAWING AREA //////////////////////
	@Override
	public void draw(Graphics g) {

		arrowIcon.paintIcon(canvas, g, ioPoint.x, ioPoint.y - arrowIconHeight / 2);

		// Both file icons start right after the arrow and are centred on the point's y using their
		// own heights.
		if (state == State.IsFocused) {
			// render selected icon
			selectedFileIcon.paintIcon(canvas, g, ioPoint.x + arrowIconWidth, ioPoint.y - selectedFileIconHeight / 2);
		} else {
			// render classic icon
			fileIcon.paintIcon(canvas, g, ioPoint.x + arrowIconWidth, ioPoint.y - fileIconHeight / 2);
		}

	}

	// ////////////////// END DRAWING AREA ////////////////////////

	@Override
	protected int getHeight() {
		return Math.max(fileIconHeight, arrowIconHeight);
	}

	@Override
	protected int getWidth() {
		return arrowIconWidth + fileIconWidth;
	}

	@Override
	public void validate() {
		// nothing to lay out
	}

	@Override
	public String toString() {
		return "CanvasResult" + super.toString();
	}

}
