package palio.connectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import palio.PalioException;

/**
 * Base for connectors that keep a pool of connections. A connection is taken with
 * getConnection() and handed back with putConnection(); idle connections are reused, the most
 * recently returned first, and dropped when they expire. Inside a transaction a thread holds one
 * dedicated connection (setDedicated/unsetDedicated), which getConnection() returns to that thread
 * and which putConnection() leaves alone.
 * <p>
 * Pool limits come from the properties <code>maxInactivity</code> and <code>maxLifeTime</code>
 * (milliseconds) and <code>maxUseCount</code>; 0 means no limit.
 */
public abstract class PooledConnector extends Connector {

    /** Idle time after which a free connection is closed, in milliseconds. */
    protected int maxInactivity;

    /** Age after which a connection is closed, in milliseconds. */
    protected int maxLifeTime;

    /** Number of uses after which a connection is closed. */
    protected int maxUseCount;

    /** Free connections, the most recently returned first. Also the lock of the pool. */
    private final LinkedList<PooledConnection> free = new LinkedList<PooledConnection>();

    /** Connections handed out, dedicated ones included. */
    private final Set<PooledConnection> busy = Collections.newSetFromMap(new IdentityHashMap<PooledConnection, Boolean>());

    /** Dedicated connection of each thread in a transaction. */
    private final ThreadLocal<PooledConnection> dedicatedConnections = new ThreadLocal<PooledConnection>();

    /** Raised by close(): connections of an older generation are closed when they come back. */
    volatile int generation;

    /**
     * Reads the pool limits. Like Connector(String, Properties) it leaves init(name) to the
     * getConnector factory.
     */
    protected PooledConnector(String url, Properties properties) {
        super(url, properties);
        maxInactivity = getIntParam("maxInactivity", 0);
        maxLifeTime = getIntParam("maxLifeTime", 0);
        maxUseCount = getIntParam("maxUseCount", 0);
    }

    /**
     * Returns the integer property of this name, or defaultValue when it is not set.
     */
    protected int getIntParam(String name, int defaultValue) {
        final String value = properties.getProperty(name);
        return (value != null) ? Integer.parseInt(value.trim()) : defaultValue;
    }

    /**
     * Opens a new connection or, when conn is given, attaches a new real connection to that
     * wrapper and returns it.
     */
    protected abstract PooledConnection newConnection(PooledConnection conn) throws Exception;

    /**
     * Checks an idle connection; an exception means the connection is broken.
     */
    abstract void refreshConnection(PooledConnection connection) throws Exception;

    /**
     * Returns the thread's dedicated connection if it has one, otherwise a free connection.
     */
    protected PooledConnection getConnection() throws PalioException {
        final PooledConnection conn = dedicatedConnections.get();
        if (conn != null) {
            conn.makeUse();
            return conn;
        }
        return getFreeConnection();
    }

    /**
     * Returns an idle connection of the pool or a new one, never the thread's dedicated
     * connection. Expired and closed idle connections met on the way are closed and dropped.
     */
    protected PooledConnection getFreeConnection() throws PalioException {
        while (true) {
            PooledConnection conn;
            synchronized (free) {
                conn = free.poll();
                if (conn == null)
                    break;
                if (conn.isOpen() && !conn.isExpired(System.currentTimeMillis(), true)) {
                    busy.add(conn);
                    conn.makeUse();
                    return conn;
                }
            }
            conn.close(false);
        }
        final PooledConnection conn = connect(null);
        synchronized (free) {
            busy.add(conn);
        }
        conn.makeUse();
        return conn;
    }

    /**
     * Hands a connection back to the pool. Null and dedicated connections are ignored (a
     * dedicated one goes back with unsetDedicated). A closed or expired connection is dropped.
     */
    protected void putConnection(PooledConnection conn) {
        if (conn == null || conn.isDedicated())
            return;
        release(conn);
    }

    /**
     * Replaces a connection that failed with ex by a new one, reusing the wrapper when the
     * connector allows. A null conn asks for a fresh connection. A dedicated connection cannot be
     * replaced inside its transaction: then a PalioException with ex as cause is thrown.
     */
    protected PooledConnection reconnect(PooledConnection conn, Throwable ex) throws PalioException {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        if (conn != null && conn.isDedicated())
            throw new PalioException(PalioException.DEDICATED_RECONNECT, configuration.getNameForLog() + " Can't reconnect a dedicated connection", ex, configuration.getFileErrorLog());

        log("Reconnecting after: " + ex);
        if (conn != null)
            conn.close();
        final PooledConnection fresh;
        try {
            fresh = connect(conn);
        } catch (PalioException e) {
            if (conn != null) {
                synchronized (free) {
                    busy.remove(conn);
                }
            }
            throw e;
        }
        synchronized (free) {
            if (conn != null && conn != fresh)
                busy.remove(conn);
            busy.add(fresh);
        }
        fresh.makeUse();
        return fresh;
    }

