/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.utils;

import torn.omea.framework.core.Query;
import torn.omea.framework.queries.AllObjects;

/**
 * Questions about queries.
 */
public final class QueryUtils {
	private QueryUtils() {
	}

	/**
	 * Whether the query chooses every object of its pool, whatever the objects hold.
	 */
	public static boolean isAlwaysTrue(Query query) {
		return query instanceof AllObjects;
	}
}
