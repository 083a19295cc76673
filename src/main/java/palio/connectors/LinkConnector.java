package palio.connectors;

import java.util.Properties;

import palio.PalioException;

public class LinkConnector extends Connector implements LinkConnectable {

  // Name of the linked connector (the URL without its 7-character prefix)
  protected String target;

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("link");
  }

  // Implementation
  public LinkConnector(String url, Properties properties) {
    super(url, properties);
    target = url.substring(7);
  }

  public void refresh() throws PalioException {
    instance.getOrgConnector(target).refresh();
  }

  public void close() {
    // do nothing here because real connector is held by the 'instance' object
  }

  /**
   * Return real connector
   */
  public Connector getConnector() {
    return instance.getConnector(target);
  }

  /**
   * Returns the real connector as a PalioConnectable
   */
  public PalioConnectable getAsPalioConnector() {
    return (PalioConnectable) getConnector();
  }

  public Object[] getInfo() {
    Object info[] = super.getInfo();
    // Slot 2 of the inherited info is replaced by the target name.
    info[2] = target;
    return info;
  }

  public String info() {
    StringBuilder s = new StringBuilder(128);
    info(s);
    // An empty cell closes the row after the link cell.
    s.append("<td>&nbsp;</td>");
    return s.toString();
  }

  protected void info(StringBuilder s) {
    super.info(s);
    s.append("<td>&nbsp;Link: ").append(target).append("&nbsp;</td>");
  }

}
