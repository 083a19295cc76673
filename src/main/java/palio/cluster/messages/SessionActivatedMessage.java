/*
 * Passes a session's last activation time to other nodes, which apply it through activateExternal.
 */
package palio.cluster.messages;

import java.util.Date;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionActivatedMessage extends ClusterMessage {

    private static final long serialVersionUID = 7264209438240795488L;

    private final Long sessionId;

    private final Date lastActivated;

    private final String connector;

    public SessionActivatedMessage(Long sessionId, Date lastActivated, String connectorName) {
        this.connector = connectorName;
        this.sessionId = sessionId;
        this.lastActivated = lastActivated;
    }

    @Override
    public void execute(Cluster target) {

        PSession session = target.getInstance().getCachedSession(sessionId, connector);

        // Only a session already in this node's cache is updated; an uncached session is left
        // alone.
        if (session != null) {
            session.activateExternal(lastActivated);
        }
    }
}
