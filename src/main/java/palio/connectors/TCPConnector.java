package palio.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.Messages;
import palio.PalioException;
import palio.config.PalioConfig;

public class TCPConnector extends PooledConnector {
	protected static boolean acceptsURL(String URL){
		return URL.startsWith("tcp://");
	}
	protected final String host;
	protected final int port;
	protected int timeout = -1;
    protected String charset;
	public TCPConnector(String url, Properties properties) {
		super(url, properties);

		String[] splitted = url.split("[:/]");
		host = splitted[3];
		port = Integer.parseInt(splitted[4]);

		String timeout = properties.getProperty("timeout");
		if (timeout != null) {
			// The property is in seconds and the field in milliseconds, so "5" gives 5000; without
			// the property, timeout stays -1.
			this.timeout = Integer.parseInt(timeout) * 1000;
		}

        this.charset = properties.getProperty("charset");

        if (charset == null) {
            charset = PalioConfig.getCharset();
        }
	}

	@Override
	protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
		try {
            Socket socket = new Socket();
            // Math.max turns the default -1 into 0, which Socket.connect treats as no time limit.
            // The read timeout is set only for positive values.
            socket.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            return new TCPConnection(this).init(socket);
		}catch (Throwable e) {
			// Every failure, not only IOException, becomes a PalioException naming the host and
			// port.
			final ConnectorLogConfiguration configuration = getLogConfiguration();
			throw new PalioException(
					configuration.getNameForLog() + " " + Messages.getLabel("Error.NoConnection")+" "+host+":"+port, e, 
					configuration.getFileErrorLog()
			);
		}
	}

	@Override
	void refreshConnection(PooledConnection connection) throws IOException {
		// Checks only that the socket was connected; no bytes are sent.
		if(!((TCPConnection) connection).getSocket().isConnected()){
            throw new IOException("Not connected");
        }
	}

	private static byte[] read(TCPConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		LinkedList bufList = new LinkedList();
		int countAll = 0;

		// The method waits in 500 ms steps until the first byte is buffered, limited by the
		// socket timeout when one is set; an interrupt ends the wait.
		int limit = conn.getSocket().getSoTimeout();
		long waited = 0;
		while (in.available() == 0) {
			// Example: with a 3000 ms socket timeout, the loop sleeps six times and throws once
			// waited reaches 3000. With no timeout it waits indefinitely.
			if (limit > 0 && waited >= limit) {
				throw new SocketTimeoutException("Read timed out");
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for reply");
			}
			waited += 500;
		}
		while (true) {
			// Buffered bytes are taken in chunks and stored as byte[]. When nothing is buffered, a
			// blocking single-byte read is stored as an Integer, which the socket timeout can also
			// interrupt. The list therefore mixes both kinds, and the copy loop below tells them
			// apart.
			int count = in.available();
			if (count > 0) {
				byte[] buf = new byte[count];
				count = in.read(buf);
				countAll += count;
				bufList.add(buf);
				continue;
			}
			// nothing buffered: read a single byte, end of stream completes the response
			int code = in.read();
			if (code == -1) {
				break;
			}
			bufList.add(Integer.valueOf(code));
			++countAll;
		}

		// Second pass: the chunks and single bytes are copied in order into one array sized by
		// countAll.
		byte result[] = new byte[countAll];
		countAll = 0;

		Iterator iter = bufList.iterator();

		while (iter.hasNext()) {
			Object val = iter.next();
			if (val instanceof byte[]) {
				byte[] buf = (byte[]) val;
				System.arraycopy(buf, 0, result, countAll, buf.length);
				countAll += buf.length;
			} else {
				result[countAll++] = ((Integer) val).byteValue();
			}
		}

		return result;
	}

	private static void write(TCPConnection conn, byte[] data) throws IOException {
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.flush();
	}

	private void write(byte[] data, String dataLog) throws PalioException {
		ConnectorLogConfiguration configuration = getLogConfiguration();
		long before = configuration.isTraceWrite() ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection)getConnection();
		try {
            write(conn, data);
		} catch (IOException e) {
			// The connection is replaced through reconnect and the data is sent once more. A
			// second failure closes the replacement and throws.
			logError("Making reconnect", e);
			conn = (TCPConnection) reconnect(conn, e);
			try {
                write(conn, data);
			} catch (IOException ex) {
                if(conn != null){
                    conn.close();
                }
				throw configuration.createException(ex);
			}
		} finally {
			putConnection(conn);
			if (configuration.isTraceWrite()) {
				log(dataLog, null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
			}
		}
	}

	private byte[] read(byte[] data, String dataLog) throws PalioException {
		ConnectorLogConfiguration configuration = getLogConfiguration();
		long before = configuration.isTraceWrite() ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection)getConnection();
		try {
            write(conn, data);
			// Write and read form one exchange, so a retry resends the request as well as reading
			// again.
			return read(conn);
		} catch (IOException e) {
			logError("Making reconnect", e);
			conn = (TCPConnection) reconnect(conn, e);
			try {
                write(conn, data);
				return read(conn);
			} catch (IOException ex) {
                if(conn != null){
                    conn.close();
                }
				throw configuration.createException(ex);
			}
		} finally {
			// Runs on every path, returning the connection to the pool and logging the elapsed
			// time.
			putConnection(conn);
			if (configuration.isTraceWrite()) {
				log(dataLog, null, 0, 0, -1, System.currentTimeMillis() - before, null);
			}
		}
	}

    public void write(byte [] data) throws PalioException, UnsupportedEncodingException {
        // The bytes are decoded only for the trace log, so the charset matters here only when
        // write tracing is on.
        write(data, getLogConfiguration().isTraceWrite() ? new String(data, charset) : null);
    }

    public void write(String data) throws PalioException, UnsupportedEncodingException {
        write(data.getBytes(charset), data);
    }

    public byte[] read(byte[] data) throws PalioException, UnsupportedEncodingException {
        return read(data, getLogConfiguration().isTraceWrite() ? new String(data, charset) : null);
    }

    public String read(String data) throws PalioException, UnsupportedEncodingException {
        // The request is encoded and the reply decoded with the same charset.
        return new String(read(data.getBytes(charset), data), charset);
    }

	/** Returns some information about connector. */
	public String info() {
		StringBuilder s = new StringBuilder(256);
		info(s);
		return s.toString();
	}
	protected void info(StringBuilder s){
		super.info(s);
		s.append("<td>&nbsp;")
				.append(host)
				.append(")&nbsp;</td>");
	}
}
