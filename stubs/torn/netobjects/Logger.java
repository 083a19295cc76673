/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

/**
 * Receives the messages and errors of a connection manager.
 */
public interface Logger {

    void log(Throwable e);

    void log(String msg);
}
