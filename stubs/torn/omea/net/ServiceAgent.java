/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * A named service of the service host (DefaultServer). handleCall answers a request through the
 * call; the host tells the agent which users are connected to it.
 */
public interface ServiceAgent {
	void handleCall(Object request, Call call) throws OmeaException;

	/**
	 * The user's connection started to use this agent.
	 */
	void addNotificationListener(User user);

	/**
	 * The user's connection ended.
	 */
	void removeNotificationListener(User user);
}
