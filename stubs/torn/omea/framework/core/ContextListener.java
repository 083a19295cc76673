/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

/**
 * Listener of a server context: told when it is opened for the listener, when a transaction's
 * changes were committed, and when it is closed.
 */
public interface ContextListener {
	void transactionCommited(TransactionNotice notice);

	void contextOpened();

	void contextClosed();
}
