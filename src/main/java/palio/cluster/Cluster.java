/*
 * Sends an instance's cache and session changes to its cluster peers. The constructor sets up a
 * processor, a listener on the given port and a dispatcher; the listener and dispatcher share the
 * password. Each send method wraps its arguments in a message object and hands it to the
 * dispatcher. querySessionParams sends a query and returns the answer. The clear-cache sends do
 * nothing when called on a cluster thread; the other sends have no such check.
 */
package palio.cluster;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.cluster.messages.ClearCacheMessage;
import palio.cluster.messages.ClusterModuleMessage;
import palio.cluster.messages.DesignerClusterMessage;
import palio.cluster.messages.RoleAuthorizationMessage;
import palio.cluster.messages.RolePrivsMessage;
import palio.cluster.messages.SessionActivatedMessage;
import palio.cluster.messages.SessionAuthorizedMessage;
import palio.cluster.messages.SessionChangeRegionMessage;
import palio.cluster.messages.SessionLogoutMessage;
import palio.cluster.messages.SessionOpenMessage;
import palio.cluster.messages.SessionParameterMessage;
import palio.cluster.messages.SessionParamsQuery;
import palio.cluster.messages.UniqueIDMessage;
import palio.cluster.messages.UserParameterMessage;
import palio.pelements.PRole;

import torn.omea.framework.transaction.TransactionNotice;

public class Cluster {

    private final Instance instance;
    private final ClusterProcessor processor;
    private final ClusterListener listener;
    private final ClusterDispatcher dispatcher;

    public Instance getInstance() {
        return instance;
    }

    /**
     * Fetched from palio.Logger on each call rather than stored in a field.
     */
    public Logger getLogger() {
        return palio.Logger.getLogger(instance, "cluster", false);
    }

    public ClusterProcessor getProcessor() {
        return processor;
    }

    public ClusterListener getListener() {
        return listener;
    }

    public ClusterDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Creates the processor first, then the listener and then the dispatcher. Each one receives
     * this Cluster as its back-reference.
     */
    public Cluster(Instance instance, int port, String password) {
        this.instance = instance;
        processor = new ClusterProcessor(this);
        listener = new ClusterListener(this, port, password);
        dispatcher = new ClusterDispatcher(this, password);

        palio.Logger.info(instance, "cluster", "Cluster started");
    }

    /**
     * A peer answers with the parameter map of the session it caches, or with null when it does
     * not hold that session. A non-null answer must be a HashMap for the cast to succeed.
     */
    public HashMap querySessionParams(Long ID, String connectorName) {
        return (HashMap) dispatcher.sendQuery(new SessionParamsQuery(ID, connectorName));
    }

    public void sendClusterModuleMessage(String moduleName, Object[] params) {
        dispatcher.sendMessage(new ClusterModuleMessage(moduleName, params));
    }

    public void sendDesignerChanges(TransactionNotice notice) {
        dispatcher.sendMessage(new DesignerClusterMessage(notice));
    }

    /**
     * Sends a null type, so each peer clears its whole cache. The flag is true, so each peer also
     * resets its privilege-to-role hierarchy. Skipped on a cluster thread, so a clear run while
     * handling a received message is not sent out again.
     */
    public void sendClearCache() {
        if (ClusterProcessor.isClusterThread()) {
            return;
        }

        dispatcher.sendMessage(new ClearCacheMessage(null, (Long) null, true));
    }

