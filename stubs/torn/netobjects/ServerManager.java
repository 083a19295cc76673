/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP connections on the service port. Each accepted connection runs in a thread of
 * its own: the listeners hear that it opened (event 1), where they may set its receive
 * handler; on an asynchronous (type 1) manager the received objects then go to that handler
 * until the connection closes (event 2).
 */
public class ServerManager {

    private final Logger logger;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final Set<Connection> connections = Collections.newSetFromMap(new ConcurrentHashMap<Connection, Boolean>());
    private final ConnectionListener closeListener = new ConnectionListener() {
        public void connectionEvent(ConnectionEvent e) {
            connections.remove(e.getSource());
            fireEvent(e);
        }
    };
    private int connectionType = Connection.ASYNCHRONOUS;
    private int servicePort;
    private int resetCounter = 1;
    private volatile ServerSocket serverSocket;

    public ServerManager(Logger logger) {
        this.logger = logger;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /** Port 0 (the default) takes a free port; getServicePort tells which after initialize. */
    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public int getServicePort() {
        return servicePort;
    }

    /** The object streams are reset every this many objects sent (default 1). */
    public void setResetCounter(int resetCounter) {
        this.resetCounter = resetCounter;
    }

    public int getConnectionCount() {
        return connections.size();
    }

    /** Opens the server socket and starts accepting connections. */
    public void initialize() throws IOException {
        final ServerSocket socket = new ServerSocket(servicePort);
        servicePort = socket.getLocalPort();
        serverSocket = socket;
        Thread acceptor = new Thread("netobjects server " + servicePort) {
            @Override
            public void run() {
                accept(socket);
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    logger.log(e);
                }
                continue;
            }
            Thread thread = new Thread("netobjects connection " + client.getRemoteSocketAddress()) {
                @Override
                public void run() {
                    serve(client);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket client) {
        Connection connection;
        try {
            connection = new Connection(client, connectionType, resetCounter, logger, closeListener);
        } catch (IOException e) {
            logger.log(e);
            try {
                client.close();
            } catch (IOException ignored) {
                // already failing
            }
            return;
        }
        connections.add(connection);
        fireEvent(new ConnectionEvent(connection, ConnectionEvent.OPENED));
        if (serverSocket == null) {
            // shut down while the connection was being opened
            connection.close();
        } else if (connectionType == Connection.ASYNCHRONOUS) {
            connection.receive();
        }
    }

    private void fireEvent(ConnectionEvent event) {
        for (ConnectionListener listener : listeners) {
            listener.connectionEvent(event);
        }
    }

    /** Stops accepting and closes every open connection. */
    public void shutdown() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.log(e);
            }
        }
        for (Connection connection : new ArrayList<Connection>(connections)) {
            connection.close();
        }
    }
}
