/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.ContextRequest;
import torn.omea.framework.server.ObjectsForUpdateSorter;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;

/**
 * Service host: serves named ServiceAgents and named OmeaContexts to DefaultClients on a TCP port
 * (the wire is described in CallParts). Every connection first sends credentials, which the
 * Authorizer checks; it gives the connection's user and realm. A service is looked up by name in
 * the connection's realm, then among the services of no realm (realm null).
 * <p>
 * Each connection is served by its own thread, on which the connection's user is the current user
 * (ServerUtils). A hosted context answers ContextRequests; a transaction of a hosted ServerContext
 * runs on a thread of its own, also working for the user, since a transaction may be bound to the
 * thread that started it. A transaction still open when its connection ends is rolled back.
 */
public class DefaultServer {

	/**
	 * Checks the credentials a client sent.
	 */
	public interface Authorizer {
		/**
		 * The user and realm of the connection; an OmeaException refuses it.
		 */
		Authorization authorize(Object credentials) throws OmeaException;
	}

	/**
	 * Outcome of an accepted authorization.
	 */
	public static final class Authorization {
		private final User user;
		private final String realm;

		public Authorization(User user, String realm) {
			this.user = user;
			this.realm = realm;
		}

		public User getUser() {
			return user;
		}

		public String getRealm() {
			return realm;
		}
	}

	private static final Logger logger = OmeaLogger.getLogger("torn.omea.net");

	private final int port;
	private final Authorizer authorizer;
	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
	private final Set<String> realms = new HashSet<String>();
	private final Set<Handler> connections = new LinkedHashSet<Handler>();
	private ServerSocket serverSocket;
	private volatile boolean running = false;

	/**
	 * A host for the port (0: any free port, see getPort after start).
	 */
	public DefaultServer(int port, Authorizer authorizer) {
		this.port = port;
		this.authorizer = authorizer;
	}

	private static String key(String realm, String name) {
		return (realm == null ? "" : realm) + "\n" + name;
	}

	/**
	 * Hosts the agent under the name in the realm (null: for every realm).
	 */
	public void addServiceAgent(String realm, String name, ServiceAgent agent) {
		addService(realm, name, agent);
	}

	/**
	 * Hosts the context under the name in the realm (null: for every realm).
	 */
	public void addContext(String realm, String name, OmeaContext context) {
		addService(realm, name, context);
	}

	private void addService(String realm, String name, Object service) {
		synchronized (realms) {
			services.put(key(realm, name), service);
			realms.add(realm == null ? "" : realm);
		}
	}

	/**
	 * Whether some service was added to the realm.
	 */
	public boolean hasRealm(String realm) {
		synchronized (realms) {
			return realms.contains(realm == null ? "" : realm);
		}
	}

	/**
	 * Opens the port and starts accepting connections.
	 */
	public synchronized void start() throws IOException {
		if (serverSocket != null) throw new IllegalStateException("The host is started already");
		serverSocket = new ServerSocket(port);
		running = true;
		Threads.startAsynchronous("Omea service host on port " + serverSocket.getLocalPort(), true, new Runnable() {
			public void run() {
				accept();
			}
		});
	}

	/**
	 * The port the host listens on, -1 before start.
	 */
	public synchronized int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public int getConnectionCount() {
		synchronized (connections) {
			return connections.size();
		}
	}

