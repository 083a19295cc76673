package palio.cluster;

import java.io.Serializable;

/**
 * A question put to the cluster peers; query runs on the receiving node and its result travels back.
 */
public abstract class ClusterQuery implements Serializable {

    private static final long serialVersionUID = -4675230431384632517L;

    public abstract Object query(Cluster target);
}
