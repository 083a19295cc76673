package palio.config;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.xml.security.Init;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.InstancesConfiguration;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;

import torn.omea.utils.JavaUtils;

/**
 * Utility class for jPALIO configuration management.
 *
 * <br><strong>config.xml description:</strong><pre>
 * &lt;config&gt;
 *      &lt;locale language="<em>language_code</em>" timezone="<em>time_zone</em>" charset="<em>code</em>"/&gt;
 *      &lt;exceptions mail="<em>true|false</em>" loose="<em>true|false</em>"/&gt;
 *      &lt;proxy host="<em>proxy_host</em>" port="<em>proxy_port</em>"/&gt;
 *      &lt;logs dir="<em>directory</em>" pattern="<em>logs_pattern</em>" level="<em>logs_level</em>"/&gt;
 *      &lt;listener name="<em>service_name</em>"&gt;
 *      ...
 *      &lt;/listener&gt;
 *      &lt;instances dir="<em>instances_dir</em>" default="<em>default_instance</em>"/&gt;
 * &lt;/config&gt;</pre>
 *
 * <br>Configuration elements attributes:
 * <ul><li><strong>'locale'</strong> element:
 *   <ul style="list-style-type:disc"><li>language - current locale to use
 *     <li>timezone - time zone to use
 *     <li>charset - encoding to use for applet client/server communication
 *   </ul>
 *   
 * <li>'exceptions' element:
 *   <ul style="list-style-type:disc"><li>mail - whether email should me send on more serious exceptions
 *     <li>loose - whether non UserExceptions should be displayed to users
 *   </ul>
 *   
 * <li>'proxy' element:
 *   <ul style="list-style-type:disc"><li>host - proxy host for connecting outside the network
 *     <li>port - proxy port for connecting outside the network
 *   </ul>
 *   
 * <li>'logs' element:
 *   <ul style="list-style-type:disc"><li>dir - directory for logs loggers
 *     <li>pattern - pattern for logs loggers
 *     <li>level - level for logs loggers
 *   </ul>
 *  
 * <li>'listener' element:
 *   <ul style="list-style-type:disc"><li>name - name of the global listener
 *   </ul>
 *    
 * <li>'instances' element:
 *   <ul style="list-style-type:disc"><li>dir - directory containing all jPALIO instances
 *     <li>default - default jPALIO instance for the whole server
 * </ul></ul>
 * 
 * @see Logger
 * @see PalioServer
 * @see InstancesConfiguration
 */
public final class PalioConfig {
  /** XML file for jPALIO server configuration. */
  private static final File configFile = new File(PalioConfig.getBaseDir(), "config.xml");
  
  /** XML document for jPALIO server configuration. */
  private static Element configuration;
  
  /** Log4j XML configuration file. */
  private static final File LOG4J_XML_CONF = new File(PalioConfig.getBaseDir(), "log4j.xml");
  
  /** Log4j Properties configuration file. */
  private static final File LOG4J_PROPERTIES_CONF = new File(PalioConfig.getBaseDir(), "log4j.properties");
  
  /** jPALIO administration patch file. */
  public static final File ADMIN_PATCH_FILE = Utils.getOneOfFiles(new File (PalioConfig.getBaseDir(), "lib"),
    "jPalio-admin.zip", "jPalio-admin-(\\d\\.\\d\\..*)\\.zip");
      
  /** Configured encoding used for applet client/server communication. */
  private static String charset;
  
  /** Boolean showing whether we should display non UserExceptions to client as well. */
  private static boolean looseExceptions;
  
  /** Boolean showing whether we should send emails stack trace on more serious exceptions. */
  private static boolean mailExceptions;
  
  /** jPALIO classpath. */
  private static String classpath;

  /** jPALIO directory root. */
  private static File baseDir;

