/*
 * Activity context: the inherited key-value map plus a working directory, which the getter returns
 * as stored and toString prints as "null" while it is unset.
 */
package eu.pelviria.praxis.core.execution;

import java.io.File;

public class ActivityContext extends ExecutionObject.Context {

    private static final long serialVersionUID = 8037251191903035516L;

    private File workingDirectory;

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public String toString() {
        String repr = "[ActivityContext ";
        repr += "wd:" + (workingDirectory != null ? workingDirectory : "null");
        repr += "]";
        return repr;
    }

}
