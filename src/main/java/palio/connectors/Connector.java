package palio.connectors;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;

/**
 * Base class for connector implementations.
 */
public abstract class Connector {
  /**
   * Builds a new DB connector. If refresh or trace parameters are set
   * then their values are stored in the connector properties.
   * 
   * @param connectorClass connector class; if null then the connector is chosen by URL.
   * @param name connector unique name used in instance context.
   * @param url driver URL.
   * @param properties connectors properties.
   * @param refresh connector refresh time in minutes 0 for never.
   * @param traceRead trace read queries flag
   * @param traceWrite trace write queries flag
   * @param traceExecute trace execute queries flag
   * @return DB connector.
   * @throws PalioException
   */
  @Deprecated
  public static Connector getConnector(Class connectorClass, String name, String url, 
      Properties properties, int refresh, boolean traceRead, boolean traceWrite, boolean traceExecute
  ) throws PalioException {
    // Only non-default values are written, so defaults never overwrite entries already in
    // properties. A refresh of 0 means never.
    if (refresh != 0) properties.setProperty("refresh", String.valueOf(refresh));
    if (traceRead) properties.setProperty("traceRead", String.valueOf(traceRead));
    if (traceWrite) properties.setProperty("traceWrite", String.valueOf(traceWrite));
    if (traceExecute) properties.setProperty("traceExecute", String.valueOf(traceExecute));
    return getConnector(connectorClass, name, url, properties);
  }
  
  public static Connector getConnector(Class connectorClass, String name, String url, 
      Properties properties) throws PalioException {
    Connector connector = null;
    if (connectorClass != null) {
      try {
        // An explicit class must have a public (String, Properties) constructor. Reflection
        // failures are wrapped in PalioException.
        connector =  (Connector) connectorClass.getConstructor(
            new Class[] {String.class, Properties.class}).newInstance(url, properties);
        
      } catch (NoSuchMethodException e) { throw new PalioException(e);
      } catch (InstantiationException e) { throw new PalioException(e);
      } catch (IllegalAccessException e) { throw new PalioException(e);
      } catch (InvocationTargetException e) { throw new PalioException(e);
      }
    } else {
      // The first connector whose acceptsURL matches wins, so this order decides which type serves
      // a URL that several prefixes would match.
      if (PalioConnector.acceptsURL(url)) 
        connector = new PalioConnector(url, properties);    
      else if (RemoteConnector.acceptsURL(url))
        connector = new RemoteConnector(url, properties);
      else if (OracleConnector.acceptsURL(url))
        connector = new OracleConnector(url, properties);
      else if (HSQLDBConnector.acceptsURL(url))
        connector = new HSQLDBConnector(url, properties);
      else if (PostgreSQLConnector.acceptsURL(url))
        connector = new PostgreSQLConnector(url, properties);
      else if (MySQLConnector.acceptsURL(url)) 
        connector = new MySQLConnector(url, properties);
      else if (TCPConnector.acceptsURL(url)) 
        connector = new TCPConnector(url, properties);
      else if (LDAPConnector.acceptsURL(url))
        connector = new LDAPConnector(url, properties); 
      else if (FTPConnector.acceptsURL(url)) 
        connector = new FTPConnector(url, properties); 
      else if (DB2SQLConnector.acceptsURL(url)) 
        connector = new DB2SQLConnector(url, properties); 
      else if (JTDSConnector.acceptsURL(url)) 
        connector = new JTDSConnector(url, properties); 
      else if (MSSQL2k5Connector.acceptsURL(url)) 
        connector = new MSSQL2k5Connector(url, properties); 
      else if (MSSQL2kConnector.acceptsURL(url)) 
        connector = new MSSQL2kConnector(url, properties); 
      else if (SybaseConnector.acceptsURL(url)) 
        connector = new SybaseConnector(url, properties); 
      else if (UcanaccessConnector.acceptsURL(url)) 
        connector = new UcanaccessConnector(url, properties); 
      else if (ClusterConnector.acceptsURL(url)) 
        connector = new ClusterConnector(url, properties);
      else if (LinkConnector.acceptsURL(url)) 
        connector = new LinkConnector(url, properties);  
   }
    if (connector != null) {
      // init(name) parses the refresh, trace and scheduler properties. connectorClass is set after
      // it and stays null when the type was chosen by URL.
      connector.init(name);
      connector.connectorClass = connectorClass;
      return connector;
    } else {
      throw new PalioException("No Driver can service this URL: "+url);
    }
  }
  
