/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

/**
 * Receives the objects that arrive on an asynchronous connection.
 */
public interface ReceiveHandler {

    void objectReceived(Connection connection, Object object);
}
