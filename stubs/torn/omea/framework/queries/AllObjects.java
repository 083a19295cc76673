/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * Query choosing every object of a pool.
 */
public class AllObjects implements Query {
	private static final long serialVersionUID = 1L;

	private final OmeaPool pool;

	public AllObjects(OmeaPool pool) {
		this.pool = pool;
	}

	public OmeaPool getPool() {
		return pool;
	}

	public boolean matches(OmeaObject object) {
		return object.getPool() == pool;
	}

	public String toString() {
		return "all " + pool.getId();
	}
}
