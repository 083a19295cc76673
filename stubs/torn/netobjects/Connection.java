/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One TCP connection that carries serialized objects. A synchronous connection (type 0)
 * answers sendObject with the Response that matches the sent Request; an asynchronous one
 * (type 1) just writes, and hands what it receives to its ReceiveHandler.
 */
public class Connection {

    public static final int SYNCHRONOUS = 0;
    public static final int ASYNCHRONOUS = 1;

    private final Socket socket;
    private final int type;
    private final int resetCounter;
    private final Logger logger;
    private final ConnectionListener closeListener;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile ReceiveHandler receiveHandler;
    private int written;
    private long lastRequestId;

    /**
     * Opens the object streams over the socket: the output header is sent first, so the two
     * sides never wait on each other. The stream is reset every resetCounter objects (never
     * when it is 0 or less); closeListener, if any, is told when the connection closes.
     */
    Connection(Socket socket, int type, int resetCounter, Logger logger, ConnectionListener closeListener) throws IOException {
        this.socket = socket;
        this.type = type;
        this.resetCounter = resetCounter;
        this.logger = logger;
        this.closeListener = closeListener;
        this.out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.out.flush();
        this.in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    public void setReceiveHandler(ReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    /**
     * Sends the object. On a synchronous connection a Request without an id gets one, and the
     * call waits (up to the socket timeout) for the Response with that id, which it returns;
     * late responses to earlier requests are skipped. On an asynchronous connection it returns
     * null.
     */
    public Object sendObject(Object object) throws IOException {
        if (type != SYNCHRONOUS) {
            write(object);
            return null;
        }
        synchronized (this) {
            Object id = null;
            if (object instanceof Request) {
                Request request = (Request) object;
                if (request.getId() == null) {
                    request.setId(Long.valueOf(++lastRequestId));
                }
                id = request.getId();
            }
            write(object);
            while (true) {
                Object received = read();
                if (id == null || !(received instanceof Response) || id.equals(((Response) received).getId())) {
                    return received;
                }
            }
        }
    }

    private void write(Object object) throws IOException {
        synchronized (out) {
            out.writeObject(object);
            if (resetCounter > 0 && ++written >= resetCounter) {
                out.reset();
                written = 0;
            }
            out.flush();
        }
    }

    private Object read() throws IOException {
        synchronized (in) {
            try {
                return in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException("Cannot read received object: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reads objects and hands them to the receive handler until the connection ends; then
     * closes it. Runs in the caller's thread.
     */
    void receive() {
        try {
            while (!closed.get()) {
                Object object = read();
                ReceiveHandler handler = receiveHandler;
                if (handler != null) {
                    handler.objectReceived(this, object);
                } else if (logger != null) {
                    logger.log("No receive handler, object dropped: " + object);
                }
            }
        } catch (EOFException e) {
            // the other side closed the connection
        } catch (IOException e) {
            if (!closed.get() && logger != null) {
                logger.log(e);
            }
        } finally {
            close();
        }
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            if (logger != null) {
                logger.log(e);
            }
        }
        if (closeListener != null) {
            closeListener.connectionEvent(new ConnectionEvent(this, ConnectionEvent.CLOSED));
        }
    }
}
