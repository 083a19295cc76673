/*
 * Builds running instances from per-instance XML configuration elements. setInstancesDir records
 * the directory once, getAllFiles lists its .xml files, and getDefaultInstanceName turns a file
 * name into an instance name. startInstanceFromDOM reads every configuration section on a
 * background thread into local values and passes them to the Instance constructor. It then drives
 * the instance through switchToDatabase, switchToReady and switchToRunning, applies the optional
 * admin, versioner, cluster and preload features, and fires the started event. startAdminInstance
 * runs the same sequence with fixed values, an in-memory HSQLDB connector and an imported patch
 * file, and both loaders report failures through a UserMessages object registered under the
 * instance name.
 */
package palio;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.instance.config.PatchesConfig;
import palio.instance.config.SynchronizationConfig;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;
import palio.webservices.WebServiceData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.Threads;

/**
  * Reads the instance configuration files and creates instances based on them.
*/
public class InstancesConfiguration implements Constants
  {
  /**
   * Directory shared by all static methods; it stays null until setInstancesDir is called, and
   * getAllFiles treats null the same as a directory that does not exist.
   */
  private static File instancesDir = null;
  
  /**
    * Sets the directory in which the configuration files for the instances should 
    * be stored.
  */
  public static void setInstancesDir(File file)
    {
    // These preconditions hold only when assertions are enabled: the argument must be non-null and
    // either absent or a directory, and the directory may be set just once; with assertions off, a
    // second call replaces the value.
    assert file != null && (!file.exists() || file.isDirectory());
    assert instancesDir == null;
    instancesDir = file;
    Logger.info("Setting instances directory to: " + instancesDir);
    }
  
  /**
   * Returns the configuration files of the instances directory, or an empty array when the
   * directory is unset or does not exist; File.listFiles itself yields null if the path is not a
   * directory or reading fails.
   */
  public static File[] getAllFiles()
    {
    if (instancesDir == null || !instancesDir.exists())
      {
      Logger.warn("Instances directory does not exist: " + instancesDir);
      return new File[0];
      }
    
    return instancesDir.listFiles(new FileFilter() {
      public boolean accept(File pathname)
        {
        // String.matches must match the whole name and is case-sensitive, so "shop.xml" is
        // accepted while "shop.xml.bak" and "shop.XML" are not.
        return pathname.getName().matches(".*\\.xml");
        }
      
    });
    }
    
  /**
   * Strips the last extension only when it is between one and four characters long; in every other
   * case the whole file name is kept as the instance name.
   */
  public static String getDefaultInstanceName(File configFile)
    {
    String path = configFile.getName();
    int length = path.length();
    int lastDot = path.lastIndexOf('.');
    // Worked cases: "shop.xml" has length 8 and its last dot at 4, which is not below 3 and not 7,
    // so the result is "shop"; "shop.backup" has its dot at 4, below 6, so the name stays whole;
    // "shop." and ".xml" are also kept whole by the last-position and first-position checks.
    if      (lastDot == -1) return path;
    else if (lastDot == 0) return path;
    else if (lastDot < length - 5) return path;
    else if (lastDot == length - 1) return path;
    else return path.substring(0, lastDot);
    }
    
  /**
    * @param sourceDescription description of source of instance used for logging
  */
  public static void startInstanceFromDOM(final Element instance, final String instanceName, String sourceDescription)
    {
    // Loading runs on its own thread named after the instance, so this method returns at once;
    // exceptions never reach the caller but end in the catch block below.
    Threads.startAsynchronous("jPALIO - Instance loader, name: " + instanceName, true, new Runnable()
      {
      public void run()
        {
        // The message holder is registered before any parsing so that warnings and errors from
        // this load can be found under the instance name even when creation fails part way.
        final UserMessages userInformation = new UserMessages();
        Instance.userInformation.put(instanceName, userInformation);
        
        try
          {   
          // instance type
          
          String instanceType = instance.getAttribute("type");
          Instance.InstanceType _instanceType;
          // Element.getAttribute returns an empty string for an absent attribute, so the length
          // test covers the usual case; such an instance falls back to MASTER and receives two
          // warnings.
          if (instanceType == null || instanceType.length() == 0)
            {
            _instanceType = Instance.InstanceType.MASTER;
            userInformation.addWarning("No instance type set. Setting " + Instance.InstanceType.MASTER + " instance type!");
            userInformation.addWarning("Note that this default behavior will change to " + Instance.InstanceType.STANDARD + " in future releases!");
            }
          else
            {
            try             
              {
              // The value is upper-cased first, so "standard" is accepted; an unknown value
              // records two errors and returns without creating anything and without reaching the
              // outer catch.
              _instanceType = Instance.InstanceType.valueOf(instanceType.toUpperCase());
              }
            catch (IllegalArgumentException e)
              {
              userInformation.addError("Wrong instance type set. Correct instance types are MASTER, STANDARD and RESTRICTED");              
              userInformation.addError("Instance stopped due to previous error!");
              return;
              }
            }
          
          // Only the presence of a shared element counts; its attributes and content are not read.
          boolean shared = ConfigurationUtils.getElement(instance, "shared") != null;
          
          // compatibility
          
          String[] compatibe = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "compatible"), "version", "compileException");

          // capacity
          
          String[] capacity = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "capacity"), "maxClients", "maxSessions");
          
          // Absent capacity values become 0; a non-numeric value throws NumberFormatException,
          // which aborts the whole load through the outer catch.
          int maxClients  = ConfigurationUtils.isFilled(capacity[0]) ? Integer.parseInt(capacity[0]) : 0;
          int maxSessions = ConfigurationUtils.isFilled(capacity[1]) ? Integer.parseInt(capacity[1]) : 0;
          
          // session
          
          Element sessionTmp = ConfigurationUtils.getElement(instance, "session");
          // Values come back in the order of the names given here, and the lines below index them
          // by position, so session[12] is maxFailedLogins, the thirteenth name; adding a name in
          // the middle shifts every later index.
          String[] session = ConfigurationUtils.getAttribiutes(sessionTmp, "timeout", "cookies", "sharedCookies", "writeParams",
                                                                           "activityLog", "staticIP", "maxDuration", "storeRegion", "url",
                                                                           "cookiesLongTerm", "logBadPasswords", "checkIP", "maxFailedLogins");
      
          // Defaults when unset: timeout 360, no maximum duration (-1), unlimited failed logins
          // (Long.MAX_VALUE) and session id in the URL on (true); every other session flag
          // defaults to false.
          long sessionTimeOut     = (ConfigurationUtils.isFilled(session[0])) ? Long.parseLong(session[0]) : 360;
          boolean sessionCookies  = (ConfigurationUtils.isFilled(session[1])) ? ConfigurationUtils.parseBoolean(session[1]) : false;
          String sharedCookies    = (ConfigurationUtils.isFilled(session[2])) ? session[2] : null;
          boolean sessionWriteParams = ConfigurationUtils.isFilled(session[3]) && ConfigurationUtils.parseBoolean(session[3]) ? true : false;          
          boolean sessionActivityLog = (ConfigurationUtils.isFilled(session[4])) ? ConfigurationUtils.parseBoolean(session[4]) : false;
          boolean sessionStaticIP    = (ConfigurationUtils.isFilled(session[5])) ? ConfigurationUtils.parseBoolean(session[5]) : false;
          long sessionMaxDuration    = (ConfigurationUtils.isFilled(session[6])) ? Long.parseLong(session[6])      : -1;
          long maxFailedLogins       = (ConfigurationUtils.isFilled(session[12])) ? Long.parseLong(session[12])       : Long.MAX_VALUE;
          Map<String, String> headers = null;          
          boolean sessionStoreRegion = (ConfigurationUtils.isFilled(session[7])) ? ConfigurationUtils.parseBoolean(session[7]) : false;
          boolean sessionUrl         = (ConfigurationUtils.isFilled(session[8])) ? ConfigurationUtils.parseBoolean(session[8]) : true;
          boolean sessionCookiesLongTerm = (ConfigurationUtils.isFilled(session[9])) ? ConfigurationUtils.parseBoolean(session[9]): false;
          boolean logBadPasswords    = (ConfigurationUtils.isFilled(session[10])) ? ConfigurationUtils.parseBoolean(session[10]): false;
          boolean sessionCheckIP     = (ConfigurationUtils.isFilled(session[11])) ? ConfigurationUtils.parseBoolean(session[11]): false;
          
          // Each header child maps its name attribute to its column attribute, and a repeated name
          // keeps the later column; with no header children the map stays null rather than empty.
          for (Element header : ConfigurationUtils.getElements(sessionTmp, "header"))
            {
            if (headers == null) headers = new HashMap<String, String>();
            headers.put(header.getAttribute("name"), header.getAttribute("column"));
            }
          
          // cache
          
          boolean cacheMedia  = true;
          boolean cacheCode   = true;
          boolean cacheRole   = true;
          boolean cacheUser   = true;
          // Each cache flag starts true and changes only when its attribute is filled;
          // Boolean.valueOf yields true only for "true" in any letter case, so a value such as
          // "yes" turns the flag off.
          String[] cache = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "cache"), "media", "source", "code", "role", "user");
          if (ConfigurationUtils.isFilled(cache[0])) cacheMedia = Boolean.valueOf(cache[0]);
          if (ConfigurationUtils.isFilled(cache[1])) cacheCode = Boolean.valueOf(cache[1]);
          if (ConfigurationUtils.isFilled(cache[2])) cacheCode = Boolean.valueOf(cache[2]);
          if (ConfigurationUtils.isFilled(cache[3])) cacheRole = Boolean.valueOf(cache[3]);
          if (ConfigurationUtils.isFilled(cache[4])) cacheUser = Boolean.valueOf(cache[4]);
          
          // url
          
          String[] URL = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "URL"), "runSecure", "runHost", "mediaSecure", "mediaHost", "redirectHTML", "stickyParams", "includeContext", "secure");
          // Unlike the other URL flags, includeContext defaults to true when it is not set.
          boolean includeUrlContext = ConfigurationUtils.isFilled(URL[6]) ? Boolean.valueOf(URL[6]) : true;
          
          // locale
          
          String[] locale = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "locale"), "language", "timezone");
          
          // date
          
          String[] date = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "date"), "presentation");
          
          // currency
          
          String[] currency = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "currency"), "thousand", "decimal", "scale");
          // Currency scale defaults to 2 when no scale attribute is given.
          int scale = ConfigurationUtils.isFilled(currency[2]) ? Integer.parseInt(currency[2]) : 2;
          
          // pages
          
          String[] page = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "page"), "default", "errorCheckSum", "statistic");
          // The default page falls back to Constants.LONG_ONE, the error checksum stays null when
          // unset, and statistics are on only with an explicit true.
          Long    pageDefaultId = ConfigurationUtils.isFilled(page[0]) ? new Long(page[0]) : Constants.LONG_ONE;
          Long    pageErrorCheckSum = ConfigurationUtils.isFilled(page[1]) ? new Long(page[1]) : null;
          boolean pageStatistic = ConfigurationUtils.isFilled(page[2]) && Boolean.valueOf(page[2]);
          
          // exceptions
          
          String[] exceptions = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "exceptions"), "restrict", "loose", "mail");          
          boolean restrictExceptions = ConfigurationUtils.isFilled(exceptions[0]) && Boolean.valueOf(exceptions[0]);
          boolean looseExceptions    = ConfigurationUtils.isFilled(exceptions[1]) && Boolean.valueOf(exceptions[1]);
          // A three-state value: 0 when the mail attribute is absent, 1 when it is true, and -1
          // for any other filled value.
          int mailExceptions = 0;
          if (ConfigurationUtils.isFilled(exceptions[2])) mailExceptions = Boolean.valueOf(exceptions[2]) ? 1 : -1;
          
          // secure
          
          String[] secure = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "secure"), "sid", "algorithm", "url");
          // Both flags default to false here and may still be forced on by the secure-all check
          // below.
          boolean runSecure = ConfigurationUtils.isFilled(URL[0]) ? Boolean.valueOf(URL[0]) : false;
          boolean mediaSecure = ConfigurationUtils.isFilled(URL[2]) ? Boolean.valueOf(URL[2]) : false;
          
          // either the secure element's url or the URL element's secure attribute turns on secure run and media
          
          boolean secureAll = ConfigurationUtils.isFilled(secure[2]) ? Boolean.valueOf(secure[2]) : false;
          // The URL element's secure attribute is consulted only when the secure element's url did
          // not already give true; for example secure url="false" with URL secure="true" still
          // turns both run and media secure on.
          if (!secureAll)
            secureAll = ConfigurationUtils.isFilled(URL[7]) ? Boolean.valueOf(URL[7]) : false;
          
          if (secureAll)
            {
            runSecure = true;
            mediaSecure = true;
            }
          
          // websites
          
          Element websitesTmp = ConfigurationUtils.getElement(instance, "websites");
          Set<String> websites = null;
          String defaultWebsite = null;
          // The text is split on single whitespace characters, so runs of spaces yield empty
          // tokens that are skipped; " alpha  beta" gives the set {alpha, beta} with alpha as
          // default. A present but blank element gives an empty set and a null default, and an
          // absent element leaves both null.
          if (websitesTmp != null)
            {
            String websitesString = websitesTmp.getTextContent();
            String[] websitesStrings = websitesString.split("\\s");
            websites = new HashSet<String>();
            for (String website : websitesStrings)
              {
              if(!website.isEmpty())
                {
                websites.add(website);
                if(defaultWebsite == null)
                  {
                  defaultWebsite = website;
                  }
                }
              }
            }
                        
          // if string websites was set successfully, copy them to restrictedWebsites field in Instance
          if(websites != null)
            {
            // This static registration happens before the Instance object is built, so a later
            // failure in this loader does not undo it.
            Instance.addRestrictedWebsites(websites);
            }
          
          
          // sticky parameters
          
          LinkedList<String> stickyParams = null;
          HashMap<String, String> stickyParamDefaultValues = null;
          
          // The stickyParams attribute is a comma-separated list of names, each optionally
          // followed by =default; "lang=en,sid" gives the list [lang, sid] and defaults {lang=en}.
          // Only the first '=' splits, so "a=b=c" gives name a with default "b=c"; spaces are not
          // trimmed, and both collections stay null unless some entry is non-empty.
          if (ConfigurationUtils.isFilled(URL[5]))
            {
            for (String _stickyParam : URL[5].split("\\,"))
              {            
              if (_stickyParam != null && !_stickyParam.equals(""))
                {
                if (stickyParams == null)
                  {
                  stickyParams = new LinkedList<String>();
                  stickyParamDefaultValues = new HashMap<String, String>();
                  }
                int _eqPos = _stickyParam.indexOf("=");
                if (_eqPos > -1)
                  {
                  stickyParams.add(_stickyParam.substring(0, _eqPos));
                  stickyParamDefaultValues.put(_stickyParam.substring(0, _eqPos), _stickyParam.substring(_eqPos + 1));
                  }
                else stickyParams.add(_stickyParam);
                }
              }
            }
          
          // connector
          
          ConcurrentHashMap<String, Connector> connectorMap = new ConcurrentHashMap<String, Connector>();
          // Each connector element is keyed by its name attribute, and a repeated name keeps the
          // later connector; an empty class attribute leaves connectorClass null for
          // Connector.getConnector.
          for (Element connector : ConfigurationUtils.getElements(instance, "connector"))
            {
            String[] con = ConfigurationUtils.getAttribiutes(connector, "class", "name", "url", "refresh", "traceRead", "traceWrite", "traceExecute");
            Class connectorClass = null;
            if (ConfigurationUtils.isFilled(con[0]))
              {
              try
                {
                // The class name is tried as written and then with the palio.connectors package
                // prefix; if both lookups fail, an error is recorded and the thrown PalioException
                // aborts the load.
                connectorClass = Class.forName(con[0]);
                } 
              catch (ClassNotFoundException e)
                {
                // retry with prefix
                
                try
                  {
                  connectorClass = Class.forName("palio.connectors." + con[0]);
                  }
                catch (ClassNotFoundException ee)
                  {
                  userInformation.addError(con[0] + " not found.", ee);                  
                  throw new PalioException(con[0] + " not found.", e);
                  }
                }
              }

            // connector
          
            Properties props = ConfigurationUtils.getProperties(connector);
            // These attribute values are put after the nested properties are read, so they
            // override any property of the same name.
            if(con[3] != null && con[3].length() > 0) props.put("refresh", con[3]);
            if(con[4] != null && con[4].length() > 0) props.put("traceRead", con[4]);
            if(con[5] != null && con[5].length() > 0) props.put("traceWrite", con[5]);
            if(con[6] != null && con[6].length() > 0) props.put("traceExecute", con[6]);
            connectorMap.put(con[1], Connector.getConnector(connectorClass, con[1], con[2], props));
            }
          
          // patches trace settings
          Element patchesElement = ConfigurationUtils.getElement(instance, "patches");
          String[] patchesConfigValues = ConfigurationUtils.getAttribiutes(patchesElement,
              "traceRead",
              "traceWrite",
              "traceExecute");
          
          // Each patches trace flag is false unless its attribute is set to true; the object is
          // attached to the instance right after construction.
          PatchesConfig patchesConfig = new PatchesConfig(
              ConfigurationUtils.isFilled(patchesConfigValues[0]) ? Boolean.valueOf(patchesConfigValues[0]): false,
              ConfigurationUtils.isFilled(patchesConfigValues[1]) ? Boolean.valueOf(patchesConfigValues[1]): false,
              ConfigurationUtils.isFilled(patchesConfigValues[2]) ? Boolean.valueOf(patchesConfigValues[2]): false);
          
          // listener
          
          Map<String, Properties> listenerMap = new TreeMap<String, Properties>();
          // Listeners and designers share one TreeMap keyed by name, so a designer with a
          // listener's name replaces that listener; designers get properties built for the
          // DesignerService class.
          for (Element listener : ConfigurationUtils.getElements(instance, "listener"))
            listenerMap.put(listener.getAttribute("name"), ConfigurationUtils.getProperties(listener));
            
          // designer

          for (Element designer : ConfigurationUtils.getElements(instance, "designer"))
            listenerMap.put(designer.getAttribute("name"), ConfigurationUtils.createPropertiesForService(designer, "palio.listeners.DesignerService"));

          // module
          
          Map<String, Properties> moduleMap = new TreeMap<String, Properties>();
          // Module names are lower-cased, so "Shop" and "shop" collide and the later element wins.
          for (Element module : ConfigurationUtils.getElements(instance, "module"))
            moduleMap.put(module.getAttribute("name").toLowerCase(), ConfigurationUtils.getProperties(module));
            
          // logger
          
          Map<String, org.apache.log4j.Logger> loggerMap = new HashMap<String, org.apache.log4j.Logger>();
          // Unnamed logger elements are skipped; blank optional attributes are passed as null, and
          // additivity defaults to true unless a filled value parses as false.
          for (Element logger : ConfigurationUtils.getElements(instance, "logger"))
            {
            String[] loggerParams = ConfigurationUtils.getAttribiutes(logger, "name", "dir", "level", "appender", "pattern", "additivity");
            if(!ConfigurationUtils.isFilled(loggerParams[0])) continue;
            Logger.debug("logger: " + loggerParams[0]);
            loggerMap.put(loggerParams[0], Logger.createLogger(instanceName, loggerParams[0],
                                                               (ConfigurationUtils.isFilled(loggerParams[1]) ? loggerParams[1] : null),
                                                               (ConfigurationUtils.isFilled(loggerParams[2]) ? loggerParams[2] : null),
                                                               (ConfigurationUtils.isFilled(loggerParams[3]) ? loggerParams[3] : null),
                                                               (ConfigurationUtils.isFilled(loggerParams[4]) ? loggerParams[4] : null),
                                                               (!ConfigurationUtils.isFilled(loggerParams[5]) || ConfigurationUtils.parseBoolean(loggerParams[5]))));
            }
          
          // webServices
          
          List<WebServiceData> webServicesData = null;
          // webServicesData stays null without a webServices element and is an empty list when
          // that element has no service children; the security in and out maps stay null without a
          // security element.
          Element webServicesElement = ConfigurationUtils.getElement(instance, "webServices");
          if(webServicesElement != null)
            {
            webServicesData = new LinkedList<WebServiceData>();
            for(Element serviceElement : ConfigurationUtils.getElements(webServicesElement, "service"))
              {
              String               serviceClassName = serviceElement.getAttribute("class");
              Map<String, String>  params           = ConfigurationUtils.getParams(serviceElement);
              Element              securityElement  = ConfigurationUtils.getElement(serviceElement, "security");
              Map<String, String>  securityInParams  = null;
              Map<String, String>  securityOutParams = null;
              if(securityElement != null)
                {
                securityInParams  = ConfigurationUtils.getParams(ConfigurationUtils.getElement(securityElement, "in"));
                securityOutParams = ConfigurationUtils.getParams(ConfigurationUtils.getElement(securityElement, "out"));                
                }
                
              webServicesData.add(new WebServiceData(serviceClassName, params, securityInParams, securityOutParams));
              }
            }
          
          // create instance
                                                     
          Instance _instance = new Instance(instanceName, loggerMap, locale[0], locale[1], 
                                            cacheMedia, cacheCode, cacheRole, cacheUser,
                                            runSecure, URL[1], mediaSecure, URL[3], (ConfigurationUtils.isFilled(URL[4]) && Boolean.valueOf(URL[4])), includeUrlContext,
                                            sessionTimeOut, sessionMaxDuration, maxFailedLogins, sessionUrl, sessionCheckIP, sessionCookies, sessionCookiesLongTerm, sharedCookies, sessionWriteParams, sessionActivityLog, sessionStaticIP, sessionStoreRegion, logBadPasswords, headers, shared, maxClients, maxSessions, 
                                            pageDefaultId, pageErrorCheckSum, pageStatistic,
                                            secure[0], secure[1], 
                                            date[0], currency[0], currency[1], scale, restrictExceptions, looseExceptions, mailExceptions, 
                                            stickyParams, stickyParamDefaultValues,
                                            _instanceType, websites, defaultWebsite);
          
          // setup patches trace settings
          _instance.getInstanceConfig().setPatchesConfig(patchesConfig);
          
          // Table and sequence skip settings are applied after construction and before the
          // instance is switched to its database.
          setScriptGenerationConfiguration(_instance, instance);
        
          // perform actions
          
          _instance.switchToDatabase(connectorMap, compatibe[0], (ConfigurationUtils.isFilled(compatibe[1]) && Boolean.valueOf(compatibe[1])));
          // The lifecycle is driven in a fixed sequence: database connectors with the compatible
          // version and compileException flag, then ready with modules and web services, then
          // running with listeners and designers.
          _instance.switchToReady(moduleMap, webServicesData);
          _instance.switchToRunning(listenerMap);
          
          // The optional features run only after the instance is running; if one throws, for
          // example on a non-numeric cluster port, the instance stays running but the started
          // event below is never fired.
          feature_admin(instance, _instance);          
          feature_versioner(instance, _instance);
          feature_clusters(instance, _instance);
          feature_preloading(instance, _instance);                    
          
          Logger.info("Instance " + instanceName + " opened from " + sourceDescription);
          // Listeners are told about the start only after every previous step has succeeded.
          _instance.invokeListeners(new InstanceEvent(_instance, InstanceEvent.Type.INSTANCE_STARTED));
          }
        catch (final Throwable ex)
          {
          // Catching Throwable also covers errors; the cause is logged a second time on its own so
          // that it stays visible when the wrapping exception hides it.
          String er = "Error during creating instance " + instanceName;
          Logger.error(er, ex);
          userInformation.addError("Error during creating instance.", ex);          
          if(ex.getCause() != null)
            {
            Logger.error("Error during creating instance " + instanceName, ex.getCause());
            }
          } 
        } 
      });
    }
    
  /**
   * Within an autoupdate element, each table or sequence child with a non-empty name and an action
   * of exactly "skip" (case-sensitive) is marked as skipped; any other action is ignored.
   */
  private static void setScriptGenerationConfiguration(Instance _instance, Element instance)
    {
    Element autoupdate = ConfigurationUtils.getElement(instance, "autoupdate");
    if (autoupdate != null)
      {
      // autoupdate -> table (skip)
      for (Element table : ConfigurationUtils.getElements(autoupdate, "table"))
        {
        String[] tableParams = ConfigurationUtils.getAttribiutes(table, "name", "action");
        if (!JavaUtils.isEmpty(tableParams[0]))
          {
          if ("skip".equals(tableParams[1]))
            {
            _instance.getScriptGenerationConfiguration().setTableSkipped(tableParams[0], true);
            }
          }
        }
      
      // autoupdate -> sequence (skip)
      for (Element sequence : ConfigurationUtils.getElements(autoupdate, "sequence"))
        {
        String[] sequenceParams = ConfigurationUtils.getAttribiutes(sequence, "name", "action");
        if (!JavaUtils.isEmpty(sequenceParams[0]))
          {
          if ("skip".equals(sequenceParams[1]))
            {
            _instance.getScriptGenerationConfiguration().setSequenceSkipped(sequenceParams[0], true);
            }
          }
        }
      }
    }
  
  /**   
    * Method to support <admin> tag, that adds an administrator to the newly 
    * created instance.
    *   
    * @param element Root of the configuration file for the instance.
    * @param instance Instance that was just started.
  */  
  private static void feature_admin(Element element, Instance instance)
    {
    // Every admin element is handled on its own; both user and password must be non-empty,
    // otherwise the request is only logged at info level.
    for (Element admin : ConfigurationUtils.getElements(element, "admin"))
      {
      String[] attributes = ConfigurationUtils.getAttribiutes(admin, "user", "password");
      String login = attributes[0];
      String password = attributes[1];
      if (login != null && login.length() > 0 && password != null && password.length() > 0)
        instance.registerAdmin(login, password);
      else
        Logger.info("Ignored admin user request for instance: " + instance.getName());
      }
    }
  
  /** 
    * Method to support <preload> tag, that turns on preloading of code, media or both.
    *   
    * @param element Root of the configuration file for the instance.
    * @param instance Instance that was just started and upon which the appropriate
    *       settings are to be made.
  */
  private static void feature_preloading(Element element, Instance instance) throws 
      PalioException
    {
    // Code and media preloading each follow their own attribute when it is filled and otherwise
    // fall back to the all flag; all="true" media="false" preloads code only, and with no preload
    // element nothing is preloaded.
    String[] attributes = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(element, "preload"), "all", "code", "media", "sessions");
    boolean preloadAll = ConfigurationUtils.isFilled(attributes[0]) && Boolean.valueOf(attributes[0]);
    boolean preloadCode = ConfigurationUtils.isFilled(attributes[1]) ? Boolean.valueOf(attributes[1]) : preloadAll;
    boolean preloadMedia = ConfigurationUtils.isFilled(attributes[2]) ? Boolean.valueOf(attributes[2]) : preloadAll;
    if (preloadCode) instance.preloadCode();
    if (preloadMedia) instance.preloadMedia();
    }
  
  /**
   * Both a versioner element and its source child are required, otherwise nothing happens. The
   * source url has the form [user@]host[:port]/target; "admin@example:7000/base" gives user
   * "admin", host "example", port "7000" and target "base".
   */
  private static void feature_versioner(Element element, Instance instance) throws 
      PalioException, ParseException
    {  
    Element versioner = ConfigurationUtils.getElement(element, "versioner");
    if (versioner == null) return;
    Element source = ConfigurationUtils.getElement(versioner, "source");
    if (source == null) return;
    String url = source.getAttribute("url");
    String userTmp = null;
    String port = null;
    
    // All three positions are first occurrences; a url without '/' makes the substring calls below
    // throw, and the exception propagates to the loader's catch.
    final int indexUser = url.indexOf('@');
    final int indexPort = url.indexOf(':');
    final int indexTarget = url.indexOf('/');
        
    if (indexUser > -1)
      userTmp = url.substring(0, indexUser);
    
    String host;
    if (indexPort > -1)
      {
      host = url.substring(indexUser + 1, indexPort);
      port = url.substring(indexPort + 1, indexTarget);
      }
    else
      {
      host = url.substring(indexUser + 1, indexTarget);
      }
    
    // read properties
    Properties prop = ConfigurationUtils.getProperties(source);
    
    // A user in the url takes precedence over the user property, while the password is read only
    // from the properties.
    if (userTmp == null)
      userTmp = prop.getProperty("user");
    
    final String target = url.substring(indexTarget + 1);
    final String password = prop.getProperty("password");
    final String user = userTmp;
        
    Element synchronization = ConfigurationUtils.getElement(versioner, "synchronization");
    SynchronizationConfig synchronizationConfig = null;
    if (synchronization != null)
      synchronizationConfig = new SynchronizationConfig(synchronization);
    
    // Without a port in the url the client uses 5465; the delegate answers authorization by
    // sending target, user and password, and ignores subscription start and failure.
    DefaultClient client = new DefaultClient(
        host, 
        port != null ? Integer.parseInt(port) : 5465, 
        1, 
        new GenericClient.Delegate()
          {
          public void subscriptionStarted()
            {
            }
          
          public void subscriptionFailed(OmeaException ex)
            {
            }
          
          public void authorization(Call call) throws OmeaException
            {
            call.say(new Object[] { target, user, password} );
            }
          },
        new DefaultTimeouts()
      );
    
    // The context is registered together with the synchronization settings, which stay null when
    // the versioner has no synchronization element.
    OmeaContext context = new OmeaServiceClient(client, "palio.versioner-sql", VersionerMetaData.getInstance());
    // Omea context > versioner
    instance.registerVersionSource(context, synchronizationConfig);
    }
    
  /**
   * Without a cluster element this does nothing; otherwise the port attribute must be an integer,
   * or parseInt throws. setupCluster is called before any server is added, and each server child
   * needs a numeric port as well.
   */
  private static void feature_clusters(Element element, Instance instance)
    {
    Element cluster = ConfigurationUtils.getElement(element, "cluster");
    if (cluster == null) return;
    
    String[] portAndPassword = ConfigurationUtils.getAttribiutes(cluster, "port", "password");
    int port = Integer.parseInt(portAndPassword[0]);
    String password = portAndPassword[1];
    instance.setupCluster(port, password);
    
    for (Element server : ConfigurationUtils.getElements(cluster, "server"))
      {
      String[] hostAndPort = ConfigurationUtils.getAttribiutes(server, "host", "port");
      String host = hostAndPort[0];
      port = Integer.parseInt(hostAndPort[1]);
      instance.addClusterServer(host, port);
      }
    }
    
  /**
   * Builds the fixed administration instance only when the admin patch file is configured and
   * exists; otherwise it returns without starting a thread.
   */
  public static void startAdminInstance()
    {
    if (PalioConfig.ADMIN_PATCH_FILE == null || !PalioConfig.ADMIN_PATCH_FILE.exists()) return;
    final String instanceName = "_Admin";
    Threads.startAsynchronous("jPALIO - Admin instance loader", false, new Runnable()
      {
      public void run()
        {
        final UserMessages userInformation = new UserMessages();
        Instance.userInformation.put(instanceName, userInformation);  
        
        try
          {   
          // The connector class is looked up by a fixed name; if it cannot be loaded, an error is
          // recorded and the load aborts through the catch below.
          Class connectorClass;
          try             
            {
            connectorClass = Class.forName("palio.connectors.HSQLDBConnector");
            } 
          catch (ClassNotFoundException e)
            {
            userInformation.addError("palio.connectors.HSQLDBConnector not found.", e);
            throw new PalioException("palio.connectors.HSQLDBConnector not found.", e);
            }
            
          Properties properties = new Properties();
          properties.put("user", "sa");
          properties.put("password", "");
          // The in-memory database URL carries the instance name, and the connector is registered
          // under the name "palio".
          Connector connector = Connector.getConnector(connectorClass, "palio", "jdbc:hsqldb:mem:_Admin", properties);
          ConcurrentHashMap<String, Connector> connectors = new ConcurrentHashMap<String, Connector>();
          connectors.put("palio", connector);
          
          // The single serveradmin module is given null properties; the map is immutable.
          Map<String, Properties> modules = Collections.singletonMap("serveradmin", null);
          
          // Both admin web services share these inbound security parameters: a UsernameToken
          // action checked by the named authorization handler class.
          Map<String, String> securityInParams = new TreeMap<String, String>();
          securityInParams.put("action", "UsernameToken");
          securityInParams.put("authorizationHandlerClass", "palio.webservices.security.ServerAdminAuthorizationHandler");
                    
          List<WebServiceData> webServicesData = new LinkedList<WebServiceData>();
          webServicesData.add(new WebServiceData("admin.webservices.history.HistoryServiceImpl", null, securityInParams, null));
          webServicesData.add(new WebServiceData("admin.webservices.instances.InstancesServiceImpl", null, securityInParams, null));
            
          // Arguments follow the same positional order as the configured constructor call;
          // compared with the XML defaults they set a session timeout of 10, IP checking on and
          // loose exceptions on, and they use the MASTER type with no websites.
          Instance instance = new Instance(
              instanceName, 
              Collections.<String, org.apache.log4j.Logger>emptyMap(), 
              null, null,
              true, true, true, true,
              false, null, false, null, false, true, 10L, -1L, Long.MAX_VALUE,
              true, true, false, false, null, false, false, false, false, false, null,
              false, 0, 0, // max clients, max sessions
              Constants.LONG_ONE, null, false,
              null, null, null, null, null,
              2,
              false, true, 0,
              null, null, Instance.InstanceType.MASTER, null, null); 
          
          // The patch file is imported right after the database switch and before switchToReady;
          // the default page is set from the imported data, and code and media are always
          // preloaded once running.
          instance.switchToDatabase(connectors, null, false);
          PortalImport.doImport(instance, PalioConfig.ADMIN_PATCH_FILE, new PortalImportOptions());
          instance.setDefaultPageID(16L);
          
          instance.switchToReady(modules, webServicesData);
          instance.switchToRunning(null);
          
          instance.preloadCode();
          instance.preloadMedia();

          Logger.info("Admin instance opened");
          instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.INSTANCE_STARTED));
          }
        catch (final Throwable ex)
          {
          // Failures are reported the same way as for configured instances: logged, recorded under
          // "_Admin", and the cause logged separately when present.
          String er = "Error during creating admin instance";
          Logger.error(er, ex);
          userInformation.addError("Error during creating admin instance.", ex);
          if(ex.getCause() != null)
            {
            Logger.error("Error during creating admin instance", ex.getCause());
            }
          } 
        } 
      });
    }
  }
