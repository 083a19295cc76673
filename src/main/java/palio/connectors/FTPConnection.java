package palio.connectors;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Pooled connection of the FTPConnector: one connected and logged-in FTPClient.
 */
class FTPConnection extends PooledConnection {

    private FTPClient client;

    FTPConnection(FTPConnector connector) {
        super(connector);
    }

    FTPConnection init(FTPClient client) {
        super.init();
        this.client = client;
        return this;
    }

    FTPClient getClient() {
        return client;
    }

    /**
     * Logs out and disconnects; errors are ignored, the server may be gone already.
     */
    private static void close(FTPClient client) {
        if (!client.isConnected())
            return;
        try {
            client.logout();
        } catch (IOException e) {
        }
        try {
            client.disconnect();
        } catch (IOException e) {
        }
    }

    protected void closeNormal() {
        close(client);
    }

    protected void closeParaller() {
        Thread task = new Thread(closingString) {
            // Captured now, because a reconnect may give this wrapper a new client.
            private final FTPClient c = client;
            public void run() {
                close(c);
            }
        };
        task.setDaemon(true);
        task.start();
    }
}
