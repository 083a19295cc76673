/*
 * Hands each accepted TCP socket, on its own thread, to a configured callback object that receives
 * the Socket itself and does all reading and writing. Callback and error objects are chosen by id
 * when the id property is set, otherwise by code. A Throwable escaping the callback runs the error
 * object with the exception's message and class name. The socket is closed as soon as the callback
 * returns or fails, so the callback must finish its I/O before returning.
 */
package palio.listeners;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.compiler.MethodCaller;

public class SocketListener extends TCPListener {

    private Long callbackObjectId;
    private Long errorObjectId;

    private String callbackObjectCode;
    private String errorObjectCode;

    /**
     * Ids take precedence over codes; a non-numeric id throws NumberFormatException after the
     * superclass has started accepting connections.
     */
    public SocketListener(String name, Instance instance, Properties properties) throws IOException {
        super(name, instance, properties);
        String object = properties.getProperty("callbackObjectId");
        if (object != null) {
            callbackObjectId = Long.valueOf(object);
        } else {
            callbackObjectCode = properties.getProperty("callbackObjectCode");
        }
        object = properties.getProperty("errorObjectId");
        if (object != null) {
            errorObjectId = Long.valueOf(object);
        } else {
            errorObjectCode = properties.getProperty("errorObjectCode");
        }
    }

    @Override
    protected void createConnection(Socket socket) {
        StringBuilder threadName = new StringBuilder(512);
        threadName.append("jPALIO - ").append(instance.getName()).append(" - ").append(name).append(" - connection ").append(socket.getInetAddress());
        new Thread(threadName.toString()) {

            @Override
            public void run() {
                long id = getId();

                try {
                    Logger.getLogger(instance, loggerName).info(
                            new StringBuilder(32).append("Thread-").append(id).append(", connection from ").append(socket.getInetAddress()).append(" opened").toString());
                    // The open Socket is the only parameter, so the callback owns the protocol on
                    // this connection.
                    if (callbackObjectId != null) {
                        runObject(callbackObjectId, new Object[] { socket });
                    } else {
                        runObject(callbackObjectCode, new Object[] { socket });
                    }
                } catch (Throwable t) {
                    // A PalioException from the error object is only logged, keeping the thread
                    // alive until the socket is closed.
                    try {
                        if (errorObjectId != null) {
                            runObject(errorObjectId, new Object[] { t.getMessage(), t.getClass().getName() });
                        } else {
                            runObject(errorObjectCode, new Object[] { t.getMessage(), t.getClass().getName() });
                        }
                    } catch (PalioException e) {
                        Logger.getLogger(instance, loggerName).error(
                                new StringBuilder(32).append("Thread-").append(id).append(", PalioException in error object ").append(errorObjectId).append(": ").append(e.getMessage()).toString());
                    }
                } finally {
                    // Closes the socket whether the callback returned or failed; close errors are
                    // ignored.
                    try {
                        socket.close();
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }
            }
        }.start();
    }

    /**
     * Run the object according to the specified object ID. Used for event handling.
     * 
     * @param objectId ID of object to run
     * @param params parameters passed to object execution
     * @throws PalioException
     */
    private void runObject(Long objectId, Object[] params) throws PalioException {
        // The Current and try handling are set up only once per thread, so the error object reuses
        // what the failing callback created.
        if (Instance.getCurrent() == null) {
            Current current = new Current(this.instance);
            Instance.setCurrent(current);
            MethodCaller.enableTryHandling();
        }
        this.instance.getObject(objectId).execute(params);
    }

    /**
     * Run the object according to the specified object code. Used for event handling.
     * 
     * @param objectCode code of object to run
     * @param params parameters passed to object execution
     * @throws PalioException
     */
    private void runObject(String objectCode, Object[] params) throws PalioException {
        if (Instance.getCurrent() == null) {
            Current current = new Current(this.instance);
            Instance.setCurrent(current);
            MethodCaller.enableTryHandling();
        }
        this.instance.getObject(objectCode).execute(params);
    }
}
