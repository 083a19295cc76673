/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.net;

import java.io.Serializable;

/**
 * A request to a context hosted by DefaultServer: an operation, the transaction it belongs to
 * (null outside transactions) and its arguments.
 * <ul>
 * <li>SELECT(query) answers the QueryResult; GET(id, Boolean errorIfNone) the object or null;</li>
 * <li>BEGIN() starts a transaction and answers its id;</li>
 * <li>TX_SELECT(query), TX_GET(id, Boolean), TX_BUILD(query) the new object, TX_UPDATE(Collection
 * of OmeaObject), TX_COMMIT() the TransactionNotice, TX_ROLLBACK().</li>
 * </ul>
 */
public final class ContextRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int SELECT = 1;
	public static final int GET = 2;
	public static final int BEGIN = 3;
	public static final int TX_SELECT = 4;
	public static final int TX_GET = 5;
	public static final int TX_BUILD = 6;
	public static final int TX_UPDATE = 7;
	public static final int TX_COMMIT = 8;
	public static final int TX_ROLLBACK = 9;

	private final int operation;
	private final Object transactionId;
	private final Object[] arguments;

	public ContextRequest(int operation, Object transactionId, Object... arguments) {
		this.operation = operation;
		this.transactionId = transactionId;
		this.arguments = arguments;
	}

	public int getOperation() {
		return operation;
	}

	public Object getTransactionId() {
		return transactionId;
	}

	public Object getArgument(int index) {
		return arguments[index];
	}
}