    /**
     * Type 0 clears no element on the peer. With the flag true this only resets the privilege
     * hierarchy; with the flag false the message has no effect.
     */
    public void sendClearCache(boolean clearPrivsToRolesHierarchy) {
        if (ClusterProcessor.isClusterThread()) {
            return;
        }

        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(0), (Long) null,
                clearPrivsToRolesHierarchy));
    }

    /**
     * Clears one element of the given type on each peer, without the hierarchy reset.
     */
    public void sendClearCache(int type, Long id) {
        if (ClusterProcessor.isClusterThread()) {
            return;
        }

        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), id, false));
    }

    public void sendClearCache(int type, String name) {
        if (ClusterProcessor.isClusterThread()) {
            return;
        }

        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), name, false));
    }

    /**
     * Clears several elements of one type in a single message.
     */
    public void sendClearCache(int type, Collection<Long> ids) {
        if (ClusterProcessor.isClusterThread()) {
            return;
        }

        dispatcher.sendMessage(new ClearCacheMessage(Integer.valueOf(type), ids, false));
    }

    /**
     * Same as the single-id form, but the hierarchy reset can also be requested.
     */
    public void sendClearCache(int type, Long id, boolean clearPrivsToRolesHierarchy) {
        if (ClusterProcessor.isClusterThread()) {
            return;
        }

        dispatcher.sendMessage(new ClearCacheMessage(
                Integer.valueOf(type), id, clearPrivsToRolesHierarchy));
    }

    /**
     * Uses the constructor that marks the message as an addition. On peers, type 11 makes the ID
     * be looked up as a user; any other value looks it up as a session.
     */
    public void sendAddRoleAuthorization(int type,
                                         Long ID,
                                         Long roleID,
                                         Long regionID,
                                         Date expireDate,
                                         String connectorName) {
        dispatcher.sendMessage(new RoleAuthorizationMessage(
                type, ID, roleID, regionID, expireDate, connectorName));
    }

    /**
     * Uses the constructor for a removal, which carries no expire date.
     */
    public void sendRemoveRoleAuthorization(int type,
                                            Long ID,
                                            Long roleID,
                                            Long regionID,
                                            String connectorName) {
        dispatcher.sendMessage(new RoleAuthorizationMessage(
                type, ID, roleID, regionID, connectorName));
    }

    /**
     * Peers change the privileges only of a role they already cache. Every peer resets its
     * privilege hierarchy either way.
     */
    public void sendAddPrivToRole(PRole role, Long privID) {
        dispatcher.sendMessage(new RolePrivsMessage(
                true, role.getID(), privID, role.getConnectorName()));
    }

    public void sendRemPrivFromRole(PRole role, Long privID) {
        dispatcher.sendMessage(new RolePrivsMessage(
                false, role.getID(), privID, role.getConnectorName()));
    }

    public void sendSessionActivated(Long sessionId, Date lastActivated, String connectorName) {
        dispatcher.sendMessage(new SessionActivatedMessage(sessionId, lastActivated, connectorName));
    }

    /**
     * The date given here is what peers pass to logoutExternal as the logout date.
     */
    public void sendSessionLogout(Long sessionId, Date lastActivated, String connectorName) {
        dispatcher.sendMessage(new SessionLogoutMessage(sessionId, lastActivated, connectorName));
    }

    /**
     * Peers read this session from storage and add it to their cache, even if they have not seen
     * it before.
     */
    public void sendSessionOpen(Long sessionId, String connectorName) {
        dispatcher.sendMessage(new SessionOpenMessage(sessionId, connectorName));
    }

    /**
     * Peers that cache neither the user nor the session ignore the message. Other peers load
     * whichever side is missing and log the user in.
     */
    public void sendSessionAuthorized(Long sessionId,
                                      String sessionConnector,
                                      Long userId,
                                      String userConnector) {
        dispatcher.sendMessage(new SessionAuthorizedMessage(
                sessionId, sessionConnector, userId, userConnector));
    }

    /**
     * Peers load the session if needed and set the region only when it differs from the current
     * one.
     */
    public void sendSessionChangeRegion(String connector, Long sessionId, Long regionID) {
        dispatcher.sendMessage(new SessionChangeRegionMessage(connector, sessionId, regionID));
    }

    /**
     * Applied only by peers that already cache the session.
     */
    public void sendSessionParameter(Long sessionId, String name, Object value,
                                     String connectorName) {
        dispatcher.sendMessage(new SessionParameterMessage(sessionId, name, value, connectorName));
    }

    /**
     * Applied only by peers that already cache the user.
     */
    public void sendUserParameter(Long userId, String name, Object value, String connectorName) {
        dispatcher.sendMessage(new UserParameterMessage(userId, name, value, connectorName));
    }

    public void addUniqueID(Long uid) {
        dispatcher.sendMessage(UniqueIDMessage.addMessage(uid));
    }

    public void removeUniqueID(Long uid) {
        dispatcher.sendMessage(UniqueIDMessage.removeMessage(uid));
    }

}
