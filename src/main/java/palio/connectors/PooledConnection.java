package palio.connectors;

import palio.PalioException;

/**
 * One connection kept by a {@link PooledConnector}. Subclasses wrap the real resource (JDBC
 * connection, JNDI context, socket, ...); this base counts uses, knows the age and idle time that
 * decide expiry, and carries the dedicated flag set while a thread holds the connection for a
 * transaction.
 */
public abstract class PooledConnection {

    /** Connector that created this connection and to which it returns. */
    private final PooledConnector connector;

    /** True while the connection is bound to one thread (transaction) and outside the pool. */
    protected boolean dedicated;

    /** Name of the thread that closes the connection in the background. */
    protected String closingString;

    private boolean open;
    private long created;
    private long lastUsed;
    private int useCount;

    /** Pool generation the connection belongs to; see PooledConnector.close(). */
    int generation;

    protected PooledConnection(PooledConnector connector) {
        this.connector = connector;
        this.closingString = "Closing connection of connector " + connector.getName();
    }

    /**
     * (Re)starts the life of this wrapper: called by subclasses whenever a new real connection is
     * attached, also when a wrapper is reused by a reconnect.
     */
    protected void init() {
        open = true;
        created = lastUsed = System.currentTimeMillis();
        useCount = 0;
        generation = connector.generation;
    }

    /** Counts one more use; called each time the connector hands the connection out. */
    protected void makeUse() {
        useCount++;
        lastUsed = System.currentTimeMillis();
    }

    /** Restores the default state before the connection goes back to the pool. */
    protected void resetExtend() {
    }

    /** Switches the connection to dedicated mode. */
    protected void setDedicated() throws PalioException {
        dedicated = true;
    }

    /** Leaves dedicated mode. */
    protected void unsetDedicated() {
        dedicated = false;
    }

    public boolean isDedicated() {
        return dedicated;
    }

    public boolean isOpen() {
        return open;
    }

    public PooledConnector getConnector() {
        return connector;
    }

    int getUseCount() {
        return useCount;
    }

    /**
     * Whether the pool should drop the connection: too many uses, too old, left from before the
     * connector was closed, or (for an idle connection) unused for too long. A limit of 0 or less
     * means no limit.
     */
    boolean isExpired(long now, boolean idle) {
        if (generation != connector.generation)
            return true;
        if (connector.maxUseCount > 0 && useCount >= connector.maxUseCount)
            return true;
        if (connector.maxLifeTime > 0 && now - created >= connector.maxLifeTime)
            return true;
        return idle && connector.maxInactivity > 0 && now - lastUsed >= connector.maxInactivity;
    }

    /** Marks the moment the connection became idle. */
    void released() {
        lastUsed = System.currentTimeMillis();
    }

    /**
     * Closes the connection in the background: used for connections that failed, whose closing
     * may hang. The wrapper may be given a new real connection afterwards (reconnect).
     */
    public void close() {
        close(true);
    }

    /**
     * Closes the connection once; in the calling thread or, when parallel, in a daemon thread.
     */
    void close(boolean parallel) {
        if (!open)
            return;
        open = false;
        if (parallel)
            closeParaller();
        else
            closeNormal();
    }

    /** Closes the real connection in the calling thread. */
    protected abstract void closeNormal();

    /** Closes the real connection in a separate daemon thread named closingString. */
    protected abstract void closeParaller();
}
