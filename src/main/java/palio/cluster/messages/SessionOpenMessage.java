/*
 * Announces a new session; the receiving node reads it by connector and ID and adds it to its
 * cache.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionOpenMessage extends ClusterMessage {

    private static final long serialVersionUID = -1500386483540812040L;

    private final Long sessionId;

    private final String connector;

    public SessionOpenMessage(Long sessionId, String connectorName) {
        this.connector = connectorName;
        this.sessionId = sessionId;
    }

    @Override
    public void execute(Cluster target) {

        Instance instance = target.getInstance();

        try {

            // Read through getSession without checking the cache first.
            PSession session = instance.getSession(connector, sessionId);

            if (session != null) {
                target.getInstance().addToCache(session, sessionId);
            } else {
                // A missing row is logged as fatal, but nothing is thrown.
                Logger.fatal(instance, "No session " + sessionId + " in database");
            }
        }
        catch (PalioException e) {
            // Only the session ID is logged; the exception itself is not passed to the logger.
            target.getLogger().error("Cannot read session " + sessionId);
        }

    }
}
