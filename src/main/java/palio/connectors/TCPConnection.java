package palio.connectors;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Pooled connection of the TCPConnector: one client socket. Once the peer has closed its side
 * (end of stream read), the connection counts as closed, so the pool does not hand it out again.
 */
class TCPConnection extends PooledConnection {

    private Socket socket;
    private InputStream in;

    TCPConnection(TCPConnector connector) {
        super(connector);
    }

    TCPConnection init(Socket socket) {
        super.init();
        this.socket = socket;
        this.in = null;
        return this;
    }

    Socket getSocket() {
        return socket;
    }

    InputStream getInputStream() throws IOException {
        if (in == null) {
            in = new FilterInputStream(socket.getInputStream()) {
                public int read() throws IOException {
                    return atEnd(super.read());
                }
                public int read(byte[] b, int off, int len) throws IOException {
                    return atEnd(super.read(b, off, len));
                }
            };
        }
        return in;
    }

    /** Closes this connection when the peer ended the stream. */
    private int atEnd(int result) {
        if (result == -1)
            close();
        return result;
    }

    OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    protected void closeNormal() {
        close(socket);
    }

    protected void closeParaller() {
        Thread task = new Thread(closingString) {
            // Captured now, because the wrapper may be given a new socket.
            private final Socket s = socket;
            public void run() {
                close(s);
            }
        };
        task.setDaemon(true);
        task.start();
    }
}