  /** Parent cluster connector. */
  protected ClusterConnector cluster = null;
  
  /** Name of the connector. */
  protected String name;
  
  /** Driver class. */
  protected Class connectorClass;
  
  /** Connectors common configuration. */
  protected ConnectorLogConfiguration sharedConfiguration;
  
  /**
   * Sets parent cluster connector.        
   */ 
  void setCluster(ClusterConnector connector) {
    // A connector belongs to at most one cluster. Passing null is always allowed and detaches it.
    if (cluster != null && connector != null) throw new RuntimeException("Connector can be only in one cluster");
    cluster = connector;
  }
  
  /** Custom log configurations per thread. */
  private final ThreadLocal<ConnectorLogConfiguration> customConfigurations = new ThreadLocal<ConnectorLogConfiguration>();
  
  /** Instance owning this connector. */
  protected Instance instance;
  
  /** Driver URL. */
  protected String url;

  /** Connectors properties. */
  protected Properties properties;
  
  /** Whether connector is used by scheduler. */
  protected boolean scheduler = false;
  
  /** Refresh period of the connector in milliseconds. */
  protected int refreshInterval = 0;
  
  /**
   * Builds a new DB connector. 
   * 
   * @param url DB connector URL.
   * @param name Name of the connector.
   * @param properties Properties of the connector.
   */
  protected Connector(String url, String name, Properties properties) {
    this.url = url;
    // Missing properties become an empty set, so later getProperty calls need no null checks.
    this.properties = properties != null ?  properties : new Properties();
    init(name);
  }
  
  /**
   * Unlike the other constructor, this one does not call init(name); the getConnector factory does
   * that after construction.
   */
  @Deprecated
  protected Connector(String url, Properties properties) {
    this.url = url;
    this.properties = properties != null ?  properties : new Properties();
  }
  
  @Deprecated
  public void init(String name, int refresh, boolean traceRead, boolean traceWrite, boolean traceExecute) throws PalioException {
    if (refresh != 0) properties.setProperty("refresh", String.valueOf(refresh));
    if (traceRead) properties.setProperty("traceRead", String.valueOf(traceRead));
    if (traceWrite) properties.setProperty("traceWrite", String.valueOf(traceWrite));
    if (traceExecute) properties.setProperty("traceExecute", String.valueOf(traceExecute));
    init(name);
  }
    
  /** Initialize connector from its properties.
   * 
   * @param name Name of the connector.
   */
  public void init(String name){
    this.name = name;
    // *-*-* Refresh *=*-*= 
    String refresh = properties.getProperty("refresh");
    // Minutes to milliseconds, so "5" gives 300000. A non-numeric value throws
    // NumberFormatException. The int product fits only up to 35791 minutes.
    if (refresh != null) refreshInterval = 60 * 1000 * Integer.parseInt(refresh);
    // *-*-* Trace *=*-*= 
    String traceRead = properties.getProperty("traceRead");
    String traceWrite = properties.getProperty("traceWrite");
    String traceExecute = properties.getProperty("traceExecute");
    String schedulerUse = properties.getProperty("scheduler");
    // parseBoolean is true only for "true" in any case, so an absent or other value means not used
    // by the scheduler.
    scheduler = schedulerUse != null ? Boolean.parseBoolean(schedulerUse) : false;
 
    // The arguments are the log line prefix, the log file name and the error log file name, all
    // derived from the connector name.
    sharedConfiguration = new ConnectorLogConfiguration(
        "Connector "+name+" | ",
        "connector."+name,
        "connector."+name+".error",
        traceRead != null ? Boolean.parseBoolean(traceRead) : false,
        traceWrite != null ? Boolean.parseBoolean(traceWrite) : false,
        traceExecute != null ? Boolean.parseBoolean(traceExecute) : false
    ); 
  }
  
  /**
   * Checks whether connector is used by scheduler.
   * 
   * @return whether connector is used by scheduler.
   */
  public boolean scheduler(){
    return scheduler;
  }
  
