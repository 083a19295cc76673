/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.errors;

/**
 * Error of the object framework: a failed query, transaction or remote call. It is serializable
 * and travels back to remote callers.
 */
public class OmeaException extends Exception {
	private static final long serialVersionUID = 1L;

	public OmeaException(String message) {
		super(message);
	}

	public OmeaException(Throwable cause) {
		super(cause);
	}

	public OmeaException(String message, Throwable cause) {
		super(message, cause);
	}
}
