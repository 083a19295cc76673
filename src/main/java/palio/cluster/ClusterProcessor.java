package palio.cluster;

import palio.Current;
import palio.Instance;

/**
 * Runs received messages and queries against the instance. While one runs, its thread is marked as a
 * cluster thread, so what it does is not sent to the cluster again.
 */
public class ClusterProcessor {

    private static final ThreadLocal<Boolean> clusterThread = new ThreadLocal<Boolean>();

    private final Cluster cluster;

    public ClusterProcessor(Cluster cluster) {
        this.cluster = cluster;
    }

    public static boolean isClusterThread() {
        return Boolean.TRUE.equals(clusterThread.get());
    }

    public void process(ClusterMessage message) {
        begin();
        try {
            message.execute(cluster);
        } catch (RuntimeException e) {
            cluster.getLogger().error("Cannot execute " + message.getClass().getName(), e);
        } finally {
            end();
        }
    }

    public Object process(ClusterQuery query) {
        begin();
        try {
            return query.query(cluster);
        } catch (RuntimeException e) {
            cluster.getLogger().error("Cannot answer " + query.getClass().getName(), e);
            return null;
        } finally {
            end();
        }
    }

    private void begin() {
        clusterThread.set(Boolean.TRUE);
        Instance.setCurrent(new Current(cluster.getInstance()));
    }

    private void end() {
        Instance.setCurrent(null);
        clusterThread.remove();
    }
}