  /**
   * Returns logger configuration for current connector state.
   * 
   * @return logger configuration for current connector state.
   */
  protected ConnectorLogConfiguration getLogConfiguration() {
    // A dedicated configuration affects only the thread that set it; other threads keep the shared
    // one.
    ConnectorLogConfiguration customConfiguration = customConfigurations.get();
    return customConfiguration != null ? customConfiguration : sharedConfiguration;
  }

  /**
   * Sets logger configuration for current connector state.
   * 
   * @param customLogConfiguration logger configuration for current connector state.
   */
  public void setDedicatedLogConfiguration(ConnectorLogConfiguration customLogConfiguration) {
    // Setting null returns this thread to the shared configuration.
    customConfigurations.set(customLogConfiguration);
  }  
  
  /**
   * Initialize connector.
   * If connector should be refreshed periodically then its refresh method
   * is registered with the server.
   * 
   * @throws PalioException
   */
  public void init() throws PalioException {
    // Refresh is registered with the owning instance, so setInstance must come before this call. A
    // zero or negative interval registers nothing.
    if (refreshInterval > 0) PalioServer.registerMethod(this, "refresh", instance, refreshInterval);
  }
  
  /**
   * Sets this connector instance.
   * 
   * @param instance connector instance.
   * @throws PalioException
   */
  public final void setInstance(Instance instance) throws PalioException {
    // A second call only logs a warning; the instance is still replaced.
    if (this.instance != null)
      Logger.warn(this.instance, "Method setInstance should be initialized only once in connector "+name);
    this.instance = instance;
  }

  /**
   * Returns instance for this connector.
   * 
   * @return instance for this connector.
   */
  public final Instance getInstance()  {
    return instance;
  }
  /**
   * Returns connector name.
   * 
   * @return connector name.
   */
  public final String getName() {
    return name;
  }
  /**
   * Returns connector URL.
   * 
   * @return connector URL.
   */
  public final String getUrl() {
    return url;
  }
  
  /**
   * Returns real database connector; by default this connector.
   * 
   * @return real database connector.
   */
  public Connector getConnector() {
    return this;
  }
  
  public PalioConnectable getAsPalioConnector() {
    return (PalioConnectable) this;
  }
  
  /**
   * Delete connector definition in database.
   *
   * @param pconn
   * @throws PalioException
   */
  public void delete(PalioConnectable pconn) throws PalioException {
    pconn.write("delete from P_CONNECTORS where NAME = ?", new Object[]{name});
  } 
  
  /**
   * Save connector definition in database.
   *
   * @param pconn
   * @throws PalioException
   */
  public void save(PalioConnectable pconn) throws PalioException {
    String connector = null;
    if (connectorClass != null) connector = connectorClass.getName();
    // DRIVER is null when the type was chosen by URL. Every property, defaults included, is stored
    // as a separate row.
    pconn.write("insert into P_CONNECTORS (NAME, URL, DRIVER) values(?, ?, ?)", new Object[]{name, url, connector});
    for (Map.Entry<Object, Object> prop : properties.entrySet()) {
      pconn.write("insert into P_CONNECTORS_PROPS (P_CONN_NAME, NAME, VALUE) values(?, ?, ?)",
          new Object[]{name, prop.getKey(), prop.getValue()});
    }
  }
  
  /** 
   * Writes to connector's log file. 
   */
  protected final void log(String message) {
    ConnectorLogConfiguration configuration = getLogConfiguration(); 
    Logger.info(instance, configuration.getFileLog(), configuration.getNameForLog()+message, true);
  }
  
  /** 
   * Writes to connector's error log file. 
   */
  protected final void logError(String message) {
    ConnectorLogConfiguration configuration = getLogConfiguration(); 
    Logger.error(instance, configuration.getFileLog(), configuration.getNameForLog()+message, null, true);
    Logger.error(instance, configuration.getNameForLog()+message);
  }
  
  /** 
   * Writes to connector's error log file. 
   */
  protected final void logError(String message, Throwable ex) {
    ConnectorLogConfiguration configuration = getLogConfiguration(); 
    Logger.error(instance, configuration.getFileLog(), configuration.getNameForLog()+message, ex, true);
    Logger.error(instance, configuration.getNameForLog()+message, ex);
  }
  
  /** 
   * Writes to connector's debug log file. 
   */
  protected final void logDebug(String message) {
    ConnectorLogConfiguration configuration = getLogConfiguration(); 
    Logger.debug(instance, configuration.getFileLog(), configuration.getNameForLog()+message, null, true);
    Logger.debug(instance, configuration.getNameForLog()+message);
  }
  
