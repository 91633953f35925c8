package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An Activity is a task, e.g., a bunch of Program instances (referenced by an ExecutionSet), described by a set of
 * PrgInput arguments (the inputs) and PrgOutputdescriptions (the outputs).
 */
public class Activity extends ExecutionObject {

	private static final long serialVersionUID = -6948446753156668537L;

	private Process container;
	
	/**
	 * The result of the activity, available if the activity is terminated. Otherwise, this variable is null.
	 */
	private Result result = null;
	
	/**
	 * A set of programs that constitute the activity. It might be a set with one
	 * element; it could be a set with all the elements of the workflow; between
	 * the two, any subset of the workflow's set of elements.
	 */
	private ExecutionSet set;

    /*
	 * Counter appended to the timestamp to build the activities' keys.
	 */

	private static Long seq = 0L;
	/**
	 * Synchronized because every constructed Activity bumps the shared counter. The key is a
	 * millisecond timestamp plus the counter in hex, e.g. the 26th key ends "_1a". When the
	 * counter reaches Long.MAX_VALUE it wraps to Long.MIN_VALUE, which gives a signed hex suffix.
	 */
	private static synchronized String nextKey() {
        seq = seq + 1;
        if(seq == Long.MAX_VALUE) seq = Long.MIN_VALUE;

        return new SimpleDateFormat("yyyyMMdd-HHmmssSSS_")
                .format(Calendar.getInstance().getTime())
                +  Long.toString(seq, 16);
	}

    public Activity(Process process) {
		super(nextKey(), "nameTODO");
		this.container = process;

		setContext(new ActivityContext());
		addEvent(new EventAudit.DataEventAudit(EventAudit.EventType.ContextChanged, this));
		setExecutionSet(new ExecutionSet());
	}

	/**
	 * Leaves the container null and records no event, since addEvent would have no process to
	 * forward to.
	 */
	Activity(Serializable key, String name) {
		super(key, name);
		setContext(new ActivityContext());
		setExecutionSet(new ExecutionSet());
	}

	@Override
	protected void addEvent(EventAudit event) {
        getContainer().addEvent(event);
	}

	public Process getContainer() {
		return container;
	}

	@Override
	public ActivityContext getContext() {
		return (ActivityContext)super.getContext();
	}
	
	public ExecutionSet getExecutionSet() {
		return set;
	}
	
	public String getKey() {
		return (String) super.getKey();
	}

	public PlatformDescription getPlatform() {
		if(getExecutionSet() == null) {
			return null;
		}

		return getExecutionSet().getPlatform();
	}

	public Result getResult() {
		return result;
	}

	void setContainer(Process aProcess) {
		this.container = aProcess;
	}

	/**
	 * Only an ActivityContext is accepted, so the cast in getContext always holds.
	 */
	void setContext(ExecutionObject.Context context) {
		if(!(context instanceof ActivityContext)) throw new IllegalArgumentException();

		super.setContext(context);
	}

	private void setExecutionSet(ExecutionSet aSet) {
		this.set = aSet;
	}
	
	/**
	 * Result must be non-null. Its status becomes this activity's state, which also emits a state
	 * event through the container.
	 */
	public void setResult(Result result) {
		this.result = result;
		setState(result.getStatus());
	}

	/** Get a set of activities that should be executed before this one */
	public Set<Activity> getPredecessors() {
		// Each input fed by another program maps to the activity holding that program. Links
		// between programs of this same activity map to this one, hence the removal below.
		Set<Activity> predecessors = new HashSet<>();

		for(Program prg: getExecutionSet()) {
			List<Parameter> inputs = prg.getInputParameters();
			
			for(Parameter input: inputs) {
				if(input.getPrgInput() != null) {
					predecessors.add(container.activityContaining(input.getPrgInput().getProgram()));
				}
			}
		}

		predecessors.remove(this);
		return predecessors;
	}

	public boolean hasDisconnectedInputFiles(){

        for (Program prg: set) {

            if(prg.getDisconnectedInputFiles().size() != 0){
                return true;
            }

        }
        return false;
    }

	public boolean hasInvalidInputFiles(){

        for (Program prg: set) {
            List<Parameter> inputs = prg.getInputParameters();

            for (Parameter input: inputs) {
                // Only activated inputs with a bound input that lists zero file paths count as
                // invalid.
                if(input.isActivated() && input.getInput() != null && input.getInput().filepaths().length == 0){
                    return true;
                }
            }
        }

        return false;
    }

	@Override
	public String toString() {
		StringBuilder repr = new StringBuilder("[Activity: prgs:");
		
		if(set != null) {
			repr.append("{");
			
			for(Program program: set) {
				repr.append((program != null ? program.getProgramID() : "<unknown>")).append(",");
			}
			
			repr.append("} ");
		} else {
			repr.append("<null set>");
		}
		
		repr.append(super.toString());
		repr.append(" result:" + (result != null ? result : "null"));
		repr.append("]");
		return repr.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		if(result != null) {
            // Prepares the result before the default field serialization writes it.
            result.readyToSerialize();
        }

		out.defaultWriteObject();
    }

}
