/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.cache;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 * A context of a metadata that exists before its source: it is connected once to the context that
 * serves the objects (a local server context or a client of a remote one) and reads through it.
 * Until then every read fails.
 */
public class ConnectableContext implements OmeaContext {
	private final OmeaMetaData metaData;
	private volatile OmeaContext source;

	public ConnectableContext(OmeaMetaData metaData) {
		this.metaData = metaData;
	}

	public OmeaMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Connects the source; IllegalStateException when already connected.
	 */
	public synchronized void connect(OmeaContext source) {
		if (this.source != null) throw new IllegalStateException("The context of " + metaData.getName() + " is already connected");
		this.source = source;
	}

	public boolean isConnected() {
		return source != null;
	}

	public QueryResult select(Query query) throws OmeaException {
		checkPool(query.getPool().getMetaData(), query.getPool().getId());
		return getSource().select(query);
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		checkPool(id.getPool().getMetaData(), id.getPool().getId());
		return getSource().get(id);
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		checkPool(id.getPool().getMetaData(), id.getPool().getId());
		return getSource().get(id, errorIfNone);
	}

	private OmeaContext getSource() throws OmeaException {
		OmeaContext current = source;
		if (current == null) throw new OmeaException("The context of " + metaData.getName() + " is not connected");
		return current;
	}

	private void checkPool(OmeaMetaData poolMetaData, String poolId) throws OmeaException {
		if (poolMetaData != metaData) throw new OmeaException("Pool " + poolId + " is not of " + metaData.getName());
	}
}
