/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import torn.omea.framework.errors.OmeaException;

/**
 * Client of a service host (DefaultServer): calls its named services over TCP. Connections are
 * opened when needed, up to the given number, each authorized with the credentials the delegate
 * says; a connection that failed is dropped and the next call opens a new one.
 */
public class GenericClient {

	/**
	 * The owner's part in opening connections.
	 */
	public interface Delegate {
		/**
		 * A connection was opened and authorized.
		 */
		void subscriptionStarted();

		/**
		 * A connection could not be opened or was refused.
		 */
		void subscriptionFailed(OmeaException ex);

		/**
		 * Says the credentials of a new connection.
		 */
		void authorization(Call call) throws OmeaException;
	}

	private final String host;
	private final int port;
	private final int maxConnections;
	private final Delegate delegate;
	private final DefaultTimeouts timeouts;
	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	private int open = 0;

	public GenericClient(String host, int port, int maxConnections, Delegate delegate, DefaultTimeouts timeouts) {
		this.host = host;
		this.port = port;
		this.maxConnections = Math.max(1, maxConnections);
		this.delegate = delegate;
		this.timeouts = timeouts;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Calls the named service of the host and returns its answer: the one part it said, a List
	 * of the parts when it said several, null when none. An error of the call is thrown.
	 */
	public Object call(String service, Object request) throws OmeaException {
		Connection connection = acquire();
		try {
			return connection.call(service, request);
		} finally {
			connection.release();
		}
	}

	/**
	 * A connection for the sole use of the caller until it is released (e.g. for a transaction,
	 * whose calls must go over one connection). Waits while all allowed connections are in use.
	 */
	public Connection acquire() throws OmeaException {
		synchronized (this) {
			while (idle.isEmpty() && open >= maxConnections) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new OmeaException("Interrupted while waiting for a connection to " + host + ":" + port);
				}
			}
			if (!idle.isEmpty()) return idle.removeFirst();
			open++;
		}
		try {
			return new Connection();
		} catch (OmeaException e) {
			closed();
			delegate.subscriptionFailed(e);
			throw e;
		} catch (RuntimeException e) {
			closed();
			throw e;
		}
	}

	/**
	 * Closes the connections not in use.
	 */
	public void close() {
		List<Connection> connections;
		synchronized (this) {
			connections = new ArrayList<Connection>(idle);
			idle.clear();
		}
		for (Connection connection : connections) connection.close();
	}

	private synchronized void closed() {
		open--;
		notifyAll();
	}

	private synchronized void returned(Connection connection) {
		idle.addLast(connection);
		notifyAll();
	}

	/**
	 * One authorized connection to the host.
	 */
	public final class Connection {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;
		private long lastCallId = 0;
		private boolean broken = false;
		private boolean closed = false;

		Connection() throws OmeaException {
			socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), timeouts.getConnectTimeout());
				socket.setSoTimeout(timeouts.getCallTimeout());
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			} catch (IOException e) {
				closeSocket();
				throw new OmeaException("Cannot connect to " + host + ":" + port, e);
			}
			final List<Object> credentials = new ArrayList<Object>(1);
			try {
				delegate.authorization(new Call() {
					public void say(Object part) {
						credentials.add(part);
					}
				});
				CallParts.write(out, new CallParts.Authorization(credentials.size() == 1 ? credentials.get(0) : credentials.toArray()));
				readAnswer(0);
			} catch (OmeaException e) {
				closeSocket();
				throw e;
			} catch (IOException e) {
				closeSocket();
				throw new OmeaException("Authorization at " + host + ":" + port + " failed", e);
			}
			delegate.subscriptionStarted();
		}

		/**
		 * Calls the named service over this connection; see GenericClient.call.
		 */
		public synchronized Object call(String service, Object request) throws OmeaException {
			if (closed) throw new OmeaException("The connection to " + host + ":" + port + " is closed");
			long id = ++lastCallId;
			try {
				CallParts.write(out, new CallParts.Request(id, service, request));
				return readAnswer(id);
			} catch (IOException e) {
				broken = true;
				throw new OmeaException((e instanceof InterruptedIOException ? "No answer from " : "Connection lost to ") + host + ":" + port + " in call of " + service, e);
			}
		}

		private Object readAnswer(long id) throws IOException, OmeaException {
			List<Object> parts = new ArrayList<Object>(1);
			while (true) {
				Object message;
				try {
					message = CallParts.read(in);
				} catch (ClassNotFoundException e) {
					broken = true;
					throw new OmeaException("Unknown class in the answer from " + host + ":" + port, e);
				}
				if (message instanceof CallParts.Part && ((CallParts.Part) message).callId == id) {
					parts.add(((CallParts.Part) message).body);
				} else if (message instanceof CallParts.End && ((CallParts.End) message).callId == id) {
					Throwable error = ((CallParts.End) message).error;
					if (error instanceof OmeaException) throw (OmeaException) error;
					if (error != null) throw new OmeaException(error);
					return parts.isEmpty() ? null : parts.size() == 1 ? parts.get(0) : parts;
				} else {
					broken = true;
					throw new IOException("Unexpected message " + message + " from " + host + ":" + port);
				}
			}
		}

		/**
		 * Gives the connection back to the client; a broken one is closed.
		 */
		public void release() {
			if (broken) close();
			else returned(this);
		}

		synchronized void close() {
			if (closed) return;
			closed = true;
			closeSocket();
			closed();
		}

		private void closeSocket() {
			try {
				socket.close();
			} catch (IOException e) {/* closed anyway */}
		}
	}
}
