/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.utils;

import java.util.Arrays;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * Small helpers: empty strings, password comparison and the text form of object ids.
 */
public final class JavaUtils {
	private JavaUtils() {
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Whether two passwords are equal: both null, or equal values (byte, char and other arrays by
	 * their content). A null and a non-null password differ.
	 */
	public static boolean comparePasswords(Object first, Object second) {
		if (first == null || second == null) return first == second;
		if (first instanceof byte[] && second instanceof byte[]) return Arrays.equals((byte[]) first, (byte[]) second);
		if (first instanceof char[] && second instanceof char[]) return Arrays.equals((char[]) first, (char[]) second);
		if (first instanceof Object[] && second instanceof Object[]) return Arrays.deepEquals((Object[]) first, (Object[]) second);
		return first.equals(second);
	}

	/**
	 * Text of an object id that stays the same for the same id, so it can be stored and matched
	 * later: the key of a simple pool's id (e.g. "12"), "(left,right)" of a pair pool's id.
	 */
	public static String format(OmeaObjectId id) {
		if (id == null) return null;
		if (id instanceof SimplePool.Id) return String.valueOf(((SimplePool.Id) id).getKey());
		if (id instanceof PairPool.Id) return "(" + format(((PairPool.Id) id).getLeft()) + "," + format(((PairPool.Id) id).getRight()) + ")";
		return id.toString();
	}
}
