/*
 * Accepts raw TCP clients through TCPListener and handles each socket on its own thread. The
 * thread reads one message of bytes and passes it as a byte[] to a configured callback object. It
 * then writes back whatever the callback stored under the TCPAnswer parameter and closes the
 * socket. Callback and error objects are each chosen by numeric id if one is given, otherwise by
 * code. Any Throwable in the thread runs the error object with the exception's message and class
 * name.
 */
package palio.listeners;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.modules.Palio;

public class SimpleTCPListener extends TCPListener {

    /** Milliseconds of silence after which the bytes received so far are taken as the whole message. */
    private static final int MESSAGE_PAUSE = 200;

    /**
     * Set from callbackObjectId when present; otherwise null, and callbackObjectCode is used
     * instead.
     */
    private Long callbackObjectId;
    private Long errorObjectId;

    private String callbackObjectCode;
    private String errorObjectCode;

    /**
     * A non-numeric id throws NumberFormatException here, after the superclass constructor has
     * already started accepting connections.
     */
    public SimpleTCPListener(String name, Instance instance, Properties properties) throws IOException {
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
        // New connection is created in new Thread. "run" method is
        // responsible for basic handling of input stream. Whole processing
        // depends on objects referenced from listener definition. Ids of objects
        // are passed in properties (initial argument of constructor).
        StringBuilder threadName = new StringBuilder(512);
        threadName.append("jPALIO - ").append(instance.getName()).append(" - ").append(this.name).append(" - connection  ").append(socket.getInetAddress());
        new Thread(threadName.toString()) {

            @Override
            public void run() {
                long id = getId();

                try {
                    BufferedInputStream in;
                    Logger.getLogger(instance, loggerName).info(
                            new StringBuilder(32).append("Thread-").append(id).append(", connection from ").append(socket.getInetAddress()).append(" opened").toString());
                    in = new BufferedInputStream(socket.getInputStream());
                    // Blocks for the first byte with no timeout; a peer that closes without
                    // sending anything ends the thread, and finally still closes the socket.
                    // mark/reset pushes that byte back so the loop below reads it again.
                    in.mark(1);
                    if (in.read() < 0)
                        return;
                    in.reset();
                    // The message may come in several segments: it ends where the peer closes
                    // its side or sends nothing more for MESSAGE_PAUSE ms.
                    ByteArrayOutputStream message = new ByteArrayOutputStream();
                    // The timeout applies only after the first byte, so the wait for a message to
                    // start is unbounded while gaps inside a message are limited to MESSAGE_PAUSE.
                    socket.setSoTimeout(MESSAGE_PAUSE);
                    try {
                        byte[] chunk = new byte[8192];
                        for (int count; (count = in.read(chunk)) >= 0;) {
                            message.write(chunk, 0, count);
                        }
                    } catch (SocketTimeoutException e) {
                        // the pause ends the message
                    }
                    byte[] inBuf = message.toByteArray();
                    // The whole message is the single element of the parameter array, so a 10-byte
                    // request arrives as new Object[]{byte[10]}.
                    if (callbackObjectId != null) {
                        runObject(callbackObjectId, new Object[] { inBuf });
                    } else {
                        runObject(callbackObjectCode, new Object[] { inBuf });
                    }

                    // The callback replies through the TCPAnswer parameter: a byte[] is sent as
                    // is, any other value via toString() in the platform charset, and null sends
                    // nothing.
                    Object answer = Palio.getParam("TCPAnswer");
                    if (answer != null) {
                        BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                        byte[] result;
                        if (answer instanceof byte[]) {
                            result = (byte[]) answer;
                        } else {
                            result = answer.toString().getBytes();
                        }
                        out.write(result);
                        try {
                            // Closing the buffered stream flushes the reply; close failures are
                            // ignored since the bytes have been handed over.
                            out.close();
                        } catch (Throwable e) {
                            // ignore
                        }
                        // Logs the reply as uppercase hex, two characters per byte, so bytes 0x0A
                        // 0xFF become "0AFF".
                        char[] hexChars = new char[result.length * 2];
                        char[] hexArray = "0123456789ABCDEF".toCharArray();
                        for (int j = 0; j < result.length; j++) {
                            int v = result[j] & 0xFF;
                            hexChars[j * 2] = hexArray[v >>> 4];
                            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                        }
                        Logger.getLogger(instance, loggerName).info(new StringBuilder(32).append("Thread-").append(id).append(", Output: [").append(new String(hexChars)).append("]").toString());
                    }
                } catch (Throwable t) { // errorOcurred
                    // Catching Throwable sends read errors, callback failures and runtime errors
                    // alike to the error object; a PalioException from that object is only logged.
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
                    try {
                        // Runs on every path, including the early return when the peer sends
                        // nothing.
                        socket.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        }.start();
    }

    /**
     * Only the first call on a thread creates the Current and enables try handling; the error
     * object that runs after a failing callback reuses them.
     */
    private void runObject(Long objectId, Object[] params) throws PalioException {
        if (Instance.getCurrent() == null) {
            Current current = new Current(instance);
            Instance.setCurrent(current);
            MethodCaller.enableTryHandling();
        }
        instance.getObject(objectId).execute(params);
    }

    private void runObject(String objectCode, Object[] params) throws PalioException {
        if (Instance.getCurrent() == null) {
            Current current = new Current(instance);
            Instance.setCurrent(current);
            MethodCaller.enableTryHandling();
        }
        instance.getObject(objectCode).execute(params);
    }
}
