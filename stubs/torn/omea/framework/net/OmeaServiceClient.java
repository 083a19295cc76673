/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.net.GenericClient;

/**
 * A context hosted by a remote service host (DefaultServer), read through a client under the name
 * the host gave it.
 */
public class OmeaServiceClient implements OmeaContext {
	private final GenericClient client;
	private final String service;
	private final OmeaMetaData metaData;

	public OmeaServiceClient(GenericClient client, String service, OmeaMetaData metaData) {
		this.client = client;
		this.service = service;
		this.metaData = metaData;
	}

	public OmeaMetaData getMetaData() {
		return metaData;
	}

	public QueryResult select(Query query) throws OmeaException {
		return (QueryResult) client.call(service, new ContextRequest(ContextRequest.SELECT, null, query));
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		return get(id, true);
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		return (OmeaObject) client.call(service, new ContextRequest(ContextRequest.GET, null, id, Boolean.valueOf(errorIfNone)));
	}

	/**
	 * Starts a transaction of the remote context; its calls go over one connection until it is
	 * committed or rolled back. The objects read (get) or built in it are kept, so that
	 * updateObjects sends their changed state.
	 */
	public IsolatedContext createTransaction() throws OmeaException {
		GenericClient.Connection connection = client.acquire();
		try {
			Object id = connection.call(service, new ContextRequest(ContextRequest.BEGIN, null));
			return new RemoteTransaction(connection, id);
		} catch (OmeaException e) {
			connection.release();
			throw e;
		}
	}

	/**
	 * A transaction run by the host.
	 */
	private final class RemoteTransaction implements IsolatedContext {
		private final GenericClient.Connection connection;
		private final Object id;
		private final Map<OmeaObjectId, OmeaObject> objects = new HashMap<OmeaObjectId, OmeaObject>();
		private boolean closed = false;

		RemoteTransaction(GenericClient.Connection connection, Object id) {
			this.connection = connection;
			this.id = id;
		}

		private Object call(int operation, Object... arguments) throws OmeaException {
			if (closed) throw new OmeaException("Transaction " + id + " is closed");
			return connection.call(service, new ContextRequest(operation, id, arguments));
		}

		public Object getTransactionId() {
			return id;
		}

		public QueryResult select(Query query) throws OmeaException {
			return (QueryResult) call(ContextRequest.TX_SELECT, query);
		}

		public OmeaObject get(OmeaObjectId objectId) throws OmeaException {
			return get(objectId, true);
		}

		public OmeaObject get(OmeaObjectId objectId, boolean errorIfNone) throws OmeaException {
			OmeaObject object = objects.get(objectId);
			if (object == null) {
				object = (OmeaObject) call(ContextRequest.TX_GET, objectId, Boolean.valueOf(errorIfNone));
				if (object != null) objects.put(objectId, object);
			}
			return object;
		}

		public OmeaObject buildTransitoryObject(Query query) throws OmeaException {
			OmeaObject object = (OmeaObject) call(ContextRequest.TX_BUILD, query);
			objects.put(object.getId(), object);
			return object;
		}

		public void updateObjects(Collection<OmeaObjectId> ids) throws OmeaException {
			List<OmeaObject> changed = new ArrayList<OmeaObject>(ids.size());
			for (OmeaObjectId objectId : ids) {
				OmeaObject object = objects.get(objectId);
				if (object == null) throw new OmeaException("Object " + objectId + " was neither read nor built in transaction " + id);
				changed.add(object);
			}
			call(ContextRequest.TX_UPDATE, changed);
		}

		/**
		 * Commits on the host, which delivers the notice to the listeners of its context; the
		 * returned confirmation has no listeners of its own.
		 */
		public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
			try {
				TransactionNotice notice = (TransactionNotice) call(ContextRequest.TX_COMMIT);
				return new TransactionNoticeDeliverConfirmation(notice, Collections.<ContextListener>emptyList());
			} finally {
				close();
			}
		}

		public void rollbackAndClose() throws OmeaException {
			try {
				call(ContextRequest.TX_ROLLBACK);
			} finally {
				close();
			}
		}

		private void close() {
			if (!closed) {
				closed = true;
				connection.release();
			}
		}
	}
}
