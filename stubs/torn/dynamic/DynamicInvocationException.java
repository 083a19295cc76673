/*
 * Stand-in for the maker's torn.dynamic library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.dynamic;

/**
 * A method called by name could not be found or called, or threw (then it is the cause).
 */
public class DynamicInvocationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicInvocationException(String message) {
        super(message);
    }

    public DynamicInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
