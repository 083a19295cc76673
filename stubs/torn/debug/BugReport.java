/*
 * Stand-in for the maker's torn.debug library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.debug;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Helpers for reporting errors.
 */
public final class BugReport {

    private BugReport() {
    }

    /**
     * Follows the chain of causes to the first one, which has no cause of its own (or whose
     * cause leads back into the chain).
     */
    public static Throwable getSourceCause(Throwable e) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable cause = e;
        while (cause != null && seen.add(cause) && cause.getCause() != null && !seen.contains(cause.getCause())) {
            cause = cause.getCause();
        }
        return cause;
    }
}
