/*
 * Wraps one JDBC connection for the SQL connector pool and tracks whether dedicated transaction
 * work on it may still be uncommitted. setDedicated turns auto-commit off. unsetDedicated rolls
 * back pending work when needed and restores auto-commit. Closing rolls back a dedicated
 * connection before closing it, either inline or on a daemon thread.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import palio.PalioException;

/**
 * Connection for SQL connectors.
 */

class SQLConnection extends PooledConnection {
	/* Generic SQL connection. */
    private Connection conn;
    protected final SQLConnector connector;
    /**
     * True while work since the last commit or rollback may be pending; unsetDedicated rolls back
     * only when it is set.
     */
    private boolean notCommited;

    SQLConnection(SQLConnector connector) {
        super(connector);
        this.connector = connector;
    }

    SQLConnection init(Connection conn){
        super.init();
        this.conn = conn;
        notCommited = true;

        return this;
    }

    /**
     * A connection handed back with auto-commit off still holds an open transaction. It is rolled
     * back and auto-commit is restored; if that fails, the connection is closed rather than
     * reused.
     */
    protected void resetExtend(){
        try {
            if(!conn.getAutoCommit()){
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch(SQLException ex){
            close();
        }
    }

    Connection getConnection(){
        return conn;
    }
    
    protected void commit() throws SQLException{
        conn.commit();
        notCommited = false;
    }

    protected void rollback() throws SQLException{
        // The flag is cleared before the closed check, so a closed connection also counts as
        // settled.
        notCommited = false;
        if (conn.isClosed()) {
            return;
        }
        conn.rollback();
    }
	
    protected void makeUse(){
        super.makeUse();
        notCommited = true;
    }

	@Override
	protected void setDedicated() throws PalioException{
		try {
			conn.setAutoCommit(false);
            // Entering dedicated mode resets the flag, and makeUse sets it again the next time the
            // connection is put to use.
            notCommited = false;
			dedicated = true;
		} catch (SQLException e) {
			throw PalioException.putException(e);
		}
	}

	@Override
	protected void unsetDedicated(){
		try{
            if(notCommited){
                rollback();
            }
            conn.setAutoCommit(true);
            dedicated = false;
		} catch(SQLException e){
            this.close();
		}
	}

    /**
     * Returns quietly if the connection is already closed or its state can't be read. Every
     * failure while rolling back or closing is swallowed, since this only runs as cleanup.
     */
    private void close(Connection c, Statement s, boolean isDed){
        try{
            if(c.isClosed()) return;
        } catch(Throwable e) {
            return;
        }
        if(isDed) try{
            c.rollback();
        } catch(Throwable e) {/*skip*/}
        try{
            c.close();
        } catch(Throwable e) {/*skip*/}

    }
    
	protected void closeNormal(){
		close(conn, null, isDedicated());
	}
		
	protected void closeParaller(){
		Thread task = new Thread(closingString){
			// The connection and the dedicated flag are captured when the thread is created. The
			// thread therefore closes that connection even if this object is re-initialised
			// meanwhile, and the daemon flag keeps it from holding the JVM open.
			private final Connection c = conn;
			private final boolean isDed = isDedicated();
			public void run(){
				close(c, null, isDed);
			}
		};
		task.setDaemon(true);
		task.start();
	}
}
