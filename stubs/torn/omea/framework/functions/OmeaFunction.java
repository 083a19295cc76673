/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;

/**
 * A value computed for an object, used in query conditions: an attribute of the object or a fixed
 * value. Made by OmeaFunctions.
 */
public abstract class OmeaFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The value for the object.
	 */
	public abstract Object evaluate(OmeaObject object);

	/**
	 * The value of an attribute slot of the objects of a pool.
	 */
	public static final class Attribute extends OmeaFunction {
		private static final long serialVersionUID = 1L;

		private final OmeaPool pool;
		private final String slot;

		Attribute(OmeaPool pool, String slot) {
			if (!pool.isAttribute(slot)) throw new IllegalArgumentException("No attribute " + slot + " in pool " + pool.getId());
			this.pool = pool;
			this.slot = slot;
		}

		public OmeaPool getPool() {
			return pool;
		}

		public String getSlot() {
			return slot;
		}

		public Object evaluate(OmeaObject object) {
			return object.getAttribute(slot);
		}

		public String toString() {
			return pool.getId() + "." + slot;
		}
	}

	/**
	 * The same value for every object.
	 */
	public static final class Fixed extends OmeaFunction {
		private static final long serialVersionUID = 1L;

		private final Object value;

		Fixed(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public Object evaluate(OmeaObject object) {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}
}
