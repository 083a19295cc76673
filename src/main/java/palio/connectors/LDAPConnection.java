/*
 * Holds the JNDI contexts one pooled LDAP connection uses; init attaches a pair and restarts the
 * base bookkeeping, and the pool's close(parallel) picks closeNormal or closeParaller to release
 * both.
 */
package palio.connectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Pooled connection of the LDAPConnector: one JNDI initial context and one directory context.
 */
public class LDAPConnection extends PooledConnection {

    private Context context;
    private DirContext dirContext;

    LDAPConnection(LDAPConnector connector) {
        super(connector);
    }

    /**
     * Called whenever new contexts are attached, reconnects of this same wrapper included;
     * super.init() resets open, age, use count and generation.
     */
    LDAPConnection init(Context context, DirContext dirContext) {
        super.init();
        this.context = context;
        this.dirContext = dirContext;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public DirContext getDirContext() {
        return dirContext;
    }

    /**
     * Each context is closed in its own try, so a NamingException from the first still lets the
     * second close; errors are dropped.
     */
    private static void close(Context context, DirContext dirContext) {
        try {
            context.close();
        } catch (NamingException e) {
        }
        try {
            dirContext.close();
        } catch (NamingException e) {
        }
    }

    protected void closeNormal() {
        close(context, dirContext);
    }

    protected void closeParaller() {
        Thread task = new Thread(closingString) {
            // The contexts are captured now, because a reconnect may give this wrapper new ones.
            private final Context c = context;
            private final DirContext d = dirContext;
            public void run() {
                close(c, d);
            }
        };
        // A daemon thread cannot keep the JVM alive if a close hangs.
        task.setDaemon(true);
        task.start();
    }
}
