/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;

/**
 * What a committed transaction changed: its id and the ids of the objects it created, changed and
 * deleted (never null; empty when none). It travels to other servers and clients.
 */
public class TransactionNotice implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object transactionId;
	private final Set<OmeaObjectId> created;
	private final Set<OmeaObjectId> changed;
	private final Set<OmeaObjectId> deleted;

	/**
	 * The sets are copied; a null set counts as empty.
	 */
	public TransactionNotice(Object transactionId, Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) {
		this.transactionId = transactionId;
		this.created = copy(created);
		this.changed = copy(changed);
		this.deleted = copy(deleted);
	}

	private static Set<OmeaObjectId> copy(Set<OmeaObjectId> ids) {
		return ids == null ? Collections.<OmeaObjectId>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<OmeaObjectId>(ids));
	}

	public Object getTransactionId() {
		return transactionId;
	}

	public Set<OmeaObjectId> getCreatedObjects() {
		return created;
	}

	public Set<OmeaObjectId> getChangedObjects() {
		return changed;
	}

	public Set<OmeaObjectId> getDeletedObjects() {
		return deleted;
	}

	public String toString() {
		return "transaction " + transactionId + ": created " + created + ", changed " + changed + ", deleted " + deleted;
	}
}
