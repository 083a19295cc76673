/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

/**
 * Makes the functions used in query conditions.
 */
public final class OmeaFunctions {
	private OmeaFunctions() {
	}

	/**
	 * The value of the attribute slot of the pool's objects.
	 */
	public static OmeaFunction.Attribute attribute(OmeaPool pool, String slot) {
		return new OmeaFunction.Attribute(pool, slot);
	}

	/**
	 * The given value.
	 */
	public static OmeaFunction.Fixed fixed(Object value) {
		return new OmeaFunction.Fixed(value);
	}
}
