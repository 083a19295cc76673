/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.queries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * Query choosing the objects of a pool whose reference slot points to one of the given objects.
 */
public class ReferenceOneOf implements Query {
	private static final long serialVersionUID = 1L;

	private final OmeaPool pool;
	private final String slot;
	private final List<OmeaObjectId> targets;

	public ReferenceOneOf(OmeaPool pool, String slot, Collection<OmeaObjectId> targets) {
		if (!pool.isReference(slot)) throw new IllegalArgumentException("No reference " + slot + " in pool " + pool.getId());
		this.pool = pool;
		this.slot = slot;
		this.targets = new ArrayList<OmeaObjectId>(targets);
	}

	public OmeaPool getPool() {
		return pool;
	}

	public String getSlot() {
		return slot;
	}

	public List<OmeaObjectId> getTargets() {
		return Collections.unmodifiableList(targets);
	}

	public boolean matches(OmeaObject object) {
		if (object.getPool() != pool) return false;
		OmeaObjectId target = object.getReference(slot);
		return target != null && targets.contains(target);
	}

	public String toString() {
		return pool.getId() + "." + slot + " in " + targets;
	}
}
