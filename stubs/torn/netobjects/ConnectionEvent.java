/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

/**
 * Tells that a connection was opened (1) or closed (2).
 */
public class ConnectionEvent {

    public static final int OPENED = 1;
    public static final int CLOSED = 2;

    private final Connection source;
    private final int event;

    public ConnectionEvent(Connection source, int event) {
        this.source = source;
        this.event = event;
    }

    public int getEvent() {
        return event;
    }

    public Connection getSource() {
        return source;
    }
}
