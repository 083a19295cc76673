package palio.connectors;

import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Composable connector. Uses several other named connectors as a pool (cluster).
 * Works with one connector of the pool at a time and switches to the next one
 * when the current one fails.
 */
public class ClusterConnector extends Connector {
  /** Connectors pool. */
  protected String[] pool;
  
  /** Current connector index. */
  protected int index = 0;
  
  /** Current connector. */
  protected Connector current;
  
  /** 
   * Checks whether the URL is a cluster URL. 
   */
   protected static boolean acceptsURL(String URL) {
     // The prefix test is case-sensitive and matches any URL starting with "cluster".
     return URL.startsWith("cluster");
   }
  
  /**
   * Creates new instance of ClusterConnector. 
   * Properties parameters used:
   * <ul>
   * <li> <strong>pool</strong> - names of connectors used in pool separated by spaces
   * </ul>
   * 
   * @param url cluster URL.
   * @param properties connector properties.
   * @throws palio.PalioException when no pool is defined.
   */
  public ClusterConnector(String url, Properties properties) throws PalioException {  
    super(url, properties);
    
    String names = properties.getProperty("pool");
    if (names != null) {
      // Names are split on single spaces, and the pool keeps their order, which is the failover
      // order.
      pool = names.split(" ");
      index = 0;
    } else {
      // The log configuration exists only after init(name), which follows the constructor.
      throw new PalioException("No pool defined for " + url);
    }
  }
  
  /** Initialize ClusterConnector. */
  public void init() {
  	// Marks each member as belonging to this cluster. setCluster throws if a member is already in
  	// another cluster.
  	for (String element : pool) {
  		instance.getConnector(element).setCluster(this);
  	}
  }
  
  /** 
   * Close pool. 
   */
  public void close() {
    current = null;
  }
  
  /** 
   * Refresh this connector. 
   */
  public void refresh() throws PalioException {
    Connector c = current;
    if (c != null) c.refresh();
  }

  /** 
   * Switch to next connector from pool. 
   */
  Connector nextConnector(Connector actual) {
    synchronized (this) { 
      // Only the thread reporting the connector that is still current switches. Other threads
      // failing on the same connector then just get the new one, so one failure advances the pool
      // once.
      if (actual == current) {
        current.close();
        // Wraps around: with three names, index 2 advances to 0.
        index = ++index < pool.length ? index : 0;
        Connector next = instance.getConnector(pool[index]);
        Logger.getLogger(instance, getLogConfiguration().getFileLog() + ".warn").
        warn("Change cluster connector: "+name+" from "+current.getName() +" to "+next.getName());
        current = next;
      }
    }
    // A link member is unwrapped to the connector it points to.
    if (current instanceof LinkConnector) return ((LinkConnectable) current).getConnector();
    else return current;
  }
  
  /** 
   * Get connector. 
   * 
   * @return connector. 
   */
  public Connector getConnector() {
    Connector c = current;
    if (c == null) {
      synchronized (this) { 
        // Lazily picks the member at index; after close() the same index is reused.
        if (current == null)current = instance.getConnector(pool[index]);
        c = current;
      }
    }
    return c.getConnector();
  }
  
  public PalioConnectable getAsPalioConnector() {
    return (PalioConnectable) getConnector();
  }
  
  /**
   * Returns information about this connector. 
   * 
   * @return array with information about this connector.
   */
  public Object[] getInfo() {
    Object info[] = super.getInfo();
    info[2] = pool;
    // The current member is reported by index, even before any connector has been picked.
    info[3] = pool[index]; // *-*-* Current connector *-*-*
    return info;
  }
  
  /**
   * Returns information about connector as html-table representation.
   * 
   * @return HTML with informations about this connector.
   */
  public String info() {
    StringBuilder s = new StringBuilder(128);
    info(s);
    return s.toString();
  }

  /**
   * Appends information about connector as html-table cells.
   * 
   * @param s  string builder for appending info.
   */
  protected void info(StringBuilder s) {
    super.info(s);
    // *-*-* Pool *-*-*
    s.append("<td>&nbsp;Pool: ");
    for (Object val : pool) s.append(val).append(", ");
    s.append("&nbsp;</td>");
    s.append("<td>&nbsp;Current: ").append(pool[index]).append("&nbsp;</td>");
  }

}
