/*
 * Runs queued tasks one by one, oldest first, on a single worker thread that the caller must
 * start. addTask appends to a concurrent deque and wakes the worker. The worker takes tasks from
 * the head, logs any failure and keeps going, and sleeps while the deque is empty. The thread name
 * shows the current queue size.
 */
package palio.util;

import java.util.concurrent.ConcurrentLinkedDeque;

import palio.Instance;
import palio.Logger;

public class QueueExecutor extends Thread{

    /**
     * addTask adds at the tail and run polls the head, so tasks keep first-in, first-out order.
     */
    final ConcurrentLinkedDeque<QueueRunnable> tasks = new ConcurrentLinkedDeque<QueueRunnable>();
    final String taskName;
    final String queueName;
    final Instance instance;
    int counter = 0;
    /**
     * Holds the task being run, or the last one run.
     */
    QueueRunnable active;

    public QueueExecutor(String queueName, Instance instance) {
        this.queueName = queueName;
        // The queue size is appended to this prefix whenever the thread is renamed.
        this.taskName = "jPALIO - "+instance.getName()+ " - "+queueName+", size - ";
        this.instance = instance;
    }

    public int getSize() {
        return(tasks.size());
    }

    public void addTask(QueueRunnable r){
        tasks.offer(r);
        // Notifying under the same monitor that run checks under means a task offered just before
        // the worker waits still wakes it.
        synchronized (this) {
            notify();
        }
    }

    public void run() {
        int size;
        setName(taskName+"0");
        while(true) {
            // The loop drains every task before it takes the monitor to sleep.
            if ((size=tasks.size())>0) {
                setName(taskName+size);
                active = tasks.poll();
                try {
                    active.run();
                } catch (Throwable e) {
                    Logger.error(instance,queueName,e);
                }
                setName(taskName+tasks.size());
                continue;
            }
            try {
            	synchronized (this) {
	                // The size is checked again while holding the monitor, so an offer made after
	                // the first check is not slept through.
	                if (tasks.size()==0) {
	                    wait();
	                }
            	}
            } catch (InterruptedException e) {
            }
        }
    }
}
