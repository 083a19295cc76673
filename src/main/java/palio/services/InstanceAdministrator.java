/*
 * Keeps one registered administrator per Instance, each able to run one administration thread at a
 * time. startProcess records the thread and its calling user, then starts it, and canStartProcess
 * rejects a new process while one is recorded. The thread built by createProcess sets the caller
 * as the current server user and runs performProcess. On finish it clears its own registration
 * through stopProcess, hands the result or a transportable exception to the caller, and logs the
 * outcome. stopProcess must be called from the recorded thread itself, which the thread from
 * createProcess does in its finally block.
 */
package palio.services;

import java.sql.SQLException;
import java.util.HashMap;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.resources.PResources;

import torn.debug.BugReport;
import torn.omea.net.CallParts;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;
import torn.omea.utils.TraceableThread;

public class InstanceAdministrator {

  /**
   * Cache of administrators keyed by Instance, read and filled only under the class lock of
   * getAdministrator.
   */
  private static final HashMap administrators = new HashMap();

  public static synchronized InstanceAdministrator getAdministrator(Instance instance) {
    InstanceAdministrator administrator = (InstanceAdministrator)administrators.get(instance);
    if (administrator == null) {
      administrator = new InstanceAdministrator(instance);
      administrators.put(instance, administrator);
    }
    return administrator;
  }

  private final Instance instance;

  /**
   * The running process and its caller are set together by startProcess and cleared together by
   * stopProcess or a failed start; null means idle.
   */
  private Thread process = null;
  private User caller = null;

  public InstanceAdministrator(Instance instance) {
    this.instance = instance;
  }

  public synchronized void canStartProcess() throws PalioException {
    if (process != null) {
      throw new PalioException(PResources.get("administrator/already-started") + ": " + process.getName());
    }
  }

  public synchronized void startProcess(Thread process, User caller) throws PalioException {
    canStartProcess();
    this.process = process;
    this.caller = caller;
    // If start throws (for example IllegalThreadStateException for a thread already started), the
    // finally block restores the idle state so later processes can still be started.
    boolean started = false;
    try {
      process.start();
      started = true;
    } finally {
      if (!started) {
        this.process = null;
        this.caller = null;
      }
    }
  }

  public synchronized void stopProcess() throws IllegalStateException {
    if (process == null) {
      throw new IllegalStateException("There is no active process");
    }
    // Only the process thread may clear the slot, which is why createProcess calls this from
    // inside the thread.
    if (process != Thread.currentThread()) {
      throw new IllegalStateException("You can stop only your process");
    }
    process = null;
    caller = null;
  }

  public User getCaller() {
    return caller;
  }

  public Instance getInstance() {
    return instance;
  }

  public Thread createProcess(final AdministrationProcess process) {
    return new TraceableThread(new Runnable() {
      public void run() {
        ServerUtils.setUser(getCaller());
        Logger.info(instance, process.getProcessName() + " started");
        Object result = CallParts.CONFIRMATION;
        try {
          result = process.performProcess();
        } catch (Throwable ex) {
          // Any failure, including errors, becomes a transportable exception, so the caller always
          // receives a result object.
          result = PalioException.putException(ex).createTransportableException();
        } finally {
          // The caller is read before stopProcess, because stopProcess sets it to null.
          User caller = getCaller();
          // The slot is freed before results are dispatched, so whoever receives them can already
          // start another process.
          stopProcess();
          process.dispatchResults(caller, result);
          if (result instanceof Throwable) {
            Logger.error(instance, process.getProcessName() + " failed", (Throwable)result);
            // Logs the root cause; for a SQLException it also logs the next chained exception, if
            // any.
            result = BugReport.getSourceCause((Throwable)result);
            if (result instanceof SQLException) {
              result = ((SQLException)result).getNextException();
              if (result != null) {
                Logger.error(instance, process.getProcessName() + " error retrieved from previous one by SQLException.getNextException()", (Throwable)result);
              }
            }
          } else {
            Logger.info(instance, process.getProcessName() + " completed");
          }
        }
      }
   }, "jPALIO - " + instance.getName() + " - " + process.getProcessName());
  }
}
