/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description of an object model: its pools by id, in the order they were defined (an order in
 * which a pool comes after the pools its objects refer to). Every metadata is registered under its
 * name, so that pools and object ids read from a stream resolve to the pools of this JVM.
 */
public class OmeaMetaData {
	private static final Map<String, OmeaMetaData> registry = new ConcurrentHashMap<String, OmeaMetaData>();

	private final String name;
	private final Map<String, OmeaPool> pools = new LinkedHashMap<String, OmeaPool>();

	/**
	 * Creates and registers the metadata. A later metadata of the same name replaces the earlier
	 * one in the registry.
	 */
	public OmeaMetaData(String name) {
		this.name = name;
		registry.put(name, this);
	}

	/**
	 * The registered metadata of that name; if none is registered yet, the class is initialized
	 * first (its singleton registers itself), then looked up again. Null when still unknown.
	 */
	public static OmeaMetaData forName(String name, String className) {
		OmeaMetaData metaData = registry.get(name);
		if (metaData == null && className != null) {
			try {
				Class.forName(className, true, OmeaMetaData.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				try {
					Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				} catch (ClassNotFoundException e1) {
					return null;
				}
			}
			metaData = registry.get(name);
		}
		return metaData;
	}

	public String getName() {
		return name;
	}

	synchronized void addPool(OmeaPool pool) {
		if (pools.containsKey(pool.getId())) throw new IllegalArgumentException("Pool " + pool.getId() + " is already defined in " + name);
		pools.put(pool.getId(), pool);
	}

	/**
	 * The pool of that id, or null.
	 */
	public synchronized OmeaPool getPool(String id) {
		return pools.get(id);
	}

	/**
	 * The pools in the order of their definition.
	 */
	public synchronized Collection<OmeaPool> getPools() {
		return Collections.unmodifiableList(new ArrayList<OmeaPool>(pools.values()));
	}

	/**
	 * Position of the pool in the definition order, -1 for a pool of another metadata.
	 */
	public synchronized int getPoolIndex(OmeaPool pool) {
		int i = 0;
		for (OmeaPool p : pools.values()) {
			if (p == pool) return i;
			i++;
		}
		return -1;
	}

	public String toString() {
		return name;
	}
}
