/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * Pool whose objects are identified by one key value (for example a Long id or a String name).
 */
public class SimplePool extends OmeaPool {
	private static final long serialVersionUID = 1L;

	private final transient Class keyClass;
	private final transient OmeaObjectFactory factory;

	public SimplePool(OmeaMetaData metaData, String id, Class keyClass) {
		super(metaData, id);
		this.keyClass = keyClass;
		this.factory = new OmeaObjectFactory(this);
	}

	/**
	 * Class of the keys, e.g. Long.class.
	 */
	public Class getKeyClass() {
		return keyClass;
	}

	/**
	 * The id of the object with that key.
	 */
	public Id getObjectId(Object key) {
		return new Id(this, key);
	}

	public OmeaObjectFactory getFactory() {
		return factory;
	}

	/**
	 * Id of an object of a simple pool: the pool and the key.
	 */
	public static class Id extends OmeaObjectId {
		private static final long serialVersionUID = 1L;

		private final OmeaPool pool;
		private final Object key;

		protected Id(OmeaPool pool, Object key) {
			this.pool = pool;
			this.key = key;
		}

		public OmeaPool getPool() {
			return pool;
		}

		public Object getKey() {
			return key;
		}

		public boolean equals(Object other) {
			if (!(other instanceof Id)) return false;
			Id id = (Id) other;
			return pool == id.pool && (key == null ? id.key == null : key.equals(id.key));
		}

		public int hashCode() {
			return pool.getId().hashCode() * 31 + (key == null ? 0 : key.hashCode());
		}

		public String toString() {
			return pool.getId() + ":" + key;
		}
	}
}
