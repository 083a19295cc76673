/*
 * Runs submitted Runnables strictly one after another in submission order without a permanent
 * thread. When nothing is running, execute starts a thread for the task. Otherwise the task is
 * queued. The running thread keeps polling the queue, renames itself after each task's label and
 * runs it. When the queue is empty it ends and clears active, so the next execute starts a fresh
 * thread. After 100000 tasks it hands the next entry to a new thread.
 */
package palio.util;

import java.util.ArrayDeque;

import palio.Instance;
import palio.Logger;

public class SerialExecutor {

    /**
     * Entries are {wrapper loop, name suffix, submitted Runnable}. Index 0 is used only when a new
     * thread starts, and index 2 is used while an existing loop continues.
     */
    final ArrayDeque<Object[]> tasks = new ArrayDeque<Object[]>();
    final String taskName;
    final String logString;
    int counter = 0;
    Thread thread;
    /**
     * Non-null exactly while a thread is draining; guarded by the tasks monitor together with the
     * queue.
     */
    Object[] active;
    Instance instance;

    public SerialExecutor(String logString, Instance instance) {
        this.logString = logString;
        this.taskName = "jPALIO - "+logString+" - " ;
        this.instance = instance;
    }

    public int getSize() {
        return(tasks.size());
    }

    public void execute(final Runnable r, String extString) {
        // The wrapper runs r and then the queued tasks, so a single thread serves a whole burst of
        // submissions.
        Object[] task = new Object[] {new Runnable() {
            public void run() {
                Runnable current = r;
                while (true) {
                    try {
                        current.run();
                    } catch (Throwable e) {
                        Logger.error(instance, logString, e);
                    }
                	synchronized (tasks) {
	                    // Taking from the queue and clearing active under one lock lets execute
	                    // decide without a race whether a thread is still running.
	                    active = tasks.poll();
	                    if (active==null) return;
                	}
                    // run the next queued task on this thread, or on a new one every 100000 tasks
                    if (counter++<100000) {
                        thread.setName(taskName+active[1]);
                        current = (Runnable)active[2];
                    } else {
                        counter=0;
                        thread = new Thread((Runnable)active[0],taskName+active[1]);
                        thread.start();
                        return;
                    }
                }
            }
        },extString, r};
        boolean start = false;
        // If no thread is running, this task becomes active and a thread is started for it outside
        // the lock. Otherwise it waits in the queue.
        synchronized (tasks) {
            if(active!=null){
                tasks.offer(task);
            } else { active = task; start = true; }
        }
        if (start) {
            thread = new Thread((Runnable)active[0],taskName+active[1]);
            thread.start();
        }
    }

}
