/*
 * Moves a session on the receiving node into another region. The session is loaded when this node
 * has not cached it.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionChangeRegionMessage extends ClusterMessage {

    private static final long serialVersionUID = -7082799426442383611L;

    private final Long sessionId;

    private final Long regionId;

    private final String connector;

    public SessionChangeRegionMessage(String connectorName, Long sessionId, Long regionId) {
        this.sessionId = sessionId;
        this.regionId = regionId;
        this.connector = connectorName; // session is from that connector
    }

    @Override
    public void execute(Cluster target) {

        Instance instance = target.getInstance();
        PSession session = instance.getCachedSession(sessionId, connector);

        try {

            // Unlike most of these session messages, an uncached session is fetched here instead
            // of skipped.
            if (session == null) {
                session = instance.getSession(connector, sessionId);
            }

            // Compares with null-safe equality. With regionId 5 and a session in region 7, the
            // region is set. With both null, or both 5, nothing is written.
            if (session != null && !(regionId == null ? session.getRegionID() == null : regionId.equals(session.getRegionID()))) {
                // no need to change session region if local cache knows
                // it anyway..
                session.setRegionID(regionId);
            }
        }
        catch (PalioException e) {
            target.getLogger().error("Cannot change session region", e);
        }
    }
}
