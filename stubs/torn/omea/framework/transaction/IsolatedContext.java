/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;

/**
 * A transaction of a server context. New objects are built with buildTransitoryObject, changed
 * objects (new ones made permanent, read ones changed or made not permanent) are written with
 * updateObjects, and commitAndClose makes the changes durable and returns the notice for the
 * context's listeners. Use ObjectsForUpdateSorter.updateObjects to hand over the changed objects.
 */
public interface IsolatedContext extends OmeaContext {
	Object getTransactionId();

	/**
	 * Writes the changed objects of the ids, bound to the calling thread by
	 * ObjectsForUpdateSorter.updateObjects.
	 */
	void updateObjects(Collection<OmeaObjectId> ids) throws OmeaException;

	/**
	 * A new, not yet permanent object of the query's pool: with a new key for a condition that is
	 * always true, or with the id of an ObjectIdentity.
	 */
	OmeaObject buildTransitoryObject(Query query) throws OmeaException;

	TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException;

	void rollbackAndClose() throws OmeaException;
}
