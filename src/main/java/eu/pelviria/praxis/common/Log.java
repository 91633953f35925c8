/*
 * One logger shared by the whole program, named for the package root.
 */
package eu.pelviria.praxis.common;

import java.util.logging.Logger;

public class Log {
	public static final Logger log = Logger.getLogger("eu.pelviria.praxis");
}
