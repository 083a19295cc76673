package palio.cluster;

import java.io.Serializable;

/**
 * A message sent to every cluster peer; execute runs on the receiving node, on a cluster thread.
 */
public abstract class ClusterMessage implements Serializable {

    private static final long serialVersionUID = 3141640934744384950L;

    public abstract void execute(Cluster target);
}