	/**
	 * Closes the port and every connection.
	 */
	public void shutdown() {
		running = false;
		synchronized (this) {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {/* closed anyway */}
			}
		}
		List<Handler> open;
		synchronized (connections) {
			open = new ArrayList<Handler>(connections);
		}
		for (Handler handler : open) handler.closeSocket();
	}

	private void accept() {
		ServerSocket listening;
		synchronized (this) {
			listening = serverSocket;
		}
		while (running) {
			try {
				Socket socket = listening.accept();
				Handler handler = new Handler(socket);
				synchronized (connections) {
					connections.add(handler);
				}
				Threads.startAsynchronous("Omea connection from " + socket.getRemoteSocketAddress(), true, handler);
			} catch (IOException e) {
				if (running) logger.log(Level.WARNING, "Accepting a connection failed", e);
			}
		}
	}

	/**
	 * Serves one connection.
	 */
	private final class Handler implements Runnable {
		private final Socket socket;
		private DataOutputStream out;
		private User user;
		private String realm;
		private final Set<ServiceAgent> agents = new LinkedHashSet<ServiceAgent>();
		private final Map<Object, TransactionRunner> transactions = new HashMap<Object, TransactionRunner>();
		private long transactionCount = 0;

		Handler(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				if (!authorize(CallParts.read(in))) return;
				ServerUtils.setUser(user);
				while (true) {
					Object message = CallParts.read(in);
					if (!(message instanceof CallParts.Request)) throw new IOException("Unexpected message " + message);
					handle((CallParts.Request) message);
				}
			} catch (EOFException e) {
				// the client closed the connection
			} catch (SocketException e) {
				// the connection was closed
			} catch (Exception e) {
				logger.log(Level.WARNING, "Connection from " + socket.getRemoteSocketAddress() + " failed", e);
			} finally {
				cleanUp();
			}
		}

		private boolean authorize(Object message) throws IOException {
			Authorization authorization = null;
			Exception refusal = null;
			if (message instanceof CallParts.Authorization) {
				try {
					authorization = authorizer.authorize(((CallParts.Authorization) message).credentials);
					if (authorization == null) refusal = new OmeaException("Not authorized");
				} catch (OmeaException e) {
					refusal = e;
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Authorization failed", e);
					refusal = new OmeaException("Authorization failed: " + e);
				}
			} else {
				refusal = new OmeaException("Authorization expected");
			}
			if (refusal != null) {
				CallParts.write(out, new CallParts.End(0, refusal));
				return false;
			}
			user = authorization.getUser();
			realm = authorization.getRealm();
			CallParts.write(out, new CallParts.Part(0, CallParts.CONFIRMATION));
			CallParts.write(out, new CallParts.End(0, null));
			return true;
		}

		private void handle(final CallParts.Request request) throws IOException {
			Object service = services.get(key(realm, request.service));
			if (service == null) service = services.get(key(null, request.service));
			Throwable error = null;
			try {
				if (service instanceof ServiceAgent) {
					ServiceAgent agent = (ServiceAgent) service;
					if (agents.add(agent)) agent.addNotificationListener(user);
					agent.handleCall(request.body, new Call() {
						public void say(Object part) throws OmeaException {
							try {
								CallParts.write(out, new CallParts.Part(request.callId, part));
							} catch (IOException e) {
								throw new OmeaException("The answer cannot be sent", e);
							}
						}
					});
				} else if (service instanceof OmeaContext) {
					if (!(request.body instanceof ContextRequest)) throw new OmeaException("Service " + request.service + " takes context requests, not " + request.body);
					Object answer = handleContextRequest((OmeaContext) service, (ContextRequest) request.body);
					CallParts.write(out, new CallParts.Part(request.callId, answer));
				} else {
					throw new OmeaException("Unknown service " + request.service);
				}
			} catch (OmeaException e) {
				error = e;
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Call of " + request.service + " failed", e);
				error = e;
			}
			CallParts.write(out, new CallParts.End(request.callId, error));
		}

		private Object handleContextRequest(final OmeaContext context, final ContextRequest request) throws OmeaException {
			switch (request.getOperation()) {
			case ContextRequest.SELECT:
				return context.select((Query) request.getArgument(0));
			case ContextRequest.GET:
				return context.get((OmeaObjectId) request.getArgument(0), ((Boolean) request.getArgument(1)).booleanValue());
			case ContextRequest.BEGIN:
				if (!(context instanceof ServerContext)) throw new OmeaException("This context runs no transactions");
				Object id = Long.valueOf(++transactionCount);
				TransactionRunner runner = new TransactionRunner((ServerContext) context, id);
				transactions.put(id, runner);
				return id;
			}
			final TransactionRunner runner = transactions.get(request.getTransactionId());
			if (runner == null) throw new OmeaException("There is no open transaction " + request.getTransactionId());
			switch (request.getOperation()) {
			case ContextRequest.TX_SELECT:
				return runner.run(new Callable<Object>() {
					public Object call() throws Exception {
						return runner.transaction.select((Query) request.getArgument(0));
					}
				});
			case ContextRequest.TX_GET:
				return runner.run(new Callable<Object>() {
					public Object call() throws Exception {
						return runner.transaction.get((OmeaObjectId) request.getArgument(0), ((Boolean) request.getArgument(1)).booleanValue());
					}
				});
			case ContextRequest.TX_BUILD:
				return runner.run(new Callable<Object>() {
					public Object call() throws Exception {
						return runner.transaction.buildTransitoryObject((Query) request.getArgument(0));
					}
				});
			case ContextRequest.TX_UPDATE:
				return runner.run(new Callable<Object>() {
					@SuppressWarnings("unchecked")
					public Object call() throws Exception {
						ObjectsForUpdateSorter.updateObjects(runner.transaction, (Collection<OmeaObject>) request.getArgument(0));
						return CallParts.CONFIRMATION;
					}
				});
			case ContextRequest.TX_COMMIT:
				transactions.remove(runner.id);
				return runner.commit();
			case ContextRequest.TX_ROLLBACK:
				transactions.remove(runner.id);
				runner.rollback();
				return CallParts.CONFIRMATION;
			default:
				throw new OmeaException("Unknown context operation " + request.getOperation());
			}
		}

		void closeSocket() {
			try {
				socket.close();
			} catch (IOException e) {/* closed anyway */}
		}

		private void cleanUp() {
			for (TransactionRunner runner : transactions.values()) {
				try {
					runner.rollback();
				} catch (OmeaException e) {
					logger.log(Level.WARNING, "Rollback of transaction " + runner.id + " of a closed connection failed", e);
				}
			}
			transactions.clear();
			for (ServiceAgent agent : agents) {
				try {
					agent.removeNotificationListener(user);
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Agent " + agent + " failed to remove a user", e);
				}
			}
			ServerUtils.setUser(null);
			closeSocket();
			synchronized (connections) {
				connections.remove(this);
			}
		}

		/**
		 * A transaction of a hosted context with the thread it runs on.
		 */
		private final class TransactionRunner {
			final Object id;
			final ExecutorService executor;
			IsolatedContext transaction;

			TransactionRunner(final ServerContext context, Object id) throws OmeaException {
				this.id = id;
				final User owner = user;
				final String name = "Omea transaction " + id + " of " + socket.getRemoteSocketAddress();
				executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
					public Thread newThread(final Runnable task) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								ServerUtils.setUser(owner);
								task.run();
							}
						}, name);
						thread.setDaemon(true);
						return thread;
					}
				});
				try {
					transaction = (IsolatedContext) run(new Callable<Object>() {
						public Object call() throws Exception {
							return context.createTransaction();
						}
					});
				} catch (OmeaException e) {
					executor.shutdown();
					throw e;
				}
			}

			Object run(Callable<Object> task) throws OmeaException {
				Future<Object> result = executor.submit(task);
				try {
					return result.get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new OmeaException("Interrupted while waiting for transaction " + id);
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					if (cause instanceof OmeaException) throw (OmeaException) cause;
					if (cause instanceof RuntimeException) throw (RuntimeException) cause;
					throw new OmeaException(cause);
				}
			}

			/**
			 * Commits and delivers the notice to the context's listeners; a failed commit is
			 * rolled back. Either way the transaction's thread ends.
			 */
			Object commit() throws OmeaException {
				try {
					return run(new Callable<Object>() {
						public Object call() throws Exception {
							TransactionNoticeDeliverConfirmation confirmation;
							try {
								confirmation = transaction.commitAndClose();
							} catch (OmeaException e) {
								try {
									transaction.rollbackAndClose();
								} catch (OmeaException rollback) {
									logger.log(Level.WARNING, "Rollback after a failed commit of transaction " + id + " failed", rollback);
								}
								throw e;
							}
							confirmation.confirmNoticeDelivered();
							return confirmation.getNotice();
						}
					});
				} finally {
					executor.shutdown();
				}
			}

			void rollback() throws OmeaException {
				try {
					run(new Callable<Object>() {
						public Object call() throws Exception {
							transaction.rollbackAndClose();
							return null;
						}
					});
				} finally {
					executor.shutdown();
				}
			}
		}
	}
}
