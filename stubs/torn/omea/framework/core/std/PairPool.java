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
 * Pool whose objects link two objects, one of the left pool and one of the right pool (for
 * example a page and a privilege); such an object is identified by the two ids.
 */
public class PairPool extends OmeaPool {
	private static final long serialVersionUID = 1L;

	private final transient OmeaPool leftPool;
	private final transient OmeaPool rightPool;
	private final transient OmeaObjectFactory factory;

	public PairPool(OmeaMetaData metaData, String id, OmeaPool leftPool, OmeaPool rightPool) {
		super(metaData, id);
		this.leftPool = leftPool;
		this.rightPool = rightPool;
		this.factory = new OmeaObjectFactory(this);
	}

	public OmeaPool getLeftPool() {
		return leftPool;
	}

	public OmeaPool getRightPool() {
		return rightPool;
	}

	/**
	 * The id of the object linking left and right.
	 */
	public Id getObjectId(OmeaObjectId left, OmeaObjectId right) {
		if (left.getPool() != leftPool || right.getPool() != rightPool) throw new IllegalArgumentException("Ids " + left + ", " + right + " do not fit pool " + getId());
		return new Id(this, left, right);
	}

	public OmeaObjectFactory getFactory() {
		return factory;
	}

	/**
	 * Id of an object of a pair pool: the pool and the ids of both linked objects.
	 */
	public static class Id extends OmeaObjectId {
		private static final long serialVersionUID = 1L;

		private final OmeaPool pool;
		private final OmeaObjectId left;
		private final OmeaObjectId right;

		protected Id(OmeaPool pool, OmeaObjectId left, OmeaObjectId right) {
			this.pool = pool;
			this.left = left;
			this.right = right;
		}

		public OmeaPool getPool() {
			return pool;
		}

		public OmeaObjectId getLeft() {
			return left;
		}

		public OmeaObjectId getRight() {
			return right;
		}

		public boolean equals(Object other) {
			if (!(other instanceof Id)) return false;
			Id id = (Id) other;
			return pool == id.pool && left.equals(id.left) && right.equals(id.right);
		}

		public int hashCode() {
			return (pool.getId().hashCode() * 31 + left.hashCode()) * 31 + right.hashCode();
		}

		public String toString() {
			return pool.getId() + ":(" + left + ", " + right + ")";
		}
	}
}