    /**
     * Binds a free connection to the current thread in dedicated mode (transaction start). Does
     * nothing when the thread already has one.
     */
    protected void setDedicated(String message) throws PalioException {
        if (dedicatedConnections.get() != null)
            return;
        final PooledConnection conn = getFreeConnection();
        try {
            conn.setDedicated();
        } catch (PalioException e) {
            conn.close();
            release(conn);
            throw e;
        }
        dedicatedConnections.set(conn);
        if (getLogConfiguration().isTraceWrite())
            log(message);
    }

    /**
     * Ends dedicated mode of the current thread's connection (which rolls back what was not
     * committed) and returns it to the pool.
     */
    protected void unsetDedicated(String message) {
        final PooledConnection conn = dedicatedConnections.get();
        if (conn == null)
            return;
        dedicatedConnections.remove();
        conn.unsetDedicated();
        release(conn);
        if (getLogConfiguration().isTraceWrite())
            log(message);
    }

    /**
     * Returns the current thread's dedicated connection, or null outside a transaction.
     */
    protected PooledConnection getDedicatedConnection() {
        return dedicatedConnections.get();
    }

    /**
     * Called when a thread ends its request: a dedicated connection it still holds is rolled back
     * and returned to the pool, and a transaction it left open is dropped.
     */
    public void clearThreadResources() {
        SQLTransaction.clear();
        if (dedicatedConnections.get() != null) {
            logWarning("Thread " + Thread.currentThread().getName() + " left its dedicated connection, releasing it");
            unsetDedicated("Transaction RELEASED");
        }
    }

    /**
     * Number of connections handed out, dedicated ones included.
     */
    public int getBusyCount() {
        synchronized (free) {
            return busy.size();
        }
    }

    /**
     * Closes expired idle connections and checks the others with refreshConnection; those that
     * fail the check are closed.
     */
    public void refresh() throws PalioException {
        final List<PooledConnection> idle;
        synchronized (free) {
            idle = new ArrayList<PooledConnection>(free);
            free.clear();
        }
        final long now = System.currentTimeMillis();
        final List<PooledConnection> alive = new ArrayList<PooledConnection>(idle.size());
        for (PooledConnection conn : idle) {
            if (!conn.isOpen() || conn.isExpired(now, true)) {
                conn.close(false);
                continue;
            }
            try {
                refreshConnection(conn);
                alive.add(conn);
            } catch (Throwable e) {
                logError("Connection refresh failed, closing it", e);
                conn.close();
            }
        }
        synchronized (free) {
            // Connections returned meanwhile are more recent, so these go to the end.
            for (PooledConnection conn : alive) {
                if (conn.generation == generation)
                    free.addLast(conn);
                else
                    conn.close(false);
            }
        }
    }

    /**
     * Closes all idle connections. Connections in use are closed when they come back, so the
     * connector stays usable and opens new connections on demand.
     */
    public void close() {
        final List<PooledConnection> idle;
        synchronized (free) {
            generation++;
            idle = new ArrayList<PooledConnection>(free);
            free.clear();
        }
        for (PooledConnection conn : idle)
            conn.close(false);
    }

    /**
     * Takes conn out of the busy set and keeps it as idle, or closes it when it is closed,
     * expired, or cannot be reset. A connection that is not busy (returned twice) is ignored.
     */
    private void release(PooledConnection conn) {
        synchronized (free) {
            if (!busy.remove(conn))
                return;
        }
        if (conn.isOpen() && !conn.isExpired(System.currentTimeMillis(), false)) {
            conn.resetExtend();
            if (conn.isOpen()) {
                conn.released();
                synchronized (free) {
                    if (conn.generation == generation) {
                        free.addFirst(conn);
                        return;
                    }
                }
            }
        }
        conn.close(false);
    }

    /**
     * newConnection with its failure as PalioException. When this connector is a cluster member,
     * the cluster switches to its next member.
     */
    private PooledConnection connect(PooledConnection conn) throws PalioException {
        try {
            return newConnection(conn);
        } catch (Exception e) {
            if (cluster != null)
                cluster.nextConnector(this);
            if (e instanceof PalioException)
                throw (PalioException) e;
            throw getLogConfiguration().createException(e);
        }
    }

    @Override
    public String info() {
        final StringBuilder s = new StringBuilder(128);
        info(s);
        s.append("<td>&nbsp;</td>");
        return s.toString();
    }

    /**
     * Adds a cell with the numbers of busy and free connections.
     */
    @Override
    protected void info(StringBuilder s) {
        super.info(s);
        final int busyCount;
        final int freeCount;
        synchronized (free) {
            busyCount = busy.size();
            freeCount = free.size();
        }
        s.append("<td>&nbsp;Busy: ").append(busyCount).append(", free: ").append(freeCount).append("&nbsp;</td>");
    }
}
