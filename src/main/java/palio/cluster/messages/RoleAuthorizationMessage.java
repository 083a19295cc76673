/*
 * Adds or removes a role-region pair on a user or session cached by the receiving node. The first
 * constructor builds an addition with an expire date, and the second builds a removal without one.
 * execute chooses the cache by type, applies the change and logs any failure.
 */
package palio.cluster.messages;

import java.util.Date;

import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.Authorization;

public class RoleAuthorizationMessage extends ClusterMessage {

    private static final long serialVersionUID = 7342124218358199458L;

    /**
     * Set by the constructor used: true for the one that takes an expire date.
     */
    public final boolean addRole;

    private final int type;

    private final Long ID;

    private final Long roleID;

    private final Long regionID;

    private final Date expireDate;

    /**
     * Used together with ID to find the cached user or session.
     */
    private final String connector;

    public RoleAuthorizationMessage(int type, Long ID, Long roleID, Long regionID,
                                    Date expireDate, String connectorName) {

        this.connector = connectorName;
        this.addRole = true;
        this.type = type;
        this.ID = ID;
        this.roleID = roleID;
        this.regionID = regionID;
        this.expireDate = expireDate;
    }

    public RoleAuthorizationMessage(int type, Long ID, Long roleID, Long regionID,
                                    String connectorName) {

        this.connector = connectorName;
        this.addRole = false;
        this.type = type;
        this.ID = ID;
        this.roleID = roleID;
        this.regionID = regionID;
        expireDate = null;
    }

    @Override
    public void execute(Cluster target) {

        Authorization auth = null;

        // type 11 marks a user authorization, anything else a session
        if (type == 11) {
            auth = target.getInstance().getCachedUser(ID, connector);
        } else {
            auth = target.getInstance().getCachedSession(ID, connector);
        }

        // A node that does not cache the target skips the message; nothing is loaded from storage.
        if (auth != null) {
            try {
                if (addRole) {
                    auth.addRoleExternal(roleID, regionID, expireDate);
                } else {
                    auth.removeRoleExternal(roleID, regionID);
                }
            }
            catch (PalioException e) {
                // The failure is logged on this node and not rethrown, so execute returns
                // normally.
                StringBuilder buffer = new StringBuilder(128);
                buffer.append("Cannot ").append(addRole ? "add" : "remove").append(
                        " pair role-region ").append(addRole ? "to" : "from");
                buffer.append(auth.toString());

                target.getLogger().error(buffer.toString(), e);
            }
        }

    }
}
