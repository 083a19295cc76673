/*
 * Carries one id and a flag that makes the receiving instance either add or remove it. The private
 * constructor leaves the two factories as the only way to set the flag.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;

/**
 * Records a unique id issued on another node, or drops one that another node has accepted.
 */
public class UniqueIDMessage extends ClusterMessage {

    private static final long serialVersionUID = -2179326377473305114L;

    private final Long uid;

    private final boolean add;

    private UniqueIDMessage(Long uid, boolean add) {
        this.uid = uid;
        this.add = add;
    }

    public static UniqueIDMessage addMessage(Long uid) {
        return new UniqueIDMessage(uid, true);
    }

    public static UniqueIDMessage removeMessage(Long uid) {
        return new UniqueIDMessage(uid, false);
    }

    @Override
    public void execute(Cluster target) {
        // The flag set by addMessage or removeMessage picks which instance call runs.
        if (add)
            target.getInstance().addUniqueID(uid);
        else
            target.getInstance().removeUniqueID(uid);
    }
}
