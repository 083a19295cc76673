/*
 * Updates one named value, through updateExternal, on a user cached by the receiving node.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PUser;

public class UserParameterMessage extends ClusterMessage {

    private static final long serialVersionUID = 6860760457054270121L;

    private final Long userId;

    private final String name;

    private final Object value;

    private final String connector;

    public UserParameterMessage(Long userId, String name, Object value, String connectorName) {

        connector = connectorName;
        this.userId = userId;
        this.name = name;
        this.value = value;
    }

    @Override
    public void execute(Cluster target) {

        PUser user = target.getInstance().getCachedUser(userId, connector);

        // A node without the user in its cache ignores the message; nothing is loaded.
        if (user != null) {
            user.updateExternal(name, value);
        }

    }
}
