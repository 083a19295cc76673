/*
 * Holds process-wide static state for the server: host name and start time, the registry of
 * running instances keyed by name, global listeners, a shared thread for periodic method calls,
 * and the administrator credentials. startAllInstances starts the admin instance, then each
 * instance element of the root configuration, then one instance per configuration file. It logs
 * and skips each failure. Lookups with a null name fall back to the default instance.
 * resolveInstanceName prefers the instance that defines a website before falling back. Global
 * listeners are built by reflection, and the first DesignerService among them serves as the
 * default until shutdown.
 */
package palio;

import java.io.File;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.listeners.DesignerService;
import palio.listeners.PalioListener;

import torn.omea.utils.JavaUtils;

public class PalioServer {
	public static final String ADMIN_INSTANCE_NAME = "_Admin";

    /**
     * Receives the registrations from registerMethod and the removals from unregisterMethod.
     */
    private static GroupThread masterThread = new GroupThread("MasterThread", 10000L, 1000L);

    /**
     * Drops the milliseconds, so 1234567 ms becomes 1234000 ms.
     */
    public static final Date StartedDate = new Date(System.currentTimeMillis() / 1000 * 1000);
    public static final String StartedStringDate = new SimpleDateFormat("dd-MM-yyyy H:mm").format(StartedDate);
    public static final String serverName;
    static {
		// Stays "localhost" if the lookup throws. Any Throwable is caught so that a failed lookup
		// is only logged.
		String host = "localhost";
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch(Throwable e) {
			Logger.error("Can't get server name", e);
		}
		serverName = host;
    }

	public static final UserMessages userMessages = new UserMessages();

	private static String contextPath = null;
	private static String defaultInstance = null;

	/**
	 * Sets the context path of the web application. It can be set only once.
	 * @param contextPath A context path to set.
	 */
	public static void setContextPath(String contextPath) {
		// A second call throws even with the same value. A null argument leaves the path unset, so
		// a later call can still set it.
		if(PalioServer.contextPath != null) {
			throw new RuntimeException("ContextPath has been already initialized.");
		} else {
			PalioServer.contextPath = contextPath;
		}
	}

	public static String getSpecificationVersion() {
		return Version.getSpecificationVersion();
	}

	/**
	 * Names already taken by startInstancesForDirectory. A name stays here even if its start
	 * failed, so later calls skip it.
	 */
	private static final Set<String> knownInstances = new TreeSet<String>();
	private static final ConcurrentHashMap<String, Instance> instances = new ConcurrentHashMap<String, Instance>();
	/**
	 * A plain TreeMap, guarded by the two synchronized methods that use it.
	 */
	private static final Map<String, PalioListener> globalListeners = new TreeMap<String, PalioListener>();

	/** The first started global listener that is a <code>DesignerService</code>. */
	private static final AtomicReference<DesignerService> defaultDesignerService = new AtomicReference<DesignerService>();

	public static void startAllInstances(Element rootConfiguration) {
		try {
			// Loads the connector class if it is present, so its static initialisation runs. A
			// missing class is ignored.
			Class.forName("palio.connectors.HSQLDBConnector");
		} catch(ClassNotFoundException e) {
		}
		InstancesConfiguration.startAdminInstance();
		for(Element instance : ConfigurationUtils.getElements(rootConfiguration, "instance")) {
			// Each instance has its own try, so one failing configuration does not stop the rest.
			try {
				InstancesConfiguration.startInstanceFromDOM(
					instance, instance.getAttribute("name"), "main configuration file"
				);
			}
			catch(Throwable ex) {
				Logger.error("Error during creating instance " + instance.getAttribute("name"), ex);
			}
		}
		startInstancesForDirectory();
	 	// Registers Logger.memoryLogGC with no instance and an interval argument of 600000.
	 	registerMethod(palio.Logger.class, "memoryLogGC", null, 600000L);
	}

	public static void startInstancesForDirectory() {
		for(File source : InstancesConfiguration.getAllFiles()) {
			String instanceName = InstancesConfiguration.getDefaultInstanceName(source);
			synchronized(knownInstances) {
				// add returns false for a name already seen, so each file name is started at most
				// once across calls.
				if(!knownInstances.add(instanceName)) continue;
			}
			try {
				InstancesConfiguration.startInstanceFromDOM(
                    ConfigurationUtils.loadDocumentFromFile(source).getDocumentElement(),
                    instanceName, source.getName()
				);
			}
			catch(Throwable ex) {
				Logger.error("Error during creating instance " + instanceName, ex);
			}
		}
	}

	public static void shutdownAllInstances() {
		// Includes the admin instance and walks a sorted snapshot, so instances close in name
		// order.
		for(String name : getInstanceNames(true)) { // shutdown all instances
			getInstance(name).close();
			Logger.info(new StringBuilder(56).append(
				"Instance ").append(name).append(" closed.").toString());
		}
	}

	static void registerInstance(Instance instance) {
		// An existing entry is never replaced; a duplicate name throws.
		if(instances.containsKey(instance.getName()))
			throw new IllegalArgumentException("There is already instance " + instance.getName());
		instances.put(instance.getName(), instance);
	}

