/*
 * Carries a return value out of running code as an exception; the EXIT marker means exit, which
 * executeAsObject rethrows instead of returning.
 */
package palio.compiler;

import palio.PalioException;

public class ReturnException extends PalioException {
	public static Object EXIT = "EXIT";
	private static final long serialVersionUID = -6533646841064513625L;
	
	private final Object returnedValue;
	
	public Object getReturnedValue() {
		assert returnedValue != EXIT : "You should check first isExit() before trying to read return value";
		return returnedValue;
	}
	
	public ReturnException(Object returnedValue) {
		this.returnedValue = returnedValue;
		code = 21;
	}
	
	public boolean isExit() {
		// Compared by identity, so only the EXIT object itself counts, not an equal string.
		return EXIT == returnedValue;
	}
}
