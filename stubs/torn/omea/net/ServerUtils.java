/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

/**
 * The user the current thread works for.
 */
public final class ServerUtils {
	private static final ThreadLocal<User> user = new ThreadLocal<User>();

	private ServerUtils() {
	}

	/**
	 * The user of the current thread, null when none was set.
	 */
	public static User getUser() {
		return user.get();
	}

	/**
	 * Sets the user of the current thread; null clears it.
	 */
	public static void setUser(User current) {
		if (current == null) user.remove();
		else user.set(current);
	}
}
