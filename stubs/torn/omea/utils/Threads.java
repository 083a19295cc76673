/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.utils;

/**
 * Starting of background work.
 */
public final class Threads {
	private Threads() {
	}

	/**
	 * Runs the task in a new thread of that name, a daemon thread when daemon is true, and returns
	 * the started thread.
	 */
	public static Thread startAsynchronous(String name, boolean daemon, Runnable task) {
		Thread thread = new TraceableThread(task, name);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}
}