  /** 
   * Writes to connector's warn log file. 
   */
  protected final void logWarning(String message) {
    ConnectorLogConfiguration configuration = getLogConfiguration(); 
    Logger.warn(instance, configuration.getFileLog(), configuration.getNameForLog()+message, null, true);
    Logger.warn(instance, configuration.getNameForLog()+message);
  }
  
  /** 
   * Writes to connector's info log file. 
   * 
   * @param query query to log.
   * @param params parameters for point it query if exists else null.
   * @param start start row number or 0 if all results will be returned.
   * @param count how much rows should be returned or 0 if all results will be returned.
   * @param resultCount row count.
   * @param time time of execution.
   * @param option additional information.
   */
  final void log(String query, Object[] params, long start, int count, int resultCount, long time, String option) {
    ConnectorLogConfiguration configuration = getLogConfiguration(); 
    StringBuilder buf = new StringBuilder(query.length()+1024).append(configuration.getNameForLog());
    if (option != null) buf.append(option).append(" | ");
    buf.append("[\"").append(query).append("\"] | ");
    if (params != null) {
      buf.append('[');
      int len = params.length;
      // Index of the last parameter; no separator follows it.
      int cond = len-1;
      for (int i = 0; i < len; i++) {
        if (params[i] instanceof Date) {
          try {
            // A new SimpleDateFormat is built each time because the class is not thread-safe and
            // this runs on many threads. Example output: 05-03-2020 9:07:00.
            buf.append(new SimpleDateFormat("dd-MM-yyyy H:mm:ss").format((Date) params[i]));
          } catch (Exception e) {
            try {
              buf.append(((Date) params[i]).toString());
            } catch (Exception e1) {
              buf.append(params[i].toString());
            }
          }
        } else {
          buf.append(params[i]);
        }
        if (i != cond) buf.append(" ; ");
      }
      buf.append("] | ");
    }
    // The row window is logged only for paged queries, where start is above 0.
    if (start > 0) 
      buf.append("Rows: from ").append(start).append(", count ").append(count).append(" | ");
    // A resultCount of -1 means no count is available, and it is left out.
    if (resultCount > -1)
      buf.append(" Result count ").append(resultCount).append(" | ");
    buf.append("Thread ").append(Thread.currentThread().getId()).append(" | ");
    buf.append("Time ").append(time).append(")\n");
    Logger.info(instance, configuration.getFileLog(), buf.toString(), true);
  }
  
  /**
   * Closes all connector resources.
   */
  public abstract void close();
  
  /**
   * Refreshes this connector.
   * 
   * @throws PalioException
   */
  public abstract void refresh() throws PalioException;
  
  /**
   * Returns information about this connector. Array size is 8,
   * 0: name; 
   * 1: driver; 
   * further entries are filled by subclasses.
   * 
   * @return array with information about this connector.
   */
  public Object[] getInfo() {
    // Indexes 0 and 1 are filled here. Subclasses fill the rest; for example, ClusterConnector
    // sets 2 to the pool and 3 to the current member.
    Object info[] = new Object[8];
    // *-*-* Name *-*-*
    info[0] = name;
    // *-*-* Driver *-*-*
    info[1] = getClass().getSimpleName();
    return info;
  }
  
  /**
   * Returns information about connector as html-table representation.
   * More: {@link #info(StringBuilder)}
   * 
   * @return HTML with informations about this connector.
   */
  public String info() {
    StringBuilder s = new StringBuilder(64);
    info(s);
    // Two empty cells keep base rows as wide as subclasses that add two cells of their own, such
    // as ClusterConnector's Pool and Current.
    s.append("<td>&nbsp;</td>");
    s.append("<td>&nbsp;</td>");
    return s.toString();
  }

  /**
   * Appends information about connector as html-table cells.
   * 
   * @param s  string builder for appending info.
   */
  protected void info(StringBuilder s) {
    // *-*-* Name *-*-*
    s.append("<td>&nbsp;").append(name)
    // *-*-* Driver *-*-*
    .append("&nbsp;</td><td>&nbsp;").append(getClass().getSimpleName()).append("&nbsp;</td>");
  }
}
