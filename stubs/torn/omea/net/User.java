/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

import java.io.Serializable;

/**
 * The user a connection of the service host was authorized as; the host makes it the current user
 * (ServerUtils) of the threads serving that connection.
 */
public interface User extends Serializable {
}
