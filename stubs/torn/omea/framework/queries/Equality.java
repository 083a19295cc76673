/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunction;

/**
 * Query choosing the objects for which two functions give equal values (two nulls are equal).
 * At least one function must be an attribute, whose pool is the pool of the query.
 */
public class Equality implements Query {
	private static final long serialVersionUID = 1L;

	private final OmeaFunction left;
	private final OmeaFunction right;
	private final OmeaPool pool;

	public Equality(OmeaFunction left, OmeaFunction right) {
		this.left = left;
		this.right = right;
		if (left instanceof OmeaFunction.Attribute) pool = ((OmeaFunction.Attribute) left).getPool();
		else if (right instanceof OmeaFunction.Attribute) pool = ((OmeaFunction.Attribute) right).getPool();
		else throw new IllegalArgumentException("An equality needs an attribute of a pool");
	}

	public OmeaFunction getLeft() {
		return left;
	}

	public OmeaFunction getRight() {
		return right;
	}

	public OmeaPool getPool() {
		return pool;
	}

	public boolean matches(OmeaObject object) {
		if (object.getPool() != pool) return false;
		Object a = left.evaluate(object);
		Object b = right.evaluate(object);
		return a == null ? b == null : a.equals(b);
	}

	public String toString() {
		return left + " = " + right;
	}
}
