/*
 * Holds the canvas objects currently selected and the rubber-band rectangle used to draw a new
 * selection, inheriting its bounds from Rectangle. Adding an object sets it to IsFocused and
 * removing it sets it back to Normal, each followed by a repaint. The public changes clear, set
 * and add notify the registered ChangeListeners; set notifies twice, once through clear. An x or y
 * of -1 means no drag origin has been set. The selection's own State picks the dashed creation
 * rectangle in draw, and the state of the first object decides whether it counts as moving.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstraction for selection area.
 */
public class CanvasSelection extends Rectangle {
	private static final long serialVersionUID = 1L;

	// ////////////////// BEGIN PROPERTY AREA //////////////////////////////
	// instance fields :
	private Canvas canvas;
	/**
	 * getObjects returns this live list; editing it directly skips the state changes and
	 * notifications.
	 */
	private ArrayList<CanvasObject> objects;
	private State state;
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	// ////////////////// END PROPERTY AREA ////////////////////////////////

	// ////////////////// BEGIN INSTANCE CREATION AREA /////////////////////
	public CanvasSelection(Canvas c) {
		this(c, -1, -1, 0, 0);
	}

	public CanvasSelection(Canvas c, Point p) {
		this(c, p.x, p.y, 0, 0);
	}

	public CanvasSelection(Canvas c, int x, int y, int width, int height) {
		super(x, y, width, height);
		canvas = c;
		objects = new ArrayList<CanvasObject>();
		state = State.Normal;
	}

	// ////////////////// END INSTANCE CREATION AREA ///////////////////////

	// only this rectangle's state must be accessible as an attribute.
	public State getState() {
		return state;
	}

	// allow external state modification
	public void setState(State s) {
		state = s;
	}

	public void setObjectsState(CanvasObject.State s) {
		for (CanvasObject o : objects) {
			o.setState(s);
			// Links of moving entities are also set to moving, so they are redrawn along with the
			// entities.
			if (o instanceof CanvasEntity && s.equals(CanvasObject.State.IsMoving))
				canvas.setEntityLinksToState((CanvasEntity) o, s);
		}
		canvas.repaint();
	}

	public boolean isMoving() {
		if (isEmpty())
			return false;
		// Only the first object is checked, relying on setObjectsState having given every object
		// the same state.
		return first().getState().equals(CanvasObject.State.IsMoving);
	}

	private void add(CanvasObject o) {
		// Adding an object already in the selection does nothing.
		if (contains(o))
			return;
		objects.add(o);
		o.setState(CanvasObject.State.IsFocused);
		canvas.repaint();
	}

	private void remove(CanvasObject o) {
		objects.remove(o);
		o.setState(CanvasObject.State.Normal);
		canvas.repaint();
	}

	public void clear() {
		// Each object is removed through remove so that its state returns to Normal; listeners are
		// notified even when the selection was already empty.
		while (objects.size() > 0)
			remove(objects.get(0));
		notifyListeners();
	}

	public void set(CanvasObject o) {
		clear();
		add(o);
		notifyListeners();
	}

	/**
	 * With exclusiveMode the object is toggled in or out and the rest are kept; without it the
	 * selection is replaced by this one object.
	 */
	public void add(CanvasObject o, boolean exclusiveMode) {
		if (exclusiveMode) {
			if (contains(o))
				remove(o);
			else
				add(o);
			notifyListeners();
		} else
			set(o);
	}

	public CanvasObject first() {
		return get(0);
	}

	public CanvasObject get(int i) {
		// Returns null for any index on an empty selection; an out-of-range index on a non-empty
		// one throws from ArrayList.
		if (isEmpty())
			return null;
		return objects.get(i);
	}

	public ArrayList<CanvasObject> getObjects() {
		return objects;
	}

	@Override
	public boolean isEmpty() {
		// Overrides Rectangle.isEmpty, so emptiness here means no selected objects rather than a
		// zero area.
		if (objects.size() == 0)
			return true;
		return false;
	}

	public boolean contains(CanvasObject o) {
		return objects.contains(o);
	}

	public int size() {
		return objects.size();
	}

	/*
	 * origin: an x or y of -1 means that no origin has been set
	 */
	public boolean hasOrigin() {
		if (x != -1 && y != -1)
			return true;
		else
			return false;
	}

	public void setOrigin(Point p) {
		x = p.x;
		y = p.y;
	}

	// ////////////////// BEGIN DRAWING AREA ///////////////////////////////
	public void draw(Graphics g) {

		if (state.equals(State.Creation)) {
			Graphics2D g2 = (Graphics2D) g;
			g.setColor(Color.BLACK);
			g2.setStroke(Canvas.DASHED_STROKE);
			// A drag up or to the left leaves a negative width or height, which is normalised
			// here. For example, x=100 with width=-30 is drawn from 70 with width 30.
			g.drawRect(width > 0 ? x : x + width, height > 0 ? y : y + height, Math.abs(width),
					Math.abs(height));
			return;
		}

		else if (isMoving()) {
			// While moving, the selected objects are painted again on top of the rest of the
			// canvas.
			for (CanvasObject o : objects)
				o.draw(g);
			return;
		}

	}

	// ////////////////// END DRAWING AREA ///////////////////////////////

	// ////////////////// BEGIN INNER CLASSES AREA ///////////////////////

	public static final class State {

		/**
		 * Two states compare equal by this value, and hashCode returns it to match.
		 */
		protected int value;
		private static final int STATE_NORMAL = 0;
		private static final int STATE_CREATION = 1;

		public static final State Normal = new State(STATE_NORMAL);
		public static final State Creation = new State(STATE_CREATION);

		private State(int v) {
			value = v;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof State && ((State) o).value == value)
				return true;
			else
				return false;
		}

		@Override
		public int hashCode() {
			return value;
		}

	}

	// ////////////////// END INNER CLASSES AREA /////////////////////////

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	private void notifyListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// Walks the list by index from the last listener to the first, so a listener can remove
		// itself during the callback.
		for (int i = listeners.size() - 1; i >= 0; i--)
			listeners.get(i).stateChanged(e);
	}

}
