/*
 * Sets one named parameter on a session cached by the receiving node.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionParameterMessage extends ClusterMessage {

    private static final long serialVersionUID = 4325349546241832005L;

    private final Long sessionId;

    private final String name;

    private final Object value;

    private final String connector;

    public SessionParameterMessage(Long sessionId, String name, Object value, String connectorName) {
        this.connector = connectorName;
        this.sessionId = sessionId;
        this.name = name;
        this.value = value;
    }

    @Override
    public void execute(Cluster target) {

        PSession session = target.getInstance().getCachedSession(sessionId, connector);

        // A node that does not cache the session ignores the message; nothing is loaded.
        if (session != null) {
            session.setParamExternal(name, value);
        }

    }
}