  static {
    // default encoding, may be overridden by the 'locale' element
    charset = "UTF-8";
    // Runs once, when the class is first used. ContextListener must already hold the servlet
    // context, because getBaseDir and the log call below both read it. Any failure is logged and
    // swallowed, so configuration may stay null and the class still loads.
    try {
      String msg = "Loading configuration: "+configFile;
      System.out.println(msg);
      ContextListener.getServletConext().log(msg);
      // configuration keeps the document element; readers look up the "config" child under it.
      Document xml = ConfigurationUtils.loadDocumentFromFile(configFile);
      configuration = xml.getDocumentElement();
      loadGlobalConfiguration();
    } catch (Exception e) {
      System.out.println("Config XML parser error: "+e.getMessage());
      e.printStackTrace();
      String error = "Config XML parser error: "+e.getMessage();
      PalioServer.userMessages.addError("Cannot parse XML configuration file.", e);
      ContextListener.getServletConext().log(error, e);
      Logger.fatal(error, e);
    }
  }
  
  private static void loadGlobalConfiguration() {
    Element _configuration = ConfigurationUtils.getElement(configuration, "config");
    
    // getAttribiutes returns values in the order the names are passed, so the indexes below follow
    // "language", "timezone", "charset".
    String vals[] = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "locale"), "language", "timezone", "charset");
    // The language code also serves as the country, so "pl" gives the default locale pl_PL.
    if (ConfigurationUtils.isFilled(vals[0]))
      Locale.setDefault(new Locale(vals[0].toLowerCase(), vals[0].toUpperCase()));
    // TimeZone.getTimeZone falls back to GMT for an unknown ID rather than failing.
    if (ConfigurationUtils.isFilled(vals[1]))
      TimeZone.setDefault(TimeZone.getTimeZone(vals[1]));
    if (ConfigurationUtils.isFilled(vals[2])) 
      charset = vals[2];
    
    String exceptions[] = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "exceptions"), "loose", "mail");
    // Boolean.valueOf is true only for "true" in any case; a missing or other value leaves the
    // flag false.
    looseExceptions = ConfigurationUtils.isFilled(exceptions[0]) && Boolean.valueOf(exceptions[0]);
    mailExceptions = ConfigurationUtils.isFilled(exceptions[1]) && Boolean.valueOf(exceptions[1]);
    
    String proxy[] = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "proxy"), "host", "port");
    // These are JVM-wide system properties, so the proxy applies to every HTTP connection in the
    // process, not just jPALIO's.
    if (ConfigurationUtils.isFilled(proxy[0])) 
      System.getProperties().setProperty("http.proxyHost", proxy[0]);    
    if (ConfigurationUtils.isFilled(proxy[1])) 
      System.getProperties().setProperty("http.proxyPort", proxy[1]);
    
    // If both log4j files exist, the properties file is applied second on top of the XML one. The
    // 'logs' settings below are applied after both.
    if (LOG4J_XML_CONF.exists())
      DOMConfigurator.configure(LOG4J_XML_CONF.getPath());
    if (LOG4J_PROPERTIES_CONF.exists()) 
      PropertyConfigurator.configure(LOG4J_PROPERTIES_CONF.getPath());
    
    String logs[] = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "logs"), "dir", "pattern", "level");
    if (ConfigurationUtils.isFilled(logs[0])) {
      File logsDir = new File(logs[0]);
      // A relative dir is resolved against the base dir, so "logs" becomes WEB-INF/logs.
      Logger.setLogsDirectory(logsDir.isAbsolute() ? logsDir : new File(PalioConfig.getBaseDir(), logs[0]) );
    }
    if (ConfigurationUtils.isFilled(logs[1])) Logger.setDefaultPattern(logs[1]);
    if (ConfigurationUtils.isFilled(logs[2])) Logger.setDefaultLevel(logs[2]);
    
    String context[] = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "context"), "path");
    // A context path already set on the server wins; the config value and the "/palio/" default
    // are used only when none is set.
    if (PalioServer.getContextPath() == null)
      PalioServer.setContextPath(ConfigurationUtils.isFilled(context[0]) ? context[0] : "/palio/");
  }
  
  /**
   * Starts external loggers and global listeners, scans the classpath for modules
   * and returns the main jPALIO configuration Element.
   *
   * @return main jPALIO configuration Element or null on error.
   */
  public static Element initializeAndStartGlobalListeners() {
    // External loggers start first so the banner and later messages reach them.
    Logger.startExternalLoggers();
    Logger.info("");
    Logger.info("");
    Logger.info("");
    Logger.info("Starting jPALIO server version "+PalioServer.getSpecificationVersion()+" ...");
    Logger.info("Setting base directory to: "+getBaseDir());
    // Modules are scanned in classpath order: 'classes' first, then the jars.
    File files[] = prepareClasspath();
    classpath = convertToConsoleForm(files);
    ModuleManager.scanClasspathForModules(files);
    return initializeGlobals();
  }
  
  /**
   * Returns jPALIO servers configuration Element.
   * 
   * @return jPALIO servers configuration Element.
   */
  public static Element getConfiguration() {
    return configuration;
  }
  
  /**
   * Initialize global jPALIO configuration and resources.
   * @return Returns configuration Element or null on error.
   */
  private static Element initializeGlobals() {
    try {
      // Initializes the Apache XML Security library; Base64 used for the admin password below is
      // part of it.
      Init.init();
      
      Element _configuration = ConfigurationUtils.getElement(configuration, "config");
      
      // *-*-* Starting global listeners *-*-*
      NodeList nodes = _configuration.getChildNodes();
      // Child elements are handled in document order, so listeners start in the order they appear
      // in config.xml.
      int count = nodes.getLength();
      for (int i=0; i<count; i++) {
        Node node = nodes.item(i);
        if (node instanceof Element) {
          Element element = (Element) node;
          if (element.getNodeName().equals("listener")) {
            // */*/* Create listeners *\*\*
            PalioServer.startGlobalListener(element.getAttribute("name"), ConfigurationUtils.getProperties(element));
          } else if (element.getNodeName().equals("designer")) {
            // 'designer', 'writer' and 'applets' are shortcuts that start a listener under a fixed
            // name with a fixed service class.
            PalioServer.startGlobalListener("designer", ConfigurationUtils.createPropertiesForService(element, "palio.listeners.DesignerService"));
          } else if (element.getNodeName().equals("writer")) {
            PalioServer.startGlobalListener("writer", ConfigurationUtils.createPropertiesForService(element, "palio.listeners.WriterService"));
          } else if (element.getNodeName().equals("applets")) {
            PalioServer.startGlobalListener("applets", ConfigurationUtils.createPropertiesForService(element, "palio.listeners.AppletsService"));
          } else if (element.getNodeName().equals("admin")) {
            String loginPasswordAlgorithm[] = ConfigurationUtils.getAttribiutes(element, "login", "password", "algorithm");
            // Without an algorithm the password is taken as raw bytes in the platform charset;
            // with one, it is Base64-decoded first.
            if (JavaUtils.isEmpty(loginPasswordAlgorithm[2])) 
              PalioServer.setAdmin(loginPasswordAlgorithm[0], loginPasswordAlgorithm[1].getBytes(), null);
            else 
              PalioServer.setAdmin(loginPasswordAlgorithm[0], Base64.decode(loginPasswordAlgorithm[1]), loginPasswordAlgorithm[2]);
          }
        }
      }
      
      // *-*-* Loading instances configuration *-*-*
      String instances[] = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "instances"), "dir", "default");
      String path = ConfigurationUtils.isFilled(instances[0]) ? instances[0] : "instances";
      // On Windows '/' is turned into '\', so "data/inst" becomes "data\inst" under the base dir.
      File instancesFile = new File(getBaseDir(), File.separatorChar == '/' ? path : path.replace('/', '\\'));
      InstancesConfiguration.setInstancesDir(instancesFile );
      if (ConfigurationUtils.isFilled(instances[1])) PalioServer.setDefaultInstance(instances[1]);
      return configuration;
    } catch(Throwable e) {
      String error;
      // PalioException and SQLException messages are shown as they are; anything else gets the
      // parser-error prefix.
      if (e instanceof PalioException || e instanceof SQLException) error = e.getMessage();
      else error = "Config XML parser error: "+e.getMessage();
      PalioServer.userMessages.addError(error);
      Logger.fatal(error, e);
      return null;
    }
  }
  
  /** Returns the 'classes' directory followed by all jars from the 'lib' directory. */
  private static File[] prepareClasspath() {
    // The 'lib' directory must exist, because listFiles returns null otherwise. Jar order follows
    // listFiles, which has no defined order.
    File jars[] = new File(getBaseDir(), "lib").listFiles(ConfigurationUtils.endsWithFilter(".jar"));
    File files[] = new File[jars.length+1];
    System.arraycopy(jars, 0, files, 1, jars.length);
    files[0] = new File(getBaseDir(), "classes");
    return files;
  }
  
  /** Returns classpath created from files. */
  private static String convertToConsoleForm(File[] files) {  
    // Example result for one jar: "/b/classes:/b/lib/a.jar", quoted as a whole and joined with the
    // platform path separator.
    StringBuffer buffer = new StringBuffer(1024);
    buffer.append('"');
    boolean wasFirst = false;
    for (File file : files) {
      if (wasFirst) buffer.append(File.pathSeparatorChar);
      else wasFirst = true;
      buffer.append(file.getPath());
    }
    return buffer.append('"').toString();
  }
  
  /**
   * Returns jPALIO classpath.
   * 
   * @return jPALIO classpath.
   */
  public static String getClasspath() {
    return classpath;
  }
  
  /**
   * Returns jPALIO BaseDir.
   * The BaseDir is absolute path where 'config.xml' file, 'classes' and 'lib' 
   * directories are placed.
   * 
   * @return jPALIO BaseDir.
   */
  public static File getBaseDir() {
    // Called from the static field initializers declared above this field. That works because
    // baseDir has no initializer that would reset it afterwards.
    if (baseDir == null) {
      synchronized (PalioConfig.class) {
        if (baseDir == null) {
          // The base dir is the WEB-INF sibling of the file html.info, so /srv/app/html.info gives
          // /srv/app/WEB-INF.
          baseDir = new File(ContextListener.context.getRealPath("html.info")).getParentFile();
          baseDir = new File(baseDir, "WEB-INF");
        }
      }
    }
    return baseDir;
  }

  /**
   * Returns character set used for applet client/server communication.
   * 
   * @return character set used for applet client/server communication.
   */
  public static String getCharset() {
    return charset;
  }
  
  /**
   * Returns whether we should send emails stack trace on more serious exceptions.
   * 
   * @return whether we should send emails stack trace on more serious exceptions.
   */
  public static boolean getMailExceptions() {
    return mailExceptions;
  }
  
  /**
   * Sets whether we should send emails stack trace on more serious exceptions.
   * @param mailExceptions send email on more serious exceptions flag.
   */
  public static void setMailExceptions(boolean mailExceptions) {
    // Overrides the config.xml value for the rest of the run, because the file is read only once,
    // by the static block.
    PalioConfig.mailExceptions = mailExceptions;
  }
  
  /**
   * Returns boolean showing whether we should display non UserExceptions (stack trace)
   * to users as well.
   * 
   * @return boolean showing whether we should display non
   * UserExceptions (stack trace) to users as well.
   */
  public static boolean getLooseExceptions() {
    return looseExceptions;
  }
  
  /**
   * Sets whether we should display non UserExceptions (stack trace)
   * to users as well.
   * @param looseExceptions display more serious exceptions to users as well flag.
   */
  public static void setLooseExceptions(boolean looseExceptions) {
    PalioConfig.looseExceptions = looseExceptions;
  }
  
}
