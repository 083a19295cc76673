/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import java.io.Serializable;

/**
 * Identity of an object of a pool. Ids are values: equal ids name the same object, so they serve
 * as keys of sets and maps, and they travel through streams.
 */
public abstract class OmeaObjectId implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract OmeaPool getPool();

	public abstract boolean equals(Object other);

	public abstract int hashCode();
}
