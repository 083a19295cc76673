/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;

/**
 * Hands changed objects to a transaction and puts them in an order the storage accepts. Objects
 * that stay or become permanent come first, each after the objects it refers to (and, apart from
 * that, in the order of their pools in the metadata); objects to delete follow, each before the
 * objects it refers to.
 */
public final class ObjectsForUpdateSorter {
	private static final ThreadLocal<Map<OmeaObjectId, OmeaObject>> objectsToUpdate = new ThreadLocal<Map<OmeaObjectId, OmeaObject>>();

	private ObjectsForUpdateSorter() {
	}

	/**
	 * Writes the changed objects in the transaction: binds them to the calling thread and calls
	 * the transaction's updateObjects with their ids.
	 */
	public static void updateObjects(IsolatedContext transaction, Collection<? extends OmeaObject> objects) throws OmeaException {
		Map<OmeaObjectId, OmeaObject> bound = new LinkedHashMap<OmeaObjectId, OmeaObject>();
		for (OmeaObject object : objects) bound.put(object.getId(), object);
		Map<OmeaObjectId, OmeaObject> previous = objectsToUpdate.get();
		objectsToUpdate.set(bound);
		try {
			transaction.updateObjects(new ArrayList<OmeaObjectId>(bound.keySet()));
		} finally {
			if (previous == null) objectsToUpdate.remove();
			else objectsToUpdate.set(previous);
		}
	}

	/**
	 * The objects of the ids, bound to the calling thread by updateObjects, in update order.
	 */
	public static List getSortedObjectsToUpdate(Collection<OmeaObjectId> ids) throws OmeaException {
		Map<OmeaObjectId, OmeaObject> bound = objectsToUpdate.get();
		if (bound == null) throw new OmeaException("No objects were handed over for update on this thread");
		List<OmeaObject> kept = new ArrayList<OmeaObject>();
		List<OmeaObject> removed = new ArrayList<OmeaObject>();
		for (OmeaObjectId id : ids) {
			OmeaObject object = bound.get(id);
			if (object == null) throw new OmeaException("Object " + id + " was not handed over for update");
			(object.isPermanent() ? kept : removed).add(object);
		}
		List<OmeaObject> result = order(kept);
		List<OmeaObject> deletions = order(removed);
		Collections.reverse(deletions);
		result.addAll(deletions);
		return result;
	}

	private static List<OmeaObject> order(List<OmeaObject> objects) {
		List<OmeaObject> byPool = new ArrayList<OmeaObject>(objects);
		Collections.sort(byPool, new Comparator<OmeaObject>() {
			public int compare(OmeaObject a, OmeaObject b) {
				return poolIndex(a.getPool()) - poolIndex(b.getPool());
			}
		});
		Map<OmeaObjectId, OmeaObject> index = new HashMap<OmeaObjectId, OmeaObject>();
		for (OmeaObject object : byPool) index.put(object.getId(), object);
		Set<OmeaObject> placed = new LinkedHashSet<OmeaObject>();
		Set<OmeaObject> visiting = new HashSet<OmeaObject>();
		for (OmeaObject object : byPool) place(object, index, placed, visiting);
		return new ArrayList<OmeaObject>(placed);
	}

	private static int poolIndex(OmeaPool pool) {
		return pool.getMetaData().getPoolIndex(pool);
	}

	private static void place(OmeaObject object, Map<OmeaObjectId, OmeaObject> index, Set<OmeaObject> placed, Set<OmeaObject> visiting) {
		// an object met again while its targets are placed closes a cycle: it stays where it is
		if (placed.contains(object) || !visiting.add(object)) return;
		for (OmeaObjectId target : targets(object)) {
			OmeaObject referred = index.get(target);
			if (referred != null) place(referred, index, placed, visiting);
		}
		placed.add(object);
	}

	private static List<OmeaObjectId> targets(OmeaObject object) {
		List<OmeaObjectId> targets = new ArrayList<OmeaObjectId>();
		if (object.getId() instanceof PairPool.Id) {
			targets.add(((PairPool.Id) object.getId()).getLeft());
			targets.add(((PairPool.Id) object.getId()).getRight());
		}
		OmeaPool pool = object.getPool();
		for (String slot : pool.getSlotCollection()) {
			if (pool.isReference(slot) && object.getReference(slot) != null) targets.add(object.getReference(slot));
		}
		return targets;
	}
}
