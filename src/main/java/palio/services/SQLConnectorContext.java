/*
 * Provides a server context that reads through the database's query results and writes through
 * transactions on the database's SQL connector. createTransaction builds an inner transaction
 * object, and building it starts an SQL transaction with the connector. updateObjects sorts the
 * objects, records each id as created, changed or deleted, and hands each object with the
 * transaction as SQLTarget to database.sqlOperation. It then sends the queued SQL: plain
 * statements in batches, parameterised statements one by one, and LOB writes last. commitAndClose
 * passes the recorded id sets to postTransactionAction and to the commit notice; rollbackAndClose
 * discards the work, and both stop the SQL transaction.
 */
package palio.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLTransaction;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.server.ObjectsForUpdateSorter;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.server.sql.SQLTarget;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.utils.QueryUtils;

/**
 * Server context backed by a {@link SQLConnector} of the given database.
 */
public class SQLConnectorContext extends ServerContext {
	private final SQLConnectorDatabase database;
	protected final SQLConnector connector;

	public SQLConnectorContext(SQLConnectorDatabase database) {
		super(database.getMetadata());
		this.database = database;
		this.connector = database.getConnector();
	}
	
	/**
	 * Set by updateObjects to the calling thread; nothing in this class resets it.
	 */
	protected Thread updatingObjects = null;
	
	public QueryResult select(Query query) {
		return database.getQueryResult(query, 0);
	}

    public QueryResult select(Query query, int maxAllowed) {
        return database.getQueryResult(query, maxAllowed);
    }
	
