/*
 * Listens on a port and gives each accepted peer connection its own daemon thread. That thread
 * reads a password object, which may be null, and drops the peer unless it equals the configured
 * one. Until the password matches, the input stream refuses to resolve any class or proxy. After
 * that, each query is passed to the cluster's processor and its result written back, each message
 * is processed with no answer, and anything else is ignored. Reading continues until it fails or
 * the peer closes, and the socket is then closed.
 */
package palio.cluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the connections of the cluster peers on a port. A peer first sends the cluster password,
 * then serialized messages and queries; each query is answered on the same connection.
 */
public class ClusterListener {

    private final Cluster cluster;
    private final String password;
    private final ServerSocket serverSocket;

    public ClusterListener(Cluster cluster, int port, String password) {
        this.cluster = cluster;
        this.password = password;
        try {
            // Binding here makes construction fail when the port is taken; with port 0 the system
            // picks a free port, which getPort then reports.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen for the cluster on port " + port, e);
        }
        Thread acceptor = new Thread("Cluster listener " + port) {
            public void run() {
                acceptConnections();
            }
        };
        // A daemon thread does not keep the JVM running after the rest of the program ends.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        // This makes the blocked accept throw and ends the accept loop; connections already open
        // keep running.
        serverSocket.close();
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread("Cluster connection " + socket.getRemoteSocketAddress()) {
                    public void run() {
                        serve(socket);
                    }
                };
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // A failure after close is the normal way out of the loop, so only failures while
                // the socket is still open are logged.
                if (!serverSocket.isClosed())
                    cluster.getLogger().error("Cluster accept failed", e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The constructor wrote the stream header; flushing it lets the peer's
            // ObjectInputStream constructor, which blocks until it reads a header, return.
            out.flush();
            // A one-element array lets the anonymous stream see the flag change after it was
            // created.
            final boolean[] authenticated = new boolean[1];
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!authenticated[0])
                        throw new InvalidClassException(desc.getName(), "only the password is accepted before authentication");
                    return super.resolveClass(desc);
                }

                protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    if (!authenticated[0])
                        throw new InvalidClassException("proxy", "only the password is accepted before authentication");
                    return super.resolveProxyClass(interfaces);
                }
            };
            // A String or null is read without resolving a class, so only those can pass before
            // authentication.
            Object given = in.readObject();
            if (password == null ? given != null : !password.equals(given)) {
                cluster.getLogger().warn("Cluster peer " + socket.getRemoteSocketAddress() + " refused: wrong password");
                return;
            }
            authenticated[0] = true;
            while (true) {
                Object received = in.readObject();
                if (received instanceof ClusterQuery) {
                    out.writeObject(cluster.getProcessor().process((ClusterQuery) received));
                    // Reset makes the next answer get written in full instead of as a
                    // back-reference to an object already sent.
                    out.reset();
                    // Without the flush the answer could stay in the buffer while the peer waits
                    // for it.
                    out.flush();
                } else if (received instanceof ClusterMessage) {
                    cluster.getProcessor().process((ClusterMessage) received);
                }
            }
        } catch (Exception e) {
            // the peer closed the connection or sent something unreadable
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
