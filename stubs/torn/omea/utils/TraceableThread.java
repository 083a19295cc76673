/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.utils;

import java.util.logging.Level;

/**
 * Thread that remembers where it was created: an error escaping its task is logged together with
 * the stack of its creator.
 */
public class TraceableThread extends Thread {
	private final Throwable creation;

	public TraceableThread(Runnable task, String name) {
		super(task, name);
		creation = new Throwable("Thread " + name + " was created here");
	}

	/**
	 * The stack of the thread's creation.
	 */
	public Throwable getCreationTrace() {
		return creation;
	}

	public void run() {
		try {
			super.run();
		} catch (RuntimeException e) {
			logFailure(e);
			throw e;
		} catch (Error e) {
			logFailure(e);
			throw e;
		}
	}

	private void logFailure(Throwable e) {
		OmeaLogger.getLogger("torn.omea").log(Level.SEVERE, "Thread " + getName() + " failed", e);
		OmeaLogger.getLogger("torn.omea").log(Level.SEVERE, "Thread " + getName() + " was started from", creation);
	}
}
