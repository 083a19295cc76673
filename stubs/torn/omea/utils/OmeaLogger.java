/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.utils;

import java.util.logging.Logger;

/**
 * Loggers of the framework: java.util.logging loggers by name.
 */
public final class OmeaLogger {
	private OmeaLogger() {
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
