/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.queries;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunction;

/**
 * Makes queries.
 */
public final class Queries {
	private Queries() {
	}

	/**
	 * Every object of the pool.
	 */
	public static Query all(OmeaPool pool) {
		return new AllObjects(pool);
	}

	/**
	 * The objects for which both functions give equal values.
	 */
	public static Query isEqual(OmeaFunction left, OmeaFunction right) {
		return new Equality(left, right);
	}

	/**
	 * The objects of the pool whose reference slot points to one of the ids.
	 */
	public static Query refAccessOneOf(OmeaPool pool, String slot, Collection<OmeaObjectId> ids) {
		return new ReferenceOneOf(pool, slot, ids);
	}
}
