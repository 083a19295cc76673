package palio.connectors;

import palio.PalioException;

/**
 * A connector that can take part in an SQLTransaction: it binds one connection to the current
 * thread for the transaction and commits or rolls back the work done on it.
 */
public interface DedicatedConnectionSupport {

    /** Binds a dedicated connection to the current thread (transaction start). */
    void dedicatedStart() throws PalioException;

    /** Rolls back what was not committed and releases the thread's dedicated connection. */
    void dedicatedStop() throws PalioException;

    /** Commits the work done on the thread's dedicated connection. */
    void dedicatedCommit() throws PalioException;

    /** Rolls back the work done on the thread's dedicated connection. */
    void dedicatedRollback() throws PalioException;
}
