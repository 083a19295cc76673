/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

/**
 * Timeouts of a client: for opening a connection and for waiting for the answer of a call.
 */
public class DefaultTimeouts {
	private final int connectTimeout;
	private final int callTimeout;

	/**
	 * 30 seconds to connect, 10 minutes for an answer.
	 */
	public DefaultTimeouts() {
		this(30000, 600000);
	}

	public DefaultTimeouts(int connectTimeout, int callTimeout) {
		this.connectTimeout = connectTimeout;
		this.callTimeout = callTimeout;
	}

	/**
	 * Milliseconds.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Milliseconds.
	 */
	public int getCallTimeout() {
		return callTimeout;
	}
}
