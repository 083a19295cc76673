/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

/**
 * Client of a service host at host:port, with at most the given number of connections.
 */
public class DefaultClient extends GenericClient {
	public DefaultClient(String host, int port, int maxConnections, GenericClient.Delegate delegate, DefaultTimeouts timeouts) {
		super(host, port, maxConnections, delegate, timeouts);
	}
}
