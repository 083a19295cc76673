package palio.listeners;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import palio.Instance;
import palio.Logger;

public abstract class TCPListener extends PalioListener {

    protected final int port;
    protected ServerSocket server;
    protected String loggerName;

    public TCPListener(String name, Instance instance, Properties properties) throws IOException {
        super(name, instance, properties);
        port = Integer.parseInt(properties.getProperty("port"));
        loggerName = new StringBuilder(32).append("TCPListener_").append(port).toString();
        startListener();
    }

    private void startListener() throws IOException {
        server = new ServerSocket(port);
        // Listener is a thread that looks out for new connections and
        // associates them with other threads.
        StringBuilder threadName = new StringBuilder(512);
        threadName.append("jPALIO - ").append(instance.getName()).append(" - ").append(name).append(" Listener");
        Thread listener = new Thread(threadName.toString()) {

            @Override
            public void run() {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        createConnection(socket);
                    } catch (Throwable e) {
                        Logger.getLogger(instance, loggerName).error(new StringBuilder(32).append(e.getClass().getName()).append(": ").append(e.getMessage()).toString());
                        // stop once the listener has been closed
                        if (server.isClosed()) {
                            break;
                        }
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
    }

    /* (non-Javadoc)
     * @see palio.listeners.PalioListener#close()
     */
    @Override
    public void close() {
        try {
            server.close();
        } catch (Exception e) {}
    }


    /**
     * This method is called, whenever user try to establish new connection.
     * 
     * @param socket connection created by peer
     */
    protected abstract void createConnection(Socket socket);
}
