/*
 * Applies a logout, with its date, to a session the receiving node already caches.
 */
package palio.cluster.messages;

import java.util.Date;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionLogoutMessage extends ClusterMessage {

    private static final long serialVersionUID = -7609884885623306789L;

    private final Long sessionId;

    /**
     * Passed unchanged to logoutExternal. Cluster.sendSessionLogout fills it from its
     * lastActivated argument.
     */
    private final Date logoutDate;

    private final String connector;

    public SessionLogoutMessage(Long sessionId, Date logoutDate, String connectorName) {
        this.connector = connectorName;
        this.sessionId = sessionId;
        this.logoutDate = logoutDate;
    }

    @Override
    public void execute(Cluster target) {

        PSession session = target.getInstance().getCachedSession(sessionId, connector);

        if (session != null) {
            session.logoutExternal(logoutDate);
        }
    }
}
