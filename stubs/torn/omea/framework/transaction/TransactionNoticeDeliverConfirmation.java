/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import torn.omea.framework.core.ContextListener;
import torn.omea.utils.OmeaLogger;

/**
 * A notice waiting for delivery. The owner may look at the notice first (for example to remember
 * its transaction id), then confirmNoticeDelivered hands it to the context's listeners, once.
 */
public class TransactionNoticeDeliverConfirmation {
	private final TransactionNotice notice;
	private final List<ContextListener> listeners;
	private boolean delivered = false;

	/**
	 * The listeners are those of the context when the notice was made.
	 */
	public TransactionNoticeDeliverConfirmation(TransactionNotice notice, Collection<ContextListener> listeners) {
		this.notice = notice;
		this.listeners = new ArrayList<ContextListener>(listeners);
	}

	public TransactionNotice getNotice() {
		return notice;
	}

	/**
	 * Calls transactionCommited of every listener, in the order they were added. A listener that
	 * throws is logged and the others still get the notice. Later calls do nothing.
	 */
	public void confirmNoticeDelivered() {
		synchronized (this) {
			if (delivered) return;
			delivered = true;
		}
		for (ContextListener listener : listeners) {
			try {
				listener.transactionCommited(notice);
			} catch (RuntimeException e) {
				OmeaLogger.getLogger("torn.omea").log(Level.SEVERE, "Listener " + listener + " failed on " + notice, e);
			}
		}
	}
}
