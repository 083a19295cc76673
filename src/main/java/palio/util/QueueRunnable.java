/*
 * Unit of work for QueueExecutor; a thrown PalioException is logged and the queue continues.
 */
package palio.util;

import palio.PalioException;

public interface QueueRunnable {
	public void run() throws PalioException;
}
