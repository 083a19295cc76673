/*
 * Adds a privilege to, or removes it from, a role cached on the receiving node.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PRole;

public class RolePrivsMessage extends ClusterMessage {

    private static final long serialVersionUID = 988728772136420942L;

    /**
     * True adds privID to the role; false removes it.
     */
    public final boolean addOrRemove;

    private final Long roleID;

    private final Long privID;

    private final String connector;

    public RolePrivsMessage(boolean addOrRemove, Long roleID, Long privID, String connectorName) {

        this.addOrRemove = addOrRemove;
        this.roleID = roleID;
        this.privID = privID;
        this.connector = connectorName;
    }

    @Override
    public void execute(Cluster target) {

        PRole role = target.getInstance().getCachedRole(roleID, connector);

        if (role != null) {

            if (addOrRemove) {
                role.addPrivCluster(privID);
            } else {
                role.removePrivCluster(privID);
            }
        }

        // Runs whether or not the role was cached here, so every receiving node resets its
        // hierarchy.
        target.getInstance().clearPrivsToRolesHierarchy();
    }
}
