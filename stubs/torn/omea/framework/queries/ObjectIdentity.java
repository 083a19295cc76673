/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * Query choosing the one object of an id.
 */
public class ObjectIdentity implements Query {
	private static final long serialVersionUID = 1L;

	private final OmeaObjectId id;

	public ObjectIdentity(OmeaObjectId id) {
		this.id = id;
	}

	public OmeaObjectId getId() {
		return id;
	}

	public OmeaPool getPool() {
		return id.getPool();
	}

	public boolean matches(OmeaObject object) {
		return id.equals(object.getId());
	}

	public String toString() {
		return "id = " + id;
	}
}
