/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

/**
 * Makes the objects of one pool.
 */
public class OmeaObjectFactory {
	private final OmeaPool pool;

	public OmeaObjectFactory(OmeaPool pool) {
		this.pool = pool;
	}

	public OmeaPool getPool() {
		return pool;
	}

	/**
	 * A new object of the id with every slot empty. permanent tells whether it exists already (an
	 * object read from storage) or is new.
	 */
	public OmeaObject createObject(OmeaObjectId id, boolean permanent) {
		if (id.getPool() != pool) throw new IllegalArgumentException("Id " + id + " is not of pool " + pool.getId());
		return new OmeaObject(id, permanent);
	}

	/**
	 * Gives each empty attribute of a newly built object the default value of its slot.
	 */
	public void signObject(OmeaObject object) {
		for (String slot : pool.getSlotCollection()) {
			if (pool.isAttribute(slot) && object.getAttribute(slot) == null) {
				Object value = pool.getDefaultValue(slot);
				if (value != null) object.setAttribute(slot, value);
			}
		}
	}
}
