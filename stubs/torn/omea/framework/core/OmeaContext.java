/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * A place objects are read from: a server context, a transaction, or a client of a remote one.
 */
public interface OmeaContext {
	/**
	 * The objects the query chooses.
	 */
	QueryResult select(Query query) throws OmeaException;

	/**
	 * The object of the id; an OmeaException when there is none.
	 */
	OmeaObject get(OmeaObjectId id) throws OmeaException;

	/**
	 * The object of the id; when there is none, an OmeaException if errorIfNone, else null.
	 */
	OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException;
}
