/*
 * Keeps one transaction per thread, made of a nesting counter and the set of connectors enlisted
 * in it. start creates the thread's transaction or raises its level. Each enlisted connector is
 * switched to dedicated mode once. Only the stop that brings the level to zero calls dedicatedStop
 * on them all and forgets the transaction. commit and rollback act only at the outermost level.
 */
package palio.connectors;

import java.util.HashSet;
import java.util.Set;

import palio.Logger;
import palio.PalioException;

public class SQLTransaction {
    /**
     * Because this is a ThreadLocal, transactions never cross threads; get and stop throw when the
     * current thread has none.
     */
    private static final ThreadLocal<SQLTransaction> sqlTransactions = new ThreadLocal<>();

    public static SQLTransaction get() throws PalioException{
        SQLTransaction transaction = sqlTransactions.get();
        if(transaction != null) {
            return transaction;
        } else {
            throw new PalioException("Transaction hasn't been started.");
        }
    }

    public static SQLTransaction start() {
        SQLTransaction transaction = sqlTransactions.get();
        if(transaction == null){
            transaction = new SQLTransaction();
            sqlTransactions.set(transaction);
        } else {
            transaction.increaseLevel();
        }

        return transaction;
    }

    public static SQLTransaction start(DedicatedConnectionSupport connector) throws PalioException {
        SQLTransaction transaction = start();
        transaction.addConnector(connector);

        return transaction;
    }
    
    public static SQLTransaction start(DedicatedConnectionSupport... connector) throws PalioException {
        SQLTransaction transaction = start();
        transaction.addConnector(connector);

        return transaction;
    }    

    public static void stop() throws PalioException {
        SQLTransaction transaction = sqlTransactions.get();
        if(transaction != null) {
            if(transaction.decreseLevel() == 0){
                try {
                    transaction.finish();
                } finally {
                    // Cleared in finally, so even a failing finish leaves the thread without a
                    // transaction.
                    sqlTransactions.set(null);
                }
            }
        } else {
            throw new PalioException("Transaction hasn't been started.");            
        }
    }

    /** Drops the thread's transaction, whatever its level (the end of a request left it open). */
    static void clear() {
        sqlTransactions.remove();
    }

    private int level = 1;
    private final Set<DedicatedConnectionSupport> connectors = new HashSet<>();

    private SQLTransaction(){}

    public void addConnector(DedicatedConnectionSupport c) throws PalioException{
        // Checking set membership limits dedicatedStart to one call per connector. If
        // dedicatedStart throws, the connector is not recorded, and finish will not stop it.
        if(!connectors.contains(c)){
            c.dedicatedStart();
            connectors.add(c);
        }
    }

    public void addConnector(DedicatedConnectionSupport ... conns) throws PalioException{
        for(DedicatedConnectionSupport c : conns){
            if(!connectors.contains(c)){
                c.dedicatedStart();
                connectors.add(c);
            }
        }
    }

    public void finish() throws PalioException{
        Throwable first = null;
        // Every connector is stopped even after one of them fails, and the first error is rethrown
        // once all have been tried.
        for(DedicatedConnectionSupport c : connectors){
            try {
                c.dedicatedStop();
            } catch(Throwable ex){
                Logger.warn("Error during closing transaction on connector", ex);
                // The first failure is rethrown after the remaining connectors are stopped.
                if(first == null){
                    first = ex;
                }
            }
        }
        if(first != null){
            throw PalioException.putException(first);
        }
    }

    public void increaseLevel(){
        level++;
    }

    public int decreseLevel(){
        return --level;
    }

    public int getLevel(){
        return level;
    }

    public void commit() throws PalioException{
        // Nested levels ignore commit and rollback. Example: two start calls give level 2, and
        // commit does nothing; after one stop the level is 1, and commit reaches every connector.
        if(level == 1){
            for(DedicatedConnectionSupport connector : connectors){
                connector.dedicatedCommit();
            }
        }
    }

    public void rollback() throws PalioException{
        if(level == 1){
            for(DedicatedConnectionSupport connector : connectors){
                connector.dedicatedRollback();
            }
        }
    }
}
