/*
 * Tells a receiving node which part of its element cache to clear, and whether to reset its
 * privilege-to-role hierarchy.
 */
package palio.cluster.messages;

import java.util.Collection;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;

public class ClearCacheMessage extends ClusterMessage {

    private static final long serialVersionUID = 6920713712907641707L;

    private final Integer type;

    /**
     * Holds a Long, a String or a Collection of Longs, depending on which constructor was used.
     */
    private final Object id;

    private final boolean clearPrivsToRolesHierarchy;

    public ClearCacheMessage(Integer type, Collection<Long> id,
                             boolean clearPrivsToRolesHierarchy) {
        this.type = type;
        this.id = id;
        this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
    }

    public ClearCacheMessage(Integer type, Long id, boolean clearPrivsToRolesHierarchy) {
        this.type = type;
        this.id = id;
        this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
    }

    public ClearCacheMessage(Integer type, String id, boolean clearPrivsToRolesHierarchy) {
        this.type = type;
        this.id = id;
        this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
    }

    @Override
    public void execute(Cluster target) {

        // A null type clears everything. A type of 0 or below clears no element, so new
        // ClearCacheMessage(0, (Long) null, true) only resets the hierarchy. With a positive type,
        // only a Long or a Collection id clears anything.
        if (type != null && type.intValue() > 0) {
            // clear pelement
            if (id instanceof Long)
                target.getInstance().clear(type.intValue(), (Long) id);
            else if (id instanceof Collection)
                target.getInstance().clear(type.intValue(), (Collection) id);
        } else if (type == null) {
            // clear all
            target.getInstance().clear();
        }

        // Checked separately from type and runs after any element clear.
        if (clearPrivsToRolesHierarchy)
            target.getInstance().clearPrivsToRolesHierarchy();
    }
}
