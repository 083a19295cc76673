/*
 * Delivers cluster traffic to the peers registered with addServer. sendMessage queues each message
 * on a single daemon thread, which writes it to every peer in turn, so messages leave in the order
 * they were sent and a failing peer is only logged. sendQuery runs on the caller's thread and asks
 * the peers in the order they were added. Each Peer keeps one lazily opened socket whose object
 * streams are shared by the sender thread and query callers.
 */
package palio.cluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends messages and queries to the configured cluster peers. Messages go to every peer in the
 * background, in the order they were sent; a query asks the peers in turn and returns the first
 * answer that is not null.
 */
public class ClusterDispatcher {

    /**
     * Read timeout in ms on each peer socket: an answer not received within 10000 ms makes
     * readObject throw an IOException.
     */
    private static final int TIMEOUT = 10000;

    private final Cluster cluster;
    private final String password;
    private final List<Peer> peers = new CopyOnWriteArrayList<Peer>();
    /**
     * A single worker thread is what keeps messages in their sending order; as a daemon it does
     * not keep the JVM alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Cluster dispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ClusterDispatcher(Cluster cluster, String password) {
        this.cluster = cluster;
        this.password = password;
    }

    public void addServer(String host, int port) {
        peers.add(new Peer(host, port));
    }

    public void sendMessage(final ClusterMessage message) {
        sender.execute(new Runnable() {
            public void run() {
                for (Peer peer : peers) {
                    try {
                        peer.send(message, false);
                    } catch (Exception e) {
                        cluster.getLogger().warn("Cannot send " + message.getClass().getSimpleName() + " to " + peer, e);
                    }
                }
            }
        });
    }

    /**
     * Returns null when no peer was added or every peer failed or answered null; a failure is
     * logged and the next peer tried.
     */
    public Object sendQuery(ClusterQuery query) {
        for (Peer peer : peers) {
            try {
                Object answer = peer.send(query, true);
                if (answer != null)
                    return answer;
            } catch (Exception e) {
                cluster.getLogger().warn("Cannot query " + peer, e);
            }
        }
        return null;
    }

    /** One peer and its connection, opened on first use and again after a failure. */
    private class Peer {
        private final String host;
        private final int port;
        private Socket socket;
        private ObjectOutputStream out;
        private ObjectInputStream in;

        Peer(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Synchronized so that a message and a query never interleave on the same streams. After
         * an IOException the connection is closed and reopened once; a second failure goes to the
         * caller.
         */
        synchronized Object send(Serializable object, boolean answered) throws IOException, ClassNotFoundException {
            try {
                return write(object, answered);
            } catch (IOException e) {
                // the connection may have been dropped since the last use: one new attempt
                close();
                return write(object, answered);
            }
        }

        private Object write(Serializable object, boolean answered) throws IOException, ClassNotFoundException {
            if (socket == null)
                open();
            out.writeObject(object);
            // reset forgets objects already written, so an object sent again is written in full,
            // not as a back-reference, and the stream's table stops growing.
            out.reset();
            out.flush();
            return answered ? in.readObject() : null;
        }

        private void open() throws IOException {
            socket = new Socket(host, port);
            socket.setSoTimeout(TIMEOUT);
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The password is the first object on every new connection, before any message or
            // query.
            out.writeObject(password);
            out.flush();
            in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        }

        private void close() {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                // already closed
            }
            // A null socket makes the next write call open a new connection with fresh streams.
            socket = null;
        }

        public String toString() {
            return host + ":" + port;
        }
    }
}