	/**
	 * Hook called by commitAndClose before the SQL commit, so a PalioException thrown here
	 * prevents the commit and reaches the caller as an OmeaException.
	 */
	protected void postTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) throws PalioException {/* default action does nothing */}
	
	public IsolatedContext createTransaction() throws OmeaException {
		// Each transaction takes the next transaction sequence value as its id, which is later
		// passed to the commit notice.
		return new IsolatedContextImpl(getNextTransactionSequence());
	}
	
	/**
	 * Transaction established for SQLConnectorContext objects. It starts an SQL
	 * transaction with the connector of this context.
	 */
	class IsolatedContextImpl implements IsolatedContext, SQLTarget {
		private final Object id;
		/**
		 * Parameter values collected for the next statement passed to addBatch; created lazily
		 * with capacity 1.
		 */
		private List<Object> questions;
    	/**
    	 * Flat queue of statements: a plain String stands alone, while an Object[] of parameter
    	 * values is always followed by the String it belongs to. It is non-null only during
    	 * updateObjects, so addBatch and the LOB methods work only inside that call.
    	 */
    	private List<Object> batchUpdate;
    	/**
    	 * Parallel to lobData: the select at each position is written with the data at the same
    	 * position.
    	 */
    	private List<String> lobSelects;
    	private List<Object> lobData; // can be byte[] or String according to lobSelects
		// transaction dirty copy
   		private Set<OmeaObjectId> changed = new HashSet<OmeaObjectId>();
   		private Set<OmeaObjectId> deleted = new HashSet<OmeaObjectId>();
   		private Set<OmeaObjectId> created = new HashSet<OmeaObjectId>();
		
		public Object getTransactionId() {
			return id;
		}

		/** Starts a server transaction connected to given id */
		public IsolatedContextImpl(Object id) throws OmeaException {
			this.id = id;
			try {
				// commitAndClose and rollbackAndClose reach this transaction again through
				// SQLTransaction.get().
				SQLTransaction.start().addConnector(connector);
			} catch (PalioException e) {
				// Stop is attempted to undo the partial start, and a failure there is swallowed so
				// the start error is the one reported.
				try { SQLTransaction.stop(); } catch (PalioException e1) {/* ignore this */ }
				throw new OmeaException(e.createTransportableException());
			}
		}
		
		public void addQuestionValueToNextBatch(Object value) {
			if (questions == null) questions = new ArrayList<Object>(1);
			questions.add(value);
		}
		
	    public void addBatch(String sql) {
	    	// Pending values are stored as an array copy before the SQL string and then cleared,
	    	// so each parameter set pairs with exactly one statement and the next one starts
	    	// empty.
	    	if (questions != null && !questions.isEmpty()) {
	    		batchUpdate.add(questions.toArray());
	    		questions.clear();
	    		batchUpdate.add(sql);
	    	} else {
	    		batchUpdate.add(sql);
	    	}
	   	}

	    public void updateBlobAtEnd(String select, byte[] data) {
	    	lobSelects.add(select);
	    	lobData.add(data);
	    }

	    public void updateClobAtEnd(String select, String data) {
	    	lobSelects.add(select);
	    	lobData.add(data);
	    }

	    @SuppressWarnings("unchecked")
		public synchronized void updateObjects(Collection<OmeaObjectId> ids) throws OmeaException {
	    	updatingObjects = Thread.currentThread();
	    	try {
		    	List<OmeaObject> operations = ObjectsForUpdateSorter.getSortedObjectsToUpdate(ids);
		    	batchUpdate = new ArrayList<Object>();
		    	lobSelects = new ArrayList<String>();
		    	lobData = new ArrayList<Object>();
		
	    		for (int i = 0, s = operations.size(); i < s; i++) {
	    			OmeaObject object = operations.get(i);
	    			// An object that is neither permanent now nor was before (for example created
	    			// and removed in the same transaction) produces no SQL and is not recorded.
	    			if (!object.isPermanent() && !object.wasPermanent()) continue;
	    			// all operations (insert, update and delete) must be recorded in order to use them when data should be committed
	    			if (object.isPermanent() && object.wasPermanent()) changed.add(object.getId()); 
	    			else if (object.isPermanent()) created.add(object.getId());
	    			else deleted.add(object.getId());
	    			database.sqlOperation(object, this);
		    	}
		    	
		    	// Example: queue ["A","B",[v],"C","D"]. At the Object[] (index 2) i becomes 3, so
		    	// sendBatch(0,1) sends A and B; lastQuestion becomes 3 and C is written with [v].
		    	// D is skipped in the loop and sent by the final sendBatch(4,4).
		    	int lastQuestion = -1;
		    	for (int i = 0, s = batchUpdate.size(); i < s;) {
		    		Object operation = batchUpdate.get(i++);
		    		if (operation instanceof String) continue;
		    		// flush batch
		    		sendBatch(connector, lastQuestion + 1, i - 2);
		    		lastQuestion = i;
		    		connector.write((String) batchUpdate.get(i++), (Object[]) operation);
		    	}
		    	sendBatch(connector, lastQuestion + 1, batchUpdate.size() - 1);
		
		    	batchUpdate.clear();

		    	// LOB writes run only after every queued statement has been sent, in the order
		    	// they were queued.
		    	Iterator selects = lobSelects.iterator();
		    	Iterator data = lobData.iterator();
		    	while (selects.hasNext()) writeLob(connector, (String) selects.next(), data.next());
	    	} catch (PalioException e) {
	    		// The lists are dropped on the error path and on success alike, so queued work
	    		// never carries over to a later call.
	    		batchUpdate = null;
	    		lobSelects = null;
	    		lobData = null;
	    		throw new OmeaException(e.createTransportableException());
	    	}
    		batchUpdate = null;
    		lobSelects = null;
    		lobData = null;
	    }
	    
	    private void sendBatch(SQLConnector connector, int from, int to) throws PalioException {
	    	// An empty range is skipped; for example, when the queue starts with an Object[], the
	    	// first call is sendBatch(0,-1).
	    	if (from > to) return;
	    	String[] batch = new String[to - from + 1];
	    	for (int i = from; i <= to; i++) batch[i - from] = (String) batchUpdate.get(i);
	    	connector.write(batch);
	    }
	    
	    private void writeLob(SQLConnector connectable, String selection, Object body) throws PalioException {
	    	// TODO this should be filtered in better way
	    	if (connectable.getType() == 1) selection = selection + " for update";
	    	connectable.writeLob(selection, body);
	    }

	    /**
	     * Creates a new, unsaved object (created with false and then signed by the pool's
	     * factory). For a SimplePool with an always-true query, the key is taken from the
	     * connector sequence named after the pool's table plus "_S" (table T uses sequence T_S).
	     * An ObjectIdentity query reuses its id, and a PairPool accepts only ObjectIdentity.
	     */
	    public synchronized OmeaObject buildTransitoryObject(Query query) throws OmeaException {
	    	try {
		    	if (query.getPool() instanceof SimplePool) {
		    		SimplePool pool = (SimplePool) query.getPool();
	    			if (QueryUtils.isAlwaysTrue(query)) {
	    				Long key = connector.getSequence(database.getTableName(pool) + "_S");
	    	    		OmeaObjectId id = pool.getObjectId(key);
	    	    		OmeaObjectFactory factory = pool.getFactory();
	    				OmeaObject object = factory.createObject(id, false);
	    				factory.signObject(object);
	    	    		return object;
	    			} else if (query instanceof ObjectIdentity) {
	    				OmeaObjectId id = ((ObjectIdentity) query).getId();
	    	    		OmeaObjectFactory factory = pool.getFactory();
	    				OmeaObject object = factory.createObject(id, false);
	    				factory.signObject(object);
	    	    		return object;
	    			} else {
	    				throw new OmeaException("Simple objects creation supports only ObjectIdentity or empty conditions");
	    			}
		    	} else if (query.getPool() instanceof PairPool) {
		    		PairPool pool = (PairPool) query.getPool();
	    			if (query instanceof ObjectIdentity) {
	    				OmeaObjectId id = ((ObjectIdentity) query).getId();
	    	    		OmeaObjectFactory factory = pool.getFactory();
	    				OmeaObject object = factory.createObject(id, false);
	    				factory.signObject(object);
	    	    		return object;
	    			} else {
		    			throw new OmeaException("Pair objects creation supports only ObjectIdentity conditions");
	    			}
		    	} else {
		    		throw new OmeaException("Unsupported pool type: " + query.getPool().getId());
		    	}
	    	} catch (PalioException e) {
	    		throw new OmeaException(e.createTransportableException());
	    	}
	    }

		/**
		 * Reads are delegated to the enclosing context's methods.
		 */
		public QueryResult select(Query query) {
			return SQLConnectorContext.this.select(query);
		}

		public OmeaObject get(OmeaObjectId id) throws OmeaException {
			return SQLConnectorContext.this.get(id);
		}

		public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
			return SQLConnectorContext.this.get(id, errorIfNone);
		}
		
		/**
		 * Runs in this order: hook, SQL commit, stop. If the hook or the commit fails, the
		 * exception is thrown before stop is reached. A stop failure is only printed, and the
		 * notice is still returned.
		 */
		public synchronized TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
			try {
				postTransactionAction(created, changed, deleted);
				SQLTransaction.get().commit();
			} catch (PalioException e1) {
				throw new OmeaException(e1.createTransportableException());
			}
			try {
				SQLTransaction.stop();
			} catch (PalioException e2) {
				e2.printStackTrace();
			}
			// delivers information about transaction commit to context listeners of the system
			return createTransactionNoticeDeliverConfirmation(id, created, changed, deleted);
		}
		
		/**
		 * A rollback failure is rethrown after stop is attempted.
		 */
		public synchronized void rollbackAndClose() throws OmeaException {
			try {
				// The finally block below runs stop whether or not the rollback succeeds.
				SQLTransaction.get().rollback();
			} catch (PalioException e1) {
				throw new OmeaException(e1.createTransportableException());
			} finally {
				try {
					SQLTransaction.stop();
				} catch (PalioException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
