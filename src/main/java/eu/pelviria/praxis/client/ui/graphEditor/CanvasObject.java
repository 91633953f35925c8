/*
 * Base for what the canvas draws: each object keeps its canvas, a rectangle placed at construction
 * and sized by the subclass through getWidth and getHeight, a display state and a name.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * An object drawn on the canvas, within its rectangle.
 */
public abstract class CanvasObject implements Cloneable {

	public enum State { Normal, IsFocused, IsMoving, ExecInProgress, Executed }

	protected Canvas canvas;
	protected Rectangle rectangle;
	protected State state = State.Normal;
	protected String name;

	public CanvasObject(Canvas canvas, int x, int y) {
		this(canvas, x, y, null);
	}

	public CanvasObject(Canvas canvas, int x, int y, String name) {
		this.canvas = canvas;
		this.name = name;
		// This runs the subclass's getWidth and getHeight before that subclass's own fields are
		// set, so their results must not rest on those fields.
		rectangle = new Rectangle(x, y, getWidth(), getHeight());
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public abstract void draw(Graphics g);

	protected abstract int getHeight();

	protected abstract int getWidth();

	/** Sizes the rectangle to the object */
	public void validate() {
		rectangle.width = getWidth();
		rectangle.height = getHeight();
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
