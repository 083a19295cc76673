/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens connections to a ServerManager at the set address. Connections of type 0 (the
 * default) are synchronous: sendObject returns the matching Response, waiting at most the
 * socket timeout. Connections of type 1 hand what they receive to their ReceiveHandler.
 */
public class ClientManager {

    private final Logger logger;
    private int socketTimeout;
    private int connectionType = Connection.SYNCHRONOUS;
    private String host;
    private int port;

    public ClientManager(Logger logger) {
        this.logger = logger;
    }

    /** Milliseconds for connecting and for each read; 0 waits forever. */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Connection createConnection() throws IOException {
        Socket socket = new Socket();
        final Connection connection;
        try {
            socket.connect(new InetSocketAddress(host, port), socketTimeout);
            socket.setSoTimeout(socketTimeout);
            connection = new Connection(socket, connectionType, 1, logger, null);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        if (connectionType == Connection.ASYNCHRONOUS) {
            Thread thread = new Thread("netobjects client " + host + ":" + port) {
                @Override
                public void run() {
                    connection.receive();
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
        return connection;
    }
}
