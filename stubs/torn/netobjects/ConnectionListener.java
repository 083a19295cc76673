/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

/**
 * Is told when a connection of a manager opens or closes.
 */
public interface ConnectionListener {

    void connectionEvent(ConnectionEvent e);
}
