package palio.connectors;

import torn.netobjects.Connection;

/**
 * Pooled connection of the RemoteConnector: one torn.netobjects connection to the remote
 * instance.
 */
class NetobjectsConnection extends PooledConnection {

    private Connection connection;

    NetobjectsConnection(RemoteConnector connector) {
        super(connector);
    }

    NetobjectsConnection init(Connection connection) {
        super.init();
        this.connection = connection;
        return this;
    }

    Connection getConnection() {
        return connection;
    }

    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    protected void closeNormal() {
        close(connection);
    }

    protected void closeParaller() {
        Thread task = new Thread(closingString) {
            // Captured now, because a reconnect may give this wrapper a new connection.
            private final Connection c = connection;
            public void run() {
                close(c);
            }
        };
        task.setDaemon(true);
        task.start();
    }
}
