package palio.listeners;

import java.util.Properties;

import palio.Instance;
import palio.Logger;

/**
 * Base of every listener: a service that waits for outside clients (TCP, remote calls, the
 * designer). A global listener (config.xml) is built with (name, properties) and has no instance;
 * an instance's listener (its instance file) is built with (name, instance, properties). The
 * "class" property names the listener class.
 */
public abstract class PalioListener {

    /** Name the listener was configured under. */
    protected final String name;

    /** Instance the listener belongs to, or null for a global listener. */
    protected final Instance instance;

    /**
     * Creates a global listener.
     */
    public PalioListener(String name, Properties properties) {
        this(name, null, properties);
    }

    /**
     * Creates a listener of an instance.
     */
    public PalioListener(String name, Instance instance, Properties properties) {
        this.name = name;
        this.instance = instance;
    }

    /**
     * Stops the listener and releases what it holds (sockets, threads).
     */
    public abstract void close();

    /**
     * Returns a one-line description shown by html.info; subclasses append their state.
     */
    public String info() {
        return name + " (" + getClass().getName() + ")";
    }

    /**
     * Writes a message to the listener's log (the instance's log, or the global one).
     */
    protected void log(String message) {
        Logger.info(instance, "Listener " + name + ": " + message);
    }

    /**
     * Writes an error to the listener's log (the instance's log, or the global one).
     */
    protected void logError(String message, Throwable exception) {
        Logger.error(instance, "Listener " + name + ": " + message, exception);
    }
}
