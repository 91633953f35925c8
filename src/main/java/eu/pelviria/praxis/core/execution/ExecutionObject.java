package eu.pelviria.praxis.core.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Models an object of an execution, e.g., a process or an activity. Process and Activity inherit from this. It
 * offers to objects typical functionalities such as holding a context, a key and a state,
 * or generating events regarding their state changes.
 */
public abstract class ExecutionObject implements Serializable {

    private static final long serialVersionUID = -3925342982802428907L;

    /**
     * A plain string-keyed map, serializable with the object that holds it.
     */
    public static class Context extends HashMap<String, Object> {
        private static final long serialVersionUID = 8366001732046344278L;
    }

    public interface Requester {
        public void handleEvent(EventAudit event);
    }

    /**
     * Appended on every setState. Subclasses may redirect events by overriding addEvent.
     */
    protected ArrayList<EventAudit> events = new ArrayList<>();

	/**
	 * This object's context, i.e., a variety of variable-value assignments reachable for this object.
	 */
	private Context context = new Context();

	/**
	 * A key that is used to store this object once it has been persisted.
	 * 
	 * The key is not unique for the object: 1) objects that inherit ExecutionObject do not have the same class; 2) their state may have changed from one store to
	 * the other.
	 * 
	 * The type of the key depends on the object itself, and it is serializable, i.e., this class guaranties that a key may be stored.
	 */
	private Serializable key;
	
	/**
	 * The name of the object, used to identify it by the user. It does not need to be unique or non-null.
	 */
	private String name;

	/**
	 * The status of the object. It is updated after each change. The original state of an object is NOT_STARTED.
	 */
	protected Result.Status state = Result.Status.NOT_STARTED;

	/**
	 * Generates an ExecutionObject with the identifying information given "manually", as it cannot always be known when
	 * constructing the object.
	 * 
	 * @param key
	 *            The value that may be used for identifying the object in a database. It must be serializable, e.g., a String, or long.
	 * @param name
	 *            A human name for this object.
	 */
    protected ExecutionObject(Serializable key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * Overridden by Activity to forward to its process, and by Process to also notify the
     * requester.
     */
    protected void addEvent(EventAudit event) {
        events.add(event);
    }

    /**
     * Get the current context of this object. A context is a dictionary of key-value objects.
     *
     * @return this object's context.
     */
    public Context getContext() {
        return context;
    }

    public Object getKey() {
        return key;
    }
	
	public String getName() {
		return name;
	}

	/**
	 * Set the Name of this object
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Package-private. Subclasses override it to reject context types their getContext cast could
	 * not handle.
	 */
	void setContext(Context pContext) {
		context = pContext;
	}
	
	/**
	 * Get the current status of this object.
	 * 
	 * @return the last registered status of the object .
	 */
	public Result.Status getState() {
		return state;
	}

	/**
	 * Every call records a StateEventAudit, even when the state does not change.
	 */
	public void setState(Result.Status state) {
		this.state = state;
        addEvent(new EventAudit.StateEventAudit(this, state));
	}

	public String toString() {
		String repr = "name:" + name;
		// The state must be non-null here.
		repr += " state:" + state.name();
		if(key != null) {
			repr += " (key:" + key + ")";
		}
		repr += " context:" + context.toString();
		return repr;
	}

}
