package eu.pelviria.praxis.common;

import java.io.File;

/**
 * The user's preferences: where the workspace is.
 */
public class PraxisPreferences {

	/**
	 * The folder named by the system property praxis.workspace, else praxis_workspace in the
	 * user's home; it is created when missing.
	 */
	public static File workspace() {
		File workspace = new File(System.getProperty("praxis.workspace",
				System.getProperty("user.home") + File.separator + "praxis_workspace"));
		// mkdirs does nothing when the folder already exists.
		workspace.mkdirs();
		return workspace;
	}
}