	public static Instance getInstance(String name) {
		// If both the name and the default are null, ConcurrentHashMap.get(null) throws
		// NullPointerException.
		if(name == null) name = defaultInstance;
		return instances.get(name);
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static void setDefaultInstance(String instance) {
		defaultInstance = instance;
		Logger.info("Setting default instance: " + defaultInstance);
	}

	public static String getDefaultInstance() {
		return defaultInstance;
	}

	/** Resolve instance name based on given website.
	 *  If there is no instance associated with <code>website</code>, it will be substitued
	 *  as followed:
	 *  <ul><li>by {@link #defaultInstance} if it is not <code>null</code>,</li>
	 *      <li>by special instance <code>_Admin</code> if it is available,</li>
	 * 	    <li>by <code>null</code>, in any other case.</li>
	 *  </ul>
	 *
	 * @param website The website to resolve.
	 * @return Fully resolved instance name.	 */
	public static String resolveInstanceName(String website) {
	   // Iteration order is unspecified, so if two instances define the same website, either may
	   // be returned.
	   for (Map.Entry<String, Instance> instance : instances.entrySet()) {
         if (instance.getValue().hasWebsiteDefined(website)) {
            return instance.getKey();
         }
      }

		if(defaultInstance != null) {
			return defaultInstance;
		} else if(getInstance(ADMIN_INSTANCE_NAME) != null) {
			return ADMIN_INSTANCE_NAME;
		} else {
			return null;
		}
	}
	public static Set<String> getInstanceNames(boolean showAdminInstance) {
		// Copies the names into a new sorted set, so callers may change it without touching the
		// registry.
		Set<String> _instances = new TreeSet<String>(instances.keySet());
		if(!showAdminInstance) _instances.remove(ADMIN_INSTANCE_NAME);
		return _instances;
	}

	public static DesignerService getDefaultDesignerService() {
	    return defaultDesignerService.get();
	}

	/** Starts global listener, which does not belong to any instance.
	 *
	 * @param name - name of listener
	 * @param params - properties object containing parameters for listener
	 * @throws palio.PalioException - occurs if specified listener does not exist
	 * or specified listener can't be instantiated  */
    public static synchronized void startGlobalListener(String name, Properties params) throws PalioException {
        try {
            Class listenerClass = Class.forName(params.getProperty("class"));
            if (!PalioListener.class.isAssignableFrom(listenerClass)) {
                // Thrown inside the try, so the catch for Exception below wraps it again under the
                // Error.Listener label.
                throw new PalioException(Messages.getLabel("Error.WrongListener"));
            }
            // The listener class needs a public constructor taking (String, Properties).
            PalioListener listener = (PalioListener) listenerClass.getConstructor(String.class, Properties.class).newInstance(name, params);
            // Reusing a name replaces the earlier listener in the map without closing it.
            globalListeners.put(name, listener);
            if(listener instanceof DesignerService) {
            	// Sets the default only while it is empty, so the first DesignerService started
            	// keeps it.
            	defaultDesignerService.compareAndSet(null, (DesignerService) listener);
            }
        } catch (ClassNotFoundException e) {
            throw new PalioException(Messages.getLabel("Error.NotFoundListener") + name);
        } catch (Exception e) {
            throw new PalioException(Messages.getLabel("Error.Listener") + name + ": ",e);
        }
    }

	public static synchronized void shutdownGlobalListeners() {
		for (PalioListener listener : globalListeners.values()) {
			if(listener instanceof DesignerService) {
				// Clears the default only if it is this listener.
				defaultDesignerService.compareAndSet((DesignerService) listener, null);
			}
			// If a close throws, the loop stops and the map is not cleared.
			listener.close();
		}
		globalListeners.clear();
   }

    public static void registerMethod(Object target, String methodName, Instance instance, long interval) {
        masterThread.registerMethod(target, methodName, instance, interval);
    }

	public static void unregisterMethod(Object target) {
		masterThread.unregisterMethod(target);
	}
	
	private static String adminLogin = null;
	private static byte[] adminDigestPassword = null;
	private static String adminDigestAlgorithm = null;	
	/**
	 * The digest bytes are stored as given. An empty or null algorithm means they hold the plain
	 * password bytes.
	 */
	public static void setAdmin(String login, byte[] digestPassword, String digestAlgorithm) {
		adminLogin = login;
		adminDigestPassword = digestPassword;
		adminDigestAlgorithm = digestAlgorithm;		
	}
	/**
	 * A login mismatch returns false before the password is looked at. Without an algorithm, the
	 * stored bytes are compared with password.getBytes() in the platform charset. With "SHA-256",
	 * they must equal the 32-byte digest of those bytes. An unknown algorithm name throws
	 * PalioException rather than returning false.
	 */
	public static boolean authorizeAdmin(String login, String password) throws PalioException {
		if (!JavaUtils.comparePasswords(login, adminLogin)) {
			return false;
		} else if (JavaUtils.isEmpty(adminDigestAlgorithm)) {
			return JavaUtils.comparePasswords(adminDigestPassword, password.getBytes());
		} else {
			try {
				return JavaUtils.comparePasswords(
					adminDigestPassword, 
					MessageDigest.getInstance(adminDigestAlgorithm).digest(password.getBytes()));
			} 
			catch (NoSuchAlgorithmException e) {
				throw new PalioException("No such security algorithm: " + adminDigestAlgorithm);
			}
		}
	}

}
