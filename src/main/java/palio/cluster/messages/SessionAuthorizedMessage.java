/*
 * Logs a user into a session on the receiving node. The user and the session each carry their own
 * ID and connector name.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;
import palio.pelements.PUser;

public class SessionAuthorizedMessage extends ClusterMessage {

    private static final long serialVersionUID = 2074035542833177854L;

    private final Long sessionId;

    private final Long userId;

    private final String sessionConnector;

    private final String userConnector;

    public SessionAuthorizedMessage(Long sessionId, String sessionConnector, Long userId,
                                    String userConnector) {

        this.sessionId = sessionId;
        this.userId = userId;
        this.userConnector = userConnector;
        this.sessionConnector = sessionConnector;
    }

    @Override
    public void execute(Cluster target) {

        Instance instance = target.getInstance();

        PUser user = instance.getCachedUser(userId, userConnector);
        PSession session = instance.getCachedSession(sessionId, sessionConnector);

        if (user == null && session == null) {
            // this instance knows nothing about them; no need to login
            return;
        }

        try {

            // When only one side is cached, the other is read through the instance by connector
            // and ID, so loginExternal gets both.
            if (user == null) {
                user = instance.getUser(userConnector, userId);
            }

            if (session == null) {
                session = instance.getSession(sessionConnector, sessionId);
            }

            user.loginExternal(session);

        }
        catch (PalioException e) {
            // A load or login failure is only logged, and execute still returns normally.
            target.getLogger().error("Cannot authorize session", e);
        }
    }
}
