/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * The context that owns the objects of a metadata: subclasses read them (select) and write them in
 * transactions (createTransaction). The base numbers the transactions and delivers the notices of
 * committed ones, also of changes made outside the framework (createExternalTransactionNotice), to
 * the context's listeners.
 */
public abstract class ServerContext implements OmeaContext {
	private final OmeaMetaData metaData;
	private final AtomicLong transactionSequence = new AtomicLong();
	private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();

	protected ServerContext(OmeaMetaData metaData) {
		this.metaData = metaData;
	}

	public OmeaMetaData getMetaData() {
		return metaData;
	}

	public abstract QueryResult select(Query query) throws OmeaException;

	/**
	 * At most maxAllowed objects of the query (0: no limit).
	 */
	public abstract QueryResult select(Query query, int maxAllowed) throws OmeaException;

	public abstract IsolatedContext createTransaction() throws OmeaException;

	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		return get(id, true);
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		QueryResult result = select(new ObjectIdentity(id));
		if (result.hasNext()) return result.next();
		if (errorIfNone) throw new OmeaException("There is no object " + id);
		return null;
	}

	/**
	 * Adds the listener of committed transactions and tells it the context is open.
	 */
	public void addContextListener(ContextListener listener) {
		listeners.add(listener);
		listener.contextOpened();
	}

	/**
	 * The id of the next transaction (1, 2, ...).
	 */
	protected Object getNextTransactionSequence() {
		return Long.valueOf(transactionSequence.incrementAndGet());
	}

	/**
	 * The notice of a committed transaction, to be delivered to the current listeners once the
	 * owner confirms it.
	 */
	protected TransactionNoticeDeliverConfirmation createTransactionNoticeDeliverConfirmation(Object transactionId, Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) {
		return new TransactionNoticeDeliverConfirmation(new TransactionNotice(transactionId, created, changed, deleted), listeners);
	}

	/**
	 * A notice of changes made outside the framework's transactions, with a new transaction id;
	 * null sets count as empty.
	 */
	public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) {
		return createTransactionNoticeDeliverConfirmation(getNextTransactionSequence(), created, changed, deleted);
	}
}
