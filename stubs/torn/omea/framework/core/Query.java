/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import java.io.Serializable;

/**
 * Condition choosing objects of one pool. Queries travel to remote contexts, and every query can
 * be checked against an object in memory.
 */
public interface Query extends Serializable {
	/**
	 * The pool whose objects the query chooses.
	 */
	OmeaPool getPool();

	/**
	 * Whether the object meets the condition.
	 */
	boolean matches(OmeaObject object);
}
