package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.core.workflow.Parameter;

/**
 * An input or output point of an entity, for one parameter of its program.
 */
public class EntityIOPoint {

	/**
	 * These are set through setLocation. A link uses only y.
	 */
	public int x;
	public int y;
	private CanvasEntity entity;
	private final Parameter parameter;

	public EntityIOPoint(CanvasEntity entity, Parameter parameter) {
		this.entity = entity;
		this.parameter = parameter;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public CanvasEntity getEntity() {
		return entity;
	}

	public void setEntity(CanvasEntity entity) {
		this.entity = entity;
	}

	public boolean isActivated() {
		// The activation is read from the parameter each time, not kept in the point.
		return parameter.isActivated();
	}

	public Parameter getParameter() {
		return parameter;
	}
}
