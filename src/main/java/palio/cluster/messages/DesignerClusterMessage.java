package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.services.designer.InstanceCacheUpdater;

import torn.omea.framework.transaction.TransactionNotice;

/**
 * Carries the changes a designer transaction committed, so the receiver clears its caches as well.
 */
public class DesignerClusterMessage extends ClusterMessage {

    private static final long serialVersionUID = 2754436148201880633L;

    private final TransactionNotice notice;

    public DesignerClusterMessage(TransactionNotice notice) {
        this.notice = notice;
    }

    @Override
    public void execute(Cluster target) {
        InstanceCacheUpdater.performUpdate(target.getInstance(), notice);
    }
}
