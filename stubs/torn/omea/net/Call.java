/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * One call between a client and the service host, seen by the side that answers it: whatever is
 * said goes to the other side as a part of the answer.
 */
public interface Call {
	/**
	 * Sends a part of the answer (a serializable object).
	 */
	void say(Object part) throws OmeaException;
}
