/*
 * Asks a node for the parameters of a session it caches.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterQuery;
import palio.pelements.PSession;

public class SessionParamsQuery extends ClusterQuery {

    private static final long serialVersionUID = -9044277449830737040L;

    private final Long sessionID;

    private final String connector;

    public SessionParamsQuery(Long sessionID, String connectorName) {
        connector = connectorName;
        this.sessionID = sessionID;
    }

    /**
     * Answers null when the session is not in this node's cache. Cluster.querySessionParams casts
     * the answer to HashMap.
     */
    @Override
    public Object query(Cluster target) {

        PSession session = target.getInstance().getCachedSession(sessionID, connector);

        if (session == null) {
            return null;
        }

        return session.getParams();
    }
}
