/*
 * Holds one named server instance: its configuration, its lifecycle, the connectors that reach its
 * databases, and in-memory caches of pages, objects, media, mime types, privileges, roles,
 * regions, users, sessions and tree types loaded through those connectors. The package-private
 * constructor leaves the state at CONFIGURED; switchToDatabase, switchToReady and switchToRunning
 * must then be called in that order, each asserting the previous state and notifying instance
 * listeners, and close steps the state back down. Many lookups consult a per-thread Current first,
 * so a request can route users, sessions, roles, regions and data to other connectors, each with
 * its own cache maps keyed by connector name. Many cache clears are also sent to a cluster when
 * one is set up, and a scheduled synchronize method can import the newest release from a versioner
 * source.
 */
package palio;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Appender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import palio.cluster.Cluster;
import palio.compiler.groovy.GroovyEngine;
import palio.connectors.Connector;
import palio.connectors.DedicatedConnectionSupport;
import palio.connectors.LinkConnector;
import palio.connectors.PalioConnectable;
import palio.connectors.PooledConnector;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLPalioConnector;
import palio.connectors.SQLTransaction;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.factories.CustomScriptFactory;
import palio.connectors.schema.factories.SynchronizationLoggingFactory;
import palio.instance.config.InstanceConfig;
import palio.instance.config.SynchronizationConfig;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PElement;
import palio.pelements.PIndexedElement;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;
import palio.resources.PResources;
import palio.services.designer.PalioMetaData;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;
import palio.util.QueueExecutor;
import palio.util.QueueRunnable;
import palio.util.SerialExecutor;
import palio.webservices.WebServiceData;

import pl.com.torn.jpalio.util.VersionUtils;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.utils.JavaUtils;
import torn.util.CollectionUtils;

/**
 * Static members (the thread-bound Current, userInformation and the restricted website set) are
 * shared by every instance in the JVM; all other state belongs to one instance.
 */
public final class Instance {

    private final InstanceType instanceType;
    public static final String HTML = "html";
    public static final String SCHEDULER = "scheduler";
    public static final String DESIGNER_OMEA = "designer/omea";

    public static enum InstanceType {
        MASTER, STANDARD, RESTRICTED
    }

    /**
     * Binds a request's Current to the running thread; the connector getters and many lookups read
     * it, and clearThreadResources resets it to null.
     */
    private final static ThreadLocal<Current> _current = new ThreadLocal<Current>();

    /**
     * Returns null when no Current is bound. getUser(Long), getSession(Long), getRole(Long),
     * getRegion(Long) and the name variants dereference it without a check, so they need a bound
     * Current.
     */
    public static Current getCurrent() {
        return _current.get();
    }

    public static void setCurrent(Current c) {
        _current.set(c);
    }

    /**
     * Mapa loginów userów, które zalogowały się i wylogowały i mają wpisy informacyjne do pokazania
     */
    public final static Map<String, UserMessages> userInformation = new ConcurrentHashMap<String, UserMessages>();

    // Warstwa websites
    private final static Set<String> RestrictedWebsites = new HashSet<String>(21);

    /**
     * Adds to a blocklist shared by all instances; isEnabled consults it only for instances that
     * have no allowWebsites set of their own.
     */
    static final void addRestrictedWebsites(Set<String> websites) {
        synchronized (RestrictedWebsites) {
            RestrictedWebsites.addAll(websites);
        }
    }

    /**
     * Resolves page, object, media, privilege and tree type codes to IDs; getPage(String) and
     * getObject(String) go through it, and clear(int, Long) evicts its entries alongside the by-ID
     * maps.
     */
    private final ElementByCodeCache elementByCodeCache;
    /**
     * Created in switchToReady, so it is null before READY; getModule and getModuleInt return null
     * in that case.
     */
    private ModuleManager modules;

    // PALIO CONNECTORS
    private Connector palioConnector;
    /**
     * These connectors are filled in switchToDatabase; any one not configured is replaced there by
     * a link connector pointing at the palio connector, so none of them is null from DATABASE
     * state on.
     */
    private Connector pusersConnector;
    private Connector psessionsConnector;
    private Connector prolesConnector;
    private Connector pregionsConnector;

    private Connector dataConnector;

    // BUFOR
    private final PBuffer pBuffer = new PBuffer();// bufor dla funkcji bazodanowych

    // SIZE
    private final static int RolesSize = 256, RegionsSize = 256, UsersSize = 1024, SessionsSize = 1024;
    private final static int PrivsSize = 512;
    public final static int ObjectsSize = 16384;

    // maps of objects
    private final ConcurrentHashMap<Long, PTreeType> pTreeTypes = new ConcurrentHashMap<Long, PTreeType>(4096);
    private final ConcurrentHashMap<Long, PPage> pPages = new ConcurrentHashMap<Long, PPage>(4096);
    private final ConcurrentHashMap<Long, PObject> pObjects = new ConcurrentHashMap<Long, PObject>(ObjectsSize);
    private final ConcurrentHashMap<Long, PMedia> pMedia = new ConcurrentHashMap<Long, PMedia>(1024);
    private final ConcurrentHashMap<Long, PMimeType> pMimeTypes = new ConcurrentHashMap<Long, PMimeType>(128);
    private final ConcurrentHashMap<Long, PRole> pRoles = new ConcurrentHashMap<Long, PRole>(RolesSize);
    private final ConcurrentHashMap<String, PRole> pRoleNames = new ConcurrentHashMap<String, PRole>(RolesSize);
    private final ConcurrentHashMap<Long, PPriv> pPrivs = new ConcurrentHashMap<Long, PPriv>(PrivsSize);
    private final ConcurrentHashMap<String, PPriv> pPrivNames = new ConcurrentHashMap<String, PPriv>(PrivsSize);
    private final ConcurrentHashMap<Long, PRegion> pRegions = new ConcurrentHashMap<Long, PRegion>(RegionsSize);
    private final ConcurrentHashMap<String, PRegion> pRegionNames = new ConcurrentHashMap<String, PRegion>(RegionsSize);
    private final ConcurrentHashMap<Long, PUser> pUsers = new ConcurrentHashMap<Long, PUser>(UsersSize);
    private final ConcurrentHashMap<String, PUser> pUserNames = new ConcurrentHashMap<String, PUser>(UsersSize);
    /**
     * Sessions are cached only when cacheUser is true; there is no separate flag for them.
     */
    private final ConcurrentHashMap<Long, PSession> pSessions = new ConcurrentHashMap<Long, PSession>(SessionsSize);

    // listener
    private final Map<String, PalioListener> listeners = new TreeMap<String, PalioListener>(); // zawiera obiektu reprezentujace listenery
    /**
     * Replaced wholesale by switchToDatabase and null before that, which is why close checks the
     * state before iterating it.
     */
    private ConcurrentHashMap<String, Connector> connectors;//running connectors
    /**
     * Subset of connectors flagged as scheduler connectors; addConnector and removeConnector keep
     * it in step with the main map, and synchronize replicates roles and schema to these.
     */
    private final ConcurrentHashMap<String, Connector> schedulerConnectors = new ConcurrentHashMap<String, Connector>();//running scheduler connectors

    // cache's
    private final ConcurrentHashMap<String, Map<Long, PSession>> mapSessions = new ConcurrentHashMap<String, Map<Long, PSession>>();
    private final ConcurrentHashMap<String, Map<Long, PUser>> mapUsers = new ConcurrentHashMap<String, Map<Long, PUser>>();
    private final ConcurrentHashMap<String, Map<String, PUser>> mapUserNames = new ConcurrentHashMap<String, Map<String, PUser>>();
    private final ConcurrentHashMap<String, Map<Long, PRole>> mapRoles = new ConcurrentHashMap<String, Map<Long, PRole>>();
    private final ConcurrentHashMap<String, Map<String, PRole>> mapRoleNames = new ConcurrentHashMap<String, Map<String, PRole>>();
    private final ConcurrentHashMap<String, Map<Long, PRegion>> mapRegions = new ConcurrentHashMap<String, Map<Long, PRegion>>();
    private final ConcurrentHashMap<String, Map<String, PRegion>> mapRegionNames = new ConcurrentHashMap<String, Map<String, PRegion>>();

    // sets of asking
    private final HashSet askingTreeTypes = new HashSet();
    private final HashSet askingPages = new HashSet();
    private final HashSet askingObjects = new HashSet();
    private final HashSet askingMedia = new HashSet();
    private final HashSet askingMimeTypes = new HashSet();
    private final HashSet askingRoles = new HashSet();
    private final HashSet askingRoleNames = new HashSet();
    private final HashSet askingPrivs = new HashSet();
    private final HashSet askingPrivNames = new HashSet();
    private final HashSet askingRegions = new HashSet();
    private final HashSet askingRegionNames = new HashSet();
    private final HashSet askingUsers = new HashSet();
    private final HashSet askingUserNames = new HashSet();
    private final HashSet askingSessions = new HashSet();
    /**
     * Per-connector counterparts of the sets above, created on demand by getSet; pages, objects,
     * media, mime types, privileges and tree types have none because they always load through the
     * palio connector.
     */
    private final ConcurrentHashMap<String, HashSet> mapAskingSessions = new ConcurrentHashMap<String, HashSet>();
    private final ConcurrentHashMap<String, HashSet> mapAskingUsers = new ConcurrentHashMap<String, HashSet>();
    private final ConcurrentHashMap<String, HashSet> mapAskingUserNames = new ConcurrentHashMap<String, HashSet>();
    private final ConcurrentHashMap<String, HashSet> mapAskingRoles = new ConcurrentHashMap<String, HashSet>();
    private final ConcurrentHashMap<String, HashSet> mapAskingRoleNames = new ConcurrentHashMap<String, HashSet>();
    private final ConcurrentHashMap<String, HashSet> mapAskingRegions = new ConcurrentHashMap<String, HashSet>();
    private final ConcurrentHashMap<String, HashSet> mapAskingRegionNames = new ConcurrentHashMap<String, HashSet>();

    // Specyficzne zmienne
    private final String name;
    /**
     * Starts from the constructor argument and may be overridden by the DEFAULT_PAGE property in
     * switchToDatabase; getPage(null) falls back to it.
     */
    private Long defaultPage;
    private Long errorCheckSumPage;

    /**
     * Loaded from the palio connector in switchToDatabase; getConfig, getLongProperty,
     * getDatabaseVersion and the synchronization date accessors read it, so they need DATABASE
     * state or later.
     */
    private Properties configProperties; // zawiera wszystkie propertisy dotyczace konfiguracji tego serwera

    // marker for cache page or not
    private final boolean pageStatistic;
    private final boolean cacheMedia;
    private final boolean cacheCode;
    private final boolean cacheRole;
    private final boolean cacheUser;
    private boolean restrictExceptions;
    private boolean looseExceptions;
    private int mailExceptions;

    @Deprecated
    public boolean isRestrictExceptions() {
        return restrictExceptions;
    }

    public boolean getRestrictExceptions() {
        return restrictExceptions;
    }

    public void setRestrictExceptions(boolean restrictExceptions) {
        this.restrictExceptions = restrictExceptions;
    }

    public boolean getLooseExceptions() {
        return looseExceptions;
    }

    public void setLooseExceptions(boolean looseExceptions) {
        this.looseExceptions = looseExceptions;
    }

    public int getMailExceptions() {
        return mailExceptions;
    }

    public void setMailExceptions(int mailExceptions) {
        this.mailExceptions = mailExceptions;
    }

    /**
     * Number of requests currently holding capacity; reserveCapacity and releaseCapacity must be
     * paired by the caller.
     */
    private final AtomicInteger currentClients = new AtomicInteger(0);

    // secure
    private final boolean runSecure, mediaSecure;
    /**
     * Empty host strings are stored as null by the constructor, so callers test only for null.
     */
    private final String runHost, mediaHost;
    private final boolean redirectHTML;
    private final boolean includeUrlContext;    
    /**
     * When true, the constructor turns off role and user caching regardless of the cacheRole and
     * cacheUser arguments.
     */
    private final boolean shared;

    // lang
    private final Locale locale;
    private final TimeZone timeZone;
    private final String SID;
    /**
     * Algorithm name passed to MessageDigest.getInstance; null or empty selects MD5 in
     * getMessageDigest.
     */
    private final String messageDigestAlghoritm;

    // param
    private final LinkedList<String> stickyParams;
    private final HashMap<String, String> stickyParamDefaultValues;
    private String dateFormat, currencyDecimal, currencyThousand;
    private int currencyScale;

    // session
    // sessionUrl - sesja trzymana z parametrem (najsłabsza)
    // sessionCookiesLong - sesja trzymana w cookie - zapamiętana po zamknięciu przeglądarki
    // sessionCookies - sesja trzymana w cookie (najbezpieczniejsza z punktu widzenie sesji)
    // sessionCookiesShared - sesja współdzielona przez serwery (portlety)
    private long sessionTimeoutInMillis;
    /**
     * Timeout and maximum duration are kept both in minutes, boxed as configured, and in
     * milliseconds; the constructor and setters update both forms together.
     */
    private Long sessionTimeOut;
    private long sessionMaxDurationInMillis;
    private Long sessionMaxDuration;
    private long maxFailedLogins;
    private int compatible;
    /**
     * Values of zero or less are turned into Integer.MAX_VALUE by the constructor, which leaves
     * the limit effectively off.
     */
    private int maxClients, maxSessions;
    private boolean sessionUrl, sessionCookies, sessionCookiesLongTerm, sessionCheckIP;

    /**
     * All derived in the constructor from cookieName by appending a fixed suffix such as _si or
     * _sk.
     */
    private String cookieName, cookieSessionID, cookieSessionKey,
            cookieAllConn, // całe połączenie
            cookieDataConn, // data
            cookieSessionConn, // sessions
            cookieUserConn, // users
            cookieRoleConn, // roles
            cookieRegionConn; // regions

    private boolean sessionWriteParams, sessionActivityLog, sessionStaticIP, sessionStoreRegion;
    private boolean logBadPasswords;
    
    /**
     * Maps a key to a header name; setHeadersQuery flattens the values into headersQuery once at
     * construction.
     */
    private final Map<String, String> requestHeaders;
    private String headersQuery;
    /**
     * When non-null, acts as an allow-list: isEnabled and hasWebsiteDefined accept only websites
     * in it.
     */
    private Set<String> allowWebsites;
    private String defaultWebsite;

    /**
     * Overwritten from the compileException flag in switchToDatabase; true until then.
     */
    private boolean throwCompileException = true;
    private List<WebServiceData> webServicesData;

    /**
     * Creates one object per requested class on demand through InstanceSingletonsFactory, which
     * passes this instance to the class's constructor.
     */
    private final SingletonsManager singletonsManager = new SingletonsManager(new InstanceSingletonsFactory());

    /**
     * Moves CREATING, CONFIGURED, DATABASE, READY, RUNNING during start-up and back down in close;
     * the switch methods assert the expected predecessor, so with assertions enabled calls out of
     * order fail.
     */
    private final AtomicReference<InstanceLifeCycleState> state = new AtomicReference<InstanceLifeCycleState>(InstanceLifeCycleState.CREATING);

    private final ScriptGenerationConfiguration scriptGenerationConfiguration = new ScriptGenerationConfiguration();

	private InstanceConfig instanceConfig;

    /**
     * Normalises configuration arguments into fields, derives cookie names and limits, and ends in
     * CONFIGURED; connectors, modules and listeners are attached later by the switch methods.
     */
    Instance(String name, Map<String, org.apache.log4j.Logger> loggers, String language, String timeZone, boolean cacheMedia, boolean cacheCode, boolean cacheRole, boolean cacheUser,
            boolean runSecure, String runHost, boolean mediaSecure, String mediaHost, boolean redirectHTML, boolean includeUrlContext,
            long sessionTimeOut, long sessionMaxDuration, long maxFailedLogins, boolean sessionUrl, boolean sessionCheckIP, boolean sessionCookies,
            boolean sessionCookiesLongTerm, String cookiesShared, boolean sessionWriteParams, boolean sessionActivityLog, boolean sessionStaticIP,
            boolean sessionStoreRegion, boolean logBadPasswords, Map<String, String> requestHeaders, boolean shared, int maxClients, int maxSessions, 
            Long defaultPage, Long errorCheckSumPage, boolean pageStatistic, String SID, String algorithm,
            String dateFormat, String currencyThousand, String currencyDecimal, int currencyScale, boolean restrictExceptions, boolean looseExceptions, int mailExceptions,
            LinkedList<String> stickyParams, HashMap<String, String> stickyParamDefaultValues, InstanceType instanceType
    ,Set allowWebsites, String defaultWebsite) throws PalioException {
        this.name = name;
        // rejestruje instancję
        this.instanceType=instanceType;
        // Registration precedes all other set-up except name and type, so the instance is
        // registered while still in CREATING state.
        PalioServer.registerInstance(this);
        this.loggers = loggers;
        Logger.info(this, "");
        Logger.info(this, "");
        Logger.info(this, "Instance starting with jPALIO server version " + PalioServer.getSpecificationVersion() + " ...");
        // inicjalizuje pola konfiguracji
        this.cacheMedia = cacheMedia;
        this.cacheCode = cacheCode;
        // Shared instances never cache roles or users: with cacheRole true and shared true the
        // stored flag is false.
        this.cacheRole = cacheRole && !shared;
        this.cacheUser = cacheUser && !shared;
        this.shared = shared;
        this.looseExceptions = looseExceptions;
        this.mailExceptions = mailExceptions;
        this.stickyParams = stickyParams;
        this.stickyParamDefaultValues = stickyParamDefaultValues;
        this.runSecure = runSecure;
        this.runHost = (runHost == null || runHost.equals("")) ? null : runHost;
        this.mediaSecure = mediaSecure;
        this.mediaHost = (mediaHost == null || mediaHost.equals("")) ? null : mediaHost;
        this.redirectHTML = redirectHTML;
        this.includeUrlContext = includeUrlContext;
        this.defaultPage = defaultPage;
        this.errorCheckSumPage = errorCheckSumPage;
        this.pageStatistic = pageStatistic;
        // One code serves as both language and country, upper-cased for the country: "pl" gives
        // the locale pl_PL. Null or empty uses the JVM default locale.
        this.locale = (language == null || language.equals("")) ? Locale.getDefault() : new Locale(language.toLowerCase(), language.toUpperCase());
        // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a mistyped zone does not
        // fail here.
        this.timeZone = (timeZone == null || timeZone.equals("")) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        // A missing or empty pattern becomes dd-MM-yyyy; getDateFormat builds a SimpleDateFormat
        // from whichever pattern is stored.
        if (dateFormat == null || dateFormat.equals("")) {
            this.dateFormat = "dd-MM-yyyy";
        } else {
            this.dateFormat = dateFormat;
        }
        // Missing separators default to a comma for decimals and a space for thousands; an empty
        // string is kept as given, unlike the date format.
        this.currencyDecimal = (currencyDecimal != null) ? currencyDecimal : ",";
        this.currencyThousand = (currencyThousand != null) ? currencyThousand : " ";
        this.currencyScale = currencyScale;
        this.SID = (SID != null) ? SID : "8023123";
        this.messageDigestAlghoritm = algorithm;
        // Minutes are converted to milliseconds: 30 gives 30 × 60000 = 1,800,000. Zero or negative
        // is stored as 0 in both forms.
        if (sessionTimeOut > 0) {
            this.sessionTimeoutInMillis = 60000L * sessionTimeOut;
            this.sessionTimeOut = sessionTimeOut;
        } else {
            this.sessionTimeoutInMillis = 0;
            this.sessionTimeOut = Constants.LONG_ZERO;
        }
        // Same conversion for the maximum session length: 120 minutes gives 7,200,000 ms.
        if (sessionMaxDuration > 0) {
            this.sessionMaxDurationInMillis = 60000L * sessionMaxDuration;
            this.sessionMaxDuration = sessionMaxDuration;
        } else {
            this.sessionMaxDurationInMillis = 0;
            this.sessionMaxDuration = Constants.LONG_ZERO;
        }
        this.maxFailedLogins = maxFailedLogins;
        this.sessionUrl = sessionUrl;
        this.sessionCheckIP = sessionCheckIP;
        /*
         * sessionUrl - sesja trzymana z parametrem (najsłabsza) sessionCookiesLong -
         * sesja trzymana w cookie - zapamiętana po zamknięciu przeglądarki
         * sessionCookiesShared - sesja współdzielona przez serwery (portlety)
         * sessionCookies - sesja trzymana w cookie (najbezpieczniejsza z punktu
         * widzenie sesji)
         */
        this.sessionCookies = sessionCookies;
        this.sessionCookiesLongTerm = sessionCookiesLongTerm;
        // Without a shared name the prefix is the servlet context path minus its leading slash,
        // with slashes turned into underscores, followed by the instance name and an underscore:
        // context /portal/app and name shop give portal_appshop_, and the session-ID cookie below
        // becomes portal_appshop__si.
        this.cookieName = (cookiesShared != null) ? cookiesShared
                : PalioServer.getContextPath().substring(1).replace("/", "_") + name + "_";
        this.cookieSessionID = cookieName + "_si";
        this.cookieSessionKey = cookieName + "_sk";
        this.cookieAllConn = cookieName + "_ac";
        this.cookieDataConn = cookieName + "_dc";
        this.cookieSessionConn = cookieName + "_sc";
        this.cookieUserConn = cookieName + "_uc";
        this.cookieRoleConn = cookieName + "_roc";
        this.cookieRegionConn = cookieName + "_rec";
        this.sessionWriteParams = sessionWriteParams;
        this.sessionActivityLog = sessionActivityLog;
        this.logBadPasswords = logBadPasswords;
        this.sessionStoreRegion = sessionStoreRegion;
        this.sessionStaticIP = sessionStaticIP;
        this.requestHeaders = requestHeaders;
        // Must follow the requestHeaders assignment, since it reads that field.
        setHeadersQuery();
        // A limit of zero or less means no limit: it becomes Integer.MAX_VALUE, the largest value
        // reserveCapacity can compare against.
        if (maxClients <= 0) {
            maxClients = Integer.MAX_VALUE;
        }
        this.maxClients = maxClients;
        if (maxSessions <= 0) {
            maxSessions = Integer.MAX_VALUE;
        }
        this.maxSessions = maxSessions;

        this.allowWebsites=allowWebsites;
        this.defaultWebsite=defaultWebsite;
        instanceConfig = new InstanceConfig();
        // Given this partly built instance; the state becomes CONFIGURED only after it and the
        // session queue exist.
        elementByCodeCache = new ElementByCodeCache(this);

        QueueSessions = new SerialExecutor(name+" - Queue - Session", this);
        state.set(InstanceLifeCycleState.CONFIGURED);
    }
        
    public ScriptGenerationConfiguration getScriptGenerationConfiguration() {
        return scriptGenerationConfiguration;
    }
    
    /**
     * Takes ownership of the connector map, initialises every connector, loads configuration
     * through the palio connector and fills the connector fields; fails with PalioException when
     * no connector is named palio.
     */
    void switchToDatabase(ConcurrentHashMap<String, Connector> connectors, String compatibleVersion, boolean compileException) throws PalioException {
        assert state.get() == InstanceLifeCycleState.CONFIGURED;
        this.connectors = connectors;        
        // Every connector is initialised before the palio connector is looked up, so a missing
        // palio entry is reported only after all others have been initialised.
        for (Connector conn: connectors.values()) {
            conn.setInstance(this);
            conn.init();
        }

        // pozyskuje polaczenie z palio
        palioConnector = connectors.get("palio");

        if (palioConnector == null) {
            throw new PalioException("Instance " + name + " hasn't defined palio connector");
        }

        PalioConnectable palioConn = palioConnector.getAsPalioConnector();

        // laduje configProperties z bazy danych
        configProperties = palioConn.loadConfig();
        // The database update runs with the properties just loaded, before scheduler connectors
        // are collected and before loadConnectors is called.
        palioConn.updateDatabase(configProperties);

        // Scheduler connectors among the configured ones are collected first; loadConnectors then
        // receives both maps.
        for (Connector conn: connectors.values()) {
            if (conn.scheduler()) {
                schedulerConnectors.put(conn.getName(), conn);
            }
        }
        palioConn.loadConnectors(connectors, schedulerConnectors);

        // brakujace polaczenia zastepuje linkami do palio
        pusersConnector = connectors.get("pusers");

        if (pusersConnector == null) {
            pusersConnector = new LinkConnector("link://palio", null);
            pusersConnector.init("pusers");
            pusersConnector.setInstance(this);
            pusersConnector.init();
            connectors.put("pusers", pusersConnector);
        }

        psessionsConnector = connectors.get("psessions");

        if (psessionsConnector == null) {
            psessionsConnector = new LinkConnector("link://palio", null);
            psessionsConnector.init("psessions");
            psessionsConnector.setInstance(this);
            psessionsConnector.init();
            connectors.put("psessions", psessionsConnector);
        }

        prolesConnector = connectors.get("proles");

        if (prolesConnector == null) {
            prolesConnector = new LinkConnector("link://palio", null);
            prolesConnector.init("proles");
            prolesConnector.setInstance(this);
            prolesConnector.init();
            connectors.put("proles", prolesConnector);
        }

        pregionsConnector = connectors.get("pregions");

        if (pregionsConnector == null) {
            pregionsConnector = new LinkConnector("link://palio", null);
            pregionsConnector.init("pregions");
            pregionsConnector.setInstance(this);
            pregionsConnector.init();
            connectors.put("pregions", pregionsConnector);
        }

        dataConnector = connectors.get("data");

        if (dataConnector == null) {
            dataConnector = new LinkConnector("link://palio", null);
            dataConnector.init("data");
            dataConnector.setInstance(this);
            dataConnector.init();
            connectors.put("data", dataConnector);
        }

        // Database properties override the constructor values; a non-numeric value throws
        // NumberFormatException from getLongProperty.
        defaultPage = getLongProperty("DEFAULT_PAGE", defaultPage);
        errorCheckSumPage = getLongProperty("ERROR_CHECKSUM_PAGE", errorCheckSumPage);
        // A missing compatibility version becomes 70400; otherwise VersionUtils turns the version
        // string into the same integer form.
        this.compatible = JavaUtils.isEmpty(compatibleVersion) ? 70400 : VersionUtils.decodePalioVersion(compatibleVersion);
        this.throwCompileException = compileException;
        state.set(InstanceLifeCycleState.DATABASE);
        Logger.info(this, "Instance in database state");
        // Listeners are notified after the state is set, so a handler reading getState sees
        // DATABASE.
        invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.DATABASE));
    }    

    /**
     * Must run after switchToDatabase; before it, modules and groovyEngine are null, which
     * getModule, getModuleInt and the cache clears check for.
     */
    void switchToReady(Map<String, Properties> modulesParams, List<WebServiceData> webServicesData) throws PalioException {
        assert state.get() == InstanceLifeCycleState.DATABASE;
        this.groovyEngine = new GroovyEngine(this);
        this.modules = new ModuleManager(this, modulesParams);        
        this.webServicesData = webServicesData;
        state.set(InstanceLifeCycleState.READY);
        Logger.info(this, "Instance ready");
        invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.READY));
    }
    
    /**
     * Instantiates configured listeners, then registers checkSessions and checkUsers by name with
     * PalioServer to run every 60,000 ms, so renaming either method changes what the schedule
     * calls.
     */
    void switchToRunning(Map<String, Properties> listeners) throws PalioException {
        assert state.get() == InstanceLifeCycleState.READY;
        //zarejstrowanie listenerów
        if (listeners != null) {
            for (Map.Entry<String, Properties> entry : listeners.entrySet()) {
                setListener(entry.getKey(), entry.getValue());
            }
        }
        
        // rejestracja metod sprawdzajacych sesje i uzytkownikow
        PalioServer.registerMethod(this, "checkSessions", this, 60000L); // co minute
        PalioServer.registerMethod(this, "checkUsers", this, 60000L); // co minute        
        
        this.state.set(InstanceLifeCycleState.RUNNING);
        Logger.info(this, "Instance is running");
        invokeListeners(new InstanceLifeCycleStateChangeEvent(this, InstanceLifeCycleState.RUNNING));
    }
    
    /** @deprecated Sprawdz czy stan jest >= InstanceLifeCycleState.RUNNING */
    @Deprecated
    public boolean isRegistered() {
    	return isStateMinimumAt(InstanceLifeCycleState.RUNNING);
    }

    public InstanceLifeCycleState getState() {
    	return state.get();
    }
            
    /**
     * Relies on the ordering that isEqualOrHigherThan defines on the states; isRegistered is the
     * RUNNING case of it.
     */
    public boolean isStateMinimumAt(InstanceLifeCycleState minimum) {
    	return state.get().isEqualOrHigherThan(minimum);
    }
    
    public InstanceType getInstanceType() {
        return this.instanceType;
    }
    
    /**
     * Returns the default when the property is absent; a present value is parsed, so "12" gives 12
     * and "abc" throws NumberFormatException.
     */
    private Long getLongProperty(String name, Long defaultValue) {
        String value = configProperties.getProperty(name);
        if (value != null) {
            return new Long(value);
        }
        return defaultValue;
    }

    /**
     * Builds a string with a comma before every value: headers mapped to X-A and X-B give
     * ",X-A,X-B", in the map's iteration order. With no request headers the query stays null.
     */
    private void setHeadersQuery() {
        if (requestHeaders != null) {
            Iterator iterator = requestHeaders.values().iterator();
            StringBuilder query = new StringBuilder(512);
            while (iterator.hasNext()) {
                query.append(',');
                query.append(iterator.next());
            }
            headersQuery = query.toString();
        }
    }
    
    public ElementByCodeCache getElementByCodeCache() {
        return elementByCodeCache;
    }

    // methods to secure values ************************************************************************************
    public final String getName() {
        return name;
    }

    public final String getSID() {
        return SID;
    }
    
    public InstanceConfig getInstanceConfig() {
    	return instanceConfig;
    }
    
    public void setInstanceConfig(InstanceConfig instanceConfig) {
    	this.instanceConfig=instanceConfig;
    }

    /**
     * Creates a fresh digest on each call, since a MessageDigest keeps state between update calls;
     * an unknown algorithm name gives null instead of an exception.
     */
    public final MessageDigest getMessageDigest() {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(
                    (messageDigestAlghoritm == null || messageDigestAlghoritm.equals("")) ? "MD5" : messageDigestAlghoritm);
            return messageDigest;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    public final Locale getLocale() {
        return locale;
    }

    public final TimeZone getTimeZone() {
        return timeZone;
    }

    public final String getStringDateFormat() {
        return dateFormat;
    }

    /* tworzenie nowego obiektu SimpleDateFormat przy kazdym wywolaniu */
    public final DateFormat getDateFormat() {
        // SimpleDateFormat keeps mutable parse state, so a single shared one could not serve
        // concurrent callers.
        return new SimpleDateFormat(dateFormat);
    }

    public final String getCurrencyThousand() {
        return currencyThousand;
    }

    public final String getCurrencyDecimal() {
        return currencyDecimal;
    }

    public final int getCurrencyScale() {
        return currencyScale;
    }

    public final boolean isSessionCookies() {
        return sessionCookies;
    }

    public final boolean isSessionCookiesLongTerm() {
        return sessionCookiesLongTerm;
    }

    public final boolean isSessionUrl() {
        return sessionUrl;
    }

    public final String getCookieName() {
        return cookieName;
    }

    /**
     * In URL session mode the cookie name carries the session ID: prefix portal_appshop_ and ID 42
     * give portal_appshop_42.
     */
    public String getCookieSession(Object sessionID) {
        return cookieName + sessionID;
    }

    /**
     * Every instance cookie uses path /, matching removeCookie; with long-term sessions the max
     * age is Integer.MAX_VALUE seconds, otherwise the cookie ends with the browser session.
     */
    private void addCookie(HttpServletResponse response, Cookie cookie) {
        cookie.setPath("/");
        if (sessionCookiesLongTerm) {
            cookie.setMaxAge(Integer.MAX_VALUE);
        }
        response.addCookie(cookie);
    }

    /**
     * When the Current has one map for all connector kinds, only the all-connections cookie is
     * written; otherwise one cookie per kind that has a map, and kinds without one get no cookie.
     */
    public void addCookieCurrent(HttpServletResponse response, Current current) {
        String map = current.getAllMap();
        if (map != null) {
            addCookie(response, new Cookie(getCookieAllConn(), map));
        } else {
            map = current.getUserMap();
            if (map != null) {
                addCookie(response, new Cookie(cookieUserConn, map));
            }
            map = current.getSessionMap();
            if (map != null) {
                addCookie(response, new Cookie(cookieSessionConn, map));
            }
            map = current.getRoleMap();
            if (map != null) {
                addCookie(response, new Cookie(cookieRoleConn, map));
            }
            map = current.getRegionMap();
            if (map != null) {
                addCookie(response, new Cookie(cookieRegionConn, map));
            }
            map = current.getDataMap();
            if (map != null) {
                addCookie(response, new Cookie(cookieDataConn, map));
            }
        }
    }

    /**
     * Does nothing unless cookie sessions are on. In URL mode one cookie named after the session
     * ID holds the key; otherwise separate ID and key cookies are written along with the connector
     * map cookies from addCookieCurrent.
     */
    public void addCookieSession(HttpServletResponse response, Current current, PSession session) {
        if (sessionCookies) {
            if (sessionUrl) {
                addCookie(response, new Cookie(getCookieSession(session.getID()), session.getKey()));
            } else {
                addCookie(response, new Cookie(getCookieSessionID(), session.getID().toString()));
                addCookie(response, new Cookie(getCookieSessionKey(), session.getKey()));
                addCookieCurrent(response, current);
            }
        }
    }

    /**
     * Mirrors addCookieSession; a null response or cookie sessions turned off means nothing is
     * sent.
     */
    public void removeCookieSession(HttpServletResponse response, Object sessionID) {
        if (response != null && sessionCookies) {
            if (sessionUrl) {
                removeCookie(response, getCookieSession(sessionID));
            } else {
                removeCookie(response, cookieSessionID);
                removeCookie(response, cookieSessionKey);
                removeCookie(response, cookieUserConn);
                removeCookie(response, cookieSessionConn);
                removeCookie(response, cookieRoleConn);
                removeCookie(response, cookieRegionConn);
                removeCookie(response, cookieDataConn);
            }
        }
    }

    /**
     * A browser deletes a cookie when it receives the same name and path with max age 0, so the
     * path here must stay / as in addCookie.
     */
    private void removeCookie(HttpServletResponse response, String name) {
        if (name != null) {
            Cookie cookie = new Cookie(name, "");
            cookie.setPath("/");
            cookie.setValue("");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Unlike addCookie, this never sets a max age, so the cookie lasts only for the browser
     * session even in long-term mode.
     */
    public void addInstanceCookie(HttpServletResponse response, String cookieName, String cookieValue) {
        Cookie cookie = new Cookie(getInstanceCookieName(cookieName), cookieValue);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * Returns the value of the first cookie whose name is the instance prefix, an underscore and
     * cookieName, or null when the request has no cookies or none matches.
     */
    public String getInstanceCookie(HttpServletRequest request, String cookieName) {
        if (request.getCookies() == null) {
            return null;
        }
        String fullCookieName = getInstanceCookieName(cookieName);
        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals(fullCookieName)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Sends the first matching request cookie back with max age 0 and path / so the browser
     * deletes it, and returns its former value.
     */
    public String removeInstanceCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) {
        String cookieValue = null;
        if (request.getCookies() == null) {
            return null;
        }
        String fullCookieName = getInstanceCookieName(cookieName);
        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals(fullCookieName)) {
                cookieValue = cookie.getValue();
                cookie.setMaxAge(0);
                cookie.setPath("/");
                response.addCookie(cookie);
                break;
            }
        }
        return cookieValue;
    }

    /**
     * Prefix portal_appshop_ and name lang give portal_appshop__lang.
     */
    private String getInstanceCookieName(String cookieName) {
        return getCookieName() + "_" + cookieName;
    }

    public String getCookieSessionID() {
        return cookieSessionID;
    }

    public String getCookieSessionKey() {
        return cookieSessionKey;
    }

    public String getCookieAllConn() {
        return cookieAllConn;
    }

    public String getCookieSessionConn() {
        return cookieSessionConn;
    }

    public String getCookieUserConn() {
        return cookieUserConn;
    }

    public String getCookieRoleConn() {
        return cookieRoleConn;
    }

    public String getCookieRegionConn() {
        return cookieRegionConn;
    }

    public String getCookieDataConn() {
        return cookieDataConn;
    }

    public boolean logBadPasswords() {
        return logBadPasswords;
    }
    
    public final boolean isSessionActivityLog() {
        return sessionActivityLog;
    }

    public final boolean isSessionWriteParams() {
        return sessionWriteParams;
    }

    public final boolean isSessionStaticIP() {
        return sessionStaticIP;
    }

    public final Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public final String getHTTPHeadersQuery() {
        return headersQuery;
    }

    public int getMaxClients() {
        return maxClients;
    }

    public int getCurrentClients() {
        return currentClients.get();
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    /**
     * Counts cached sessions across the default and per-connector maps, including dead ones
     * checkSessions has not pruned yet.
     */
    public int getCurrentSessions() {
        return getCacheSize(SESSION);
    }

    public List<WebServiceData> getWebServicesData() {
        return webServicesData;
    }

    /**
     * The counter is raised before the comparison and stays raised when the limit is exceeded, so
     * every call, including one that throws, must be matched by releaseCapacity. With maxClients
     * 10 and 10 held, the 11th call sees 11 > 10 and throws.
     */
    public void reserveCapacity() throws PalioException {
        if (currentClients.incrementAndGet() > maxClients) {
            throw new PalioException("MaxClients reached. Please, try later");
        }
    }

    public void releaseCapacity() {
        currentClients.decrementAndGet();
    }

    /**
     * An allow-list, when present, decides alone; otherwise a website is refused only when it is
     * in the shared restricted set.
     */
    public boolean isEnabled(String website) {
        if (allowWebsites != null) {
            return allowWebsites.contains(website);
        }
        if (RestrictedWebsites.contains(website)) {
            return false;
        }
        return true;
    }

    /**
     * False whenever no allow-list exists, even though isEnabled accepts the website in that case.
     */
    public boolean hasWebsiteDefined(String website) {
        if (allowWebsites != null) {
            return allowWebsites.contains(website);
        }
        return false;
    }

    public String getWebsiteDefault() {
        return defaultWebsite;
    }

    public Set<String> getWebsitesDefined() {
        return allowWebsites;
    }

    public final boolean cacheMedia() {
        return cacheMedia;
    }

    public final boolean cacheCode() {
        return cacheCode;
    }

    public final boolean cacheRole() {
        return cacheRole;
    }

    public final boolean cacheUser() {
        return cacheUser;
    }

    public final boolean runSecure() {
        return runSecure;
    }

    public final String runHost() {
        return runHost;
    }

    public final boolean mediaSecure() {
        return mediaSecure;
    }

    public final String mediaHost() {
        return mediaHost;
    }

    /**
     * Only runSecure decides the protocol; mediaSecure is read separately.
     */
    public final String getDefaultProtokol() {
        return runSecure ? "https" : "http";
    }

    public boolean isRedirectHTML() {
        return redirectHTML;
    }
    
    public boolean includeUrlContext() {
        return includeUrlContext;
    }    

    public boolean getThrowCompileException() {
        return throwCompileException;
    }

    public void setThrowCompileException(boolean doTrow) {
        this.throwCompileException = doTrow;
    }

    public LinkedList<String> getStickyParams() {
        return stickyParams;
    }

    public HashMap<String, String> getStickyParamDefaultValues() {
        return stickyParamDefaultValues;
    }

    /**
     * Never throws: gives null before READY and null for an unknown module name.
     */
    public final Module getModuleInt(String name) {
        return modules != null ? modules.getModule(name) : null;
    }
    
    /**
     * Null before READY, when no module manager exists; once ready, an unknown name throws
     * instead.
     */
    public final Module getModule(String name) throws PalioException  {
        if (modules != null) {
            Module module = modules.getModule(name);
            if (module != null) {
                return module;            
            } else {
                throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
            }
        }
        return null;
    }

    /**
     * Unlike the other module getters, this needs the module manager to exist; a missing module
     * and one of the wrong class produce different error labels.
     */
    public final <C extends Module> C getModule(String name, Class<C> clazz) throws PalioException {
        Module module = modules.getModule(name);
        if(module == null) {
        	throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
        }
        if(!clazz.isInstance(module)) {
        	throw new PalioException(Messages.getLabel("Error.UnexpectedModuleType"), name);
        }
        return clazz.cast(module);
    }

    /* Listener */
    public final Set<String> getListenerNames() {
        // Returns sorted copies, so changes the caller makes do not reach the listener map.
        return new TreeSet<String>(listeners.keySet());
    }

    public final PalioListener getListener(String name) {
        return listeners.get(name);
    }
    
    /**
     * The listener class is named by the class property and must implement PalioListener and have
     * a public constructor taking the name, this instance and the properties. A listener already
     * stored under the name is replaced. Each failure is logged to the instance log and to the log
     * chosen by a null instance, then rethrown as PalioException.
     */
    public final void setListener(String name, Properties params) throws PalioException  {
        try {
            Class<?> listenerClass = Class.forName(params.getProperty("class"));
            if (!PalioListener.class.isAssignableFrom(listenerClass)) {
                Logger.error(this, Messages.getLabel("Error.WrongListener") + name);
                Logger.error(null, Messages.getLabel("Error.WrongListener") + name);
                throw new PalioException(Messages.getLabel("Error.WrongListener") + name);
            }
            listeners.put(name, (PalioListener) listenerClass.getConstructor(String.class, Instance.class, Properties.class).newInstance(name, this, params));
        } catch (ClassNotFoundException e) {
            Logger.error(this, Messages.getLabel("Error.NotFoundListener") + name, e);
            Logger.error(null, Messages.getLabel("Error.NotFoundListener") + name, e);
            throw new PalioException(Messages.getLabel("Error.NotFoundListener") + name);
        } catch (Throwable e) {
            Logger.error(this, Messages.getLabel("Error.Listener") + name, e);
            Logger.error(null, Messages.getLabel("Error.Listener") + name, e);
            throw new PalioException(Messages.getLabel("Error.Listener") + name + ": ", e);
        }
    }
    
    public ModuleManager getModuleManager() {
        return modules;
    }

    public final TreeMap<String, PalioListener> getListeners() {
        return new TreeMap<String, PalioListener>(listeners);
    }
    
    // CONNECTORS ****************************************************************************    
    public final PalioConnectable getPalioConnector() {
        // The palio connector is never overridden by a bound Current.
        return (PalioConnectable) palioConnector.getConnector();
    }

    /**
     * A Current bound to the thread takes precedence, so a request can route users to another
     * connector; without one, the instance default is used. The same rule holds for the roles,
     * regions, sessions and data getters below.
     */
    public final PalioConnectable getPusersConnector() {
        Current current = getCurrent();
        if (current != null) {
            return current.getPusersConnector();
        }
        return (PalioConnectable) pusersConnector.getConnector();
    }

    public final PalioConnectable getProlesConnector() {
        Current current = getCurrent();
        if (current != null) {
            return current.getProlesConnector();
        }
        return (PalioConnectable) prolesConnector.getConnector();
    }

    public final PalioConnectable getPregionsConnector() {
        Current current = getCurrent();
        if (current != null) {
            return current.getPregionsConnector();
        }
        return (PalioConnectable) pregionsConnector.getConnector();
    }

    public final PalioConnectable getPsessionsConnector() {
        Current current = getCurrent();
        if (current != null) {
            return current.getPsessionsConnector();
        }
        return (PalioConnectable) psessionsConnector.getConnector();
    }

    public final PalioConnectable getDataConnector() {
        Current current = getCurrent();
        if (current != null) {
            return current.getDataConnector();
        }
        return (PalioConnectable) dataConnector.getConnector();
    }

    /**
     * These Org getters return the instance-wide Connector objects and ignore the thread's
     * Current.
     */
    public final Connector getPalioOrgConnector() {
        return palioConnector;
    }

    public final Connector getPusersOrgConnector() {
        return pusersConnector;
    }

    public final Connector getPsessionsOrgConnector() {
        return psessionsConnector;
    }

    public final Connector getPregionsOrgConnector() {
        return pregionsConnector;
    }

    public final Connector getProlesOrgConnector() {
        return prolesConnector;
    }

    public final Connector getDataOrgConnector() {
        return dataConnector;
    }

    /**
     * Throws RuntimeException with the NoSuchConnector message for an unknown name, unlike
     * isConnectorExist, which answers false.
     */
    public final Connector getOrgConnector(String name) {
        Connector connector = connectors.get(name);
        if (connector != null) {
            return connector;
        }
        throw new RuntimeException(PResources.get("Palio.Error.NoSuchConnector", name));
    }

    /**
     * Only the name data is redirected by a bound Current; every other name comes from the shared
     * map. Null and unknown names throw the same RuntimeException.
     */
    public final Connector getConnector(String name) {
        if (name != null) {
        	Current current = _current.get();
        	Connector connector;
        	if(current != null) {
        		if(name.equals("data")) {
        			connector = current.getDataOrgConnector();
        		} else {
        			connector = connectors.get(name);
        		}
        	} else {
        		connector = connectors.get(name);
        	}
        	
            if (connector != null) {
                return connector.getConnector();
            }
        }
        throw new RuntimeException(PResources.get("Palio.Error.NoSuchConnector", name));
    }

    /**
     * Looks only in the shared map, so a Current's data connector is not consulted here.
     */
    public final PalioConnectable getAsPalioConnector(String name) {
        if (name != null) {
            Connector connector = connectors.get(name);
            if (connector != null) {
                return connector.getAsPalioConnector();
            }
        }
        throw new RuntimeException(PResources.get("Palio.Error.NoSuchConnector", name));
    }

    /**
     * Null and empty names are reported as absent without touching the map.
     */
    public final boolean isConnectorExist(String name) {
        if (name != null && !name.isEmpty()) {
            Connector connector = connectors.get(name);
            if (connector != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * With delete true the stored definition is removed through the palio connector before the
     * connector is closed; an unknown name does nothing.
     */
    public final void removeConnector(String name, boolean delete) throws PalioException {
        Connector conn = connectors.remove(name);
        if (conn != null) {
            if (delete) {
                conn.delete(palioConnector.getAsPalioConnector());
            }
            if (conn.scheduler()) {
                schedulerConnectors.remove(name);
            }
            conn.close();
        }
    }

    public final void addConnector(String name, Connector connector) throws PalioException {
        addConnector(name, connector, false);
    }

    /**
     * A connector already under the name is closed and dropped from the scheduler set before the
     * new one is registered; save persists the new definition through the palio connector. The new
     * connector gets this instance here; this method does not call init on it.
     */
    public final void addConnector(String name, Connector connector, boolean save) throws PalioException {
        Connector old = connectors.put(name, connector);
        if (old != null) {
            if (old.scheduler()) {
                schedulerConnectors.remove(name);
            }
            old.close();
        }
        connector.setInstance(this);
        if (connector.scheduler()) {
            schedulerConnectors.put(name, connector);
        }
        if (save) {
            connector.save(palioConnector.getAsPalioConnector());
        }
    }

    public final Map<String, Connector> getConnectors() {
        return new TreeMap<String, Connector>(connectors);
    }

    public final ConcurrentHashMap<String, Connector> getSchedulerConnectors() {
        return schedulerConnectors;
    }

    public PBuffer getPBuffer() {
        return pBuffer;
    }

    /**
     * Loads one element straight from a connector by type code, with no cache check. For roles,
     * regions and users a load by ID also stores the element in the by-name map and a load by name
     * stores it in the by-ID map, using the default maps for the default connector and
     * per-connector maps otherwise; this cross-fill runs even when the caller passed no cache.
     */
    private Object getElement(Connector palioConn, int elemType, Object ID) throws PalioException {
        PalioConnectable connector = palioConn.getAsPalioConnector();
        switch (elemType) {
            case PAGE:// 1
                return connector.getPage((Long) ID);
            case OBJECT:// 2
                return connector.getObject((Long) ID);
            case MEDIA:// 3
                return connector.getMedia((Long) ID);
            case MIME_TYPE:// 4
                return connector.getMimeType((Long) ID);
            case ROLE: {// 5
                PRole role = connector.getRole((Long) ID, palioConn);
                Map cache = pRoleNames;
                if (palioConn != prolesConnector) {
                    cache = getMap(mapRoleNames, palioConn.getName(), RolesSize);
                }
                cache.put(role.getIndexedValue(), role);
                return role;
            }
            case ROLE_NAME: {// 6
                PRole role = connector.getRole((String) ID, palioConn);
                Map cache = pRoles;
                if (palioConn != prolesConnector) {
                    cache = getMap(mapRoles, palioConn.getName(), RolesSize);
                }
                cache.put(role.getID(), role);
                return role;
            }
            // Privileges always use the default maps, since they load only through the palio
            // connector.
            case PRIV: {// 7
                PPriv priv = connector.getPriv((Long) ID);
                pPrivNames.put(priv.getIndexedValue(), priv);
                return priv;
            }
            case PRIV_NAME: {// 8
                PPriv priv = connector.getPriv((String) ID);
                pPrivs.put(priv.getID(), priv);
                return priv;
            }
            case REGION: {
                Map cache = pRegionNames;
                PRegion region = connector.getRegion((Long) ID, palioConn);
                if (palioConn != pregionsConnector) {
                    cache = getMap(mapRegionNames, palioConn.getName(), RegionsSize);
                }
                cache.put(region.getIndexedValue(), region);
                return region;
            }
            case REGION_NAME: {
                Map cache = pRegions;
                PRegion region = connector.getRegion((String) ID, palioConn);
                if (palioConn != pregionsConnector) {
                    cache = getMap(mapRegions, palioConn.getName(), RegionsSize);
                }
                cache.put(region.getID(), region);
                return region;
            }
            case USER: {
                PUser user = connector.getUser((Long) ID, palioConn);
                Map cache = pUserNames;
                if (palioConn != pusersConnector) {
                    cache = getMap(mapUserNames, palioConn.getName(), UsersSize);
                }
                cache.put(user.getIndexedValue(), user);
                return user;
            }
            case USER_NAME: {
                PUser user = connector.getUser((String) ID, palioConn);
                Map cache = pUsers;
                if (palioConn != pusersConnector) {
                    cache = getMap(mapUsers, palioConn.getName(), UsersSize);
                }
                cache.put(user.getID(), user);
                return user;
            }
            // Sessions and tree types have no second key, so nothing is cross-filled for them.
            case SESSION:
                return connector.getSession((Long) ID, palioConn);
            case TREE_TYPE:
                return connector.getTreeType((Long) ID);
            // An unknown type code fails with PalioException rather than returning null.
            default:
                throw new PalioException("No such method to execute " + elemType);
        }
    }

    /**
     * Cache-aside lookup with one loader per key. A null ID gives null; a null cache means caching
     * is off and the connector is asked every time. On a miss the thread waits while another
     * thread loads the same ID, checks the cache again, then marks the ID, loads outside the lock,
     * and finally unmarks it and wakes all waiters even if the load throws.
     */
    private Object getElement(Connector connector, Map cache, Set askingList, int elemType, Object ID) throws PalioException {
        if (ID == null) {
            return null;
        }
        if (cache == null) {
            return getElement(connector, elemType, ID);
        }

        Object element = cache.get(ID);
        if (element != null) {
            return element;
        } else {
            synchronized (askingList) {
                // Interrupts are swallowed and the wait resumes, so a waiting thread leaves only
                // after the loader removes the ID.
                while (askingList.contains(ID)) {
                    try {
                        askingList.wait();
                    } catch (InterruptedException ignored) {
                        //ignored
                    }
                }
                element = cache.get(ID);
                if (element != null) {
                    return element;
                }
                askingList.add(ID);
            }
            try {
                element = getElement(connector, elemType, ID);
                // A null result is not cached, so a missing element is looked up again on every
                // call.
                if (element == null) {
                    return null;
                } else {
                    cache.put(ID, element);
                    return element;
                }
            } finally {
                synchronized (askingList) {
                    askingList.remove(ID);
                    askingList.notifyAll();
                }
            }
        }
    }

    /**
     * Reads without loading. A cache value that is a String counts as absent, and a null cache,
     * meaning caching is off, always gives null.
     */
    private Object getCachedElement(Map cache, Object ID) {
        if (cache == null) {
            return null;
        }
        Object element = cache.get(ID);
        return (element instanceof String) ? null : element;
    }

    /**
     * getConfig and setConfig touch only the in-memory properties; setConfig does not reach the
     * database, unlike setDefaultPageID.
     */
    public final String getConfig(String property) {
        return configProperties.getProperty(property);
    }

    public final void setConfig(String property, String value) {
        configProperties.setProperty(property, value);
    }

    public final Long getDefaultPageID() {
        return defaultPage;
    }

    public final String getDefaultPageCode() throws PalioException {
        return getPage(defaultPage).getCode();
    }

    public final PPage getDefaultPage() throws PalioException {
        return getPage(defaultPage);
    }

    /**
     * Updates the field, the in-memory properties and the database configuration in that order;
     * the ID must not be null.
     */
    public final void setDefaultPageID(Long defaultPage) throws PalioException  {
        this.defaultPage = defaultPage;
        configProperties.setProperty("DEFAULT_PAGE", defaultPage.toString());
        getPalioConnector().setConfig("DEFAULT_PAGE", defaultPage.toString());
    }

    public final Long getErrorCheckSumPageID() {
        return errorCheckSumPage;
    }

    public final String getErrorCheckSumPageCode() throws PalioException {
        return errorCheckSumPage != null ? getPage(errorCheckSumPage).getCode() : null;
    }

    public final PPage getErrorCheckSumPage() throws PalioException  {
        return errorCheckSumPage != null ? getPage(errorCheckSumPage) : null;
    }

    /**
     * A null ID removes the property from memory and writes null to the database configuration,
     * after which getErrorCheckSumPage returns null.
     */
    public final void setErrorCheckSumPageID(Long errorCheckSumPage) throws PalioException {
        this.errorCheckSumPage = errorCheckSumPage;
        if (errorCheckSumPage != null) {
            configProperties.setProperty("ERROR_CHECKSUM_PAGE", errorCheckSumPage.toString());
            getPalioConnector().setConfig("ERROR_CHECKSUM_PAGE", errorCheckSumPage.toString());
        } else {
            configProperties.remove("ERROR_CHECKSUM_PAGE");
            getPalioConnector().setConfig("ERROR_CHECKSUM_PAGE", null);
        }
    }

    public final boolean isPageStatistic() {
        return pageStatistic;
    }    
    
    /**
     * Plain fields written by setActivity and setSessionActivity and read through the getters
     * without locking.
     */
    private Date latestActivity = new Date();
    private Date latestSessionActivity = new Date();    
    /**
     * Serial executor created in the constructor and named after the instance.
     */
    public final SerialExecutor QueueSessions;

    public Date getLatestActivity() {
        return latestActivity;
    }
    
    public Date getLatestSessionActivity() {
        return latestSessionActivity;
    }    

    public void setActivity() {
        latestActivity = new Date();
    }

    public void setSessionActivity(Date lastActivated) {
        latestSessionActivity = lastActivated;
    }
    /** KONIEC MONITOROWANIA W AKTYWNOSCI W INSTANCJI */
    // GETTER *****************************************************************************************
    public static final int PAGE = 1;
    public static final int OBJECT = 2;
    public static final int MEDIA = 3;
    public static final int MIME_TYPE = 4;
    public static final int ROLE = 5;
    public static final int ROLE_NAME = 6;
    public static final int PRIV = 7;
    public static final int PRIV_NAME = 8;
    public static final int REGION = 9;
    public static final int REGION_NAME = 10;
    public static final int USER = 11;
    public static final int USER_NAME = 12;
    public static final int SESSION = 13;
    public static final int TREE_TYPE = 14;

    /**
     * A null ID means the default page. Pages, like objects, mime types, privileges and tree
     * types, are cached only when cacheCode is on and always load through the palio connector.
     */
    public final PPage getPage(Long ID) throws PalioException {
        if (ID == null) {
            ID = defaultPage;
        }
        return (PPage) getElement(palioConnector, cacheCode ? pPages : null, askingPages, PAGE, ID);
    }

    public final PPage getCachedPage(Long ID) {
        if (ID == null) {
            ID = defaultPage;
        }
        return (PPage) getCachedElement(cacheCode ? pPages : null, ID);
    }
    
    /**
     * The code is resolved to an ID through ElementByCodeCache; a null code gives the default
     * page, as getPage(Long) does for a null ID.
     */
    public final PPage getPage(String code) throws PalioException {
        if (code == null) {
            return (PPage) getElement(palioConnector, cacheCode ? pPages : null, askingPages, PAGE, defaultPage);
        }
        return getPage(getElementByCodeCache().getPage(code));
    }

    public final PTreeType getTreeType(Long ID) throws PalioException {
        return (PTreeType) getElement(palioConnector, cacheCode ? pTreeTypes : null, askingTreeTypes, TREE_TYPE, ID);
    }

    public final PTreeType getCachedTreeType(Long ID) {
        return (PTreeType) getCachedElement(cacheCode ? pTreeTypes : null, ID);
    }

    public final PObject getObject(Long ID) throws PalioException {
        return (PObject) getElement(palioConnector, cacheCode ? pObjects : null, askingObjects, OBJECT, ID);
    }

    public final PObject getCachedObject(Long ID) {
        return (PObject) getCachedElement(cacheCode ? pObjects : null, ID);
    }

    public final PObject getObject(String code) throws PalioException  {
        return getObject(getElementByCodeCache().getObject(code));
    }

    /**
     * Media caching follows cacheMedia, not cacheCode.
     */
    public final PMedia getMedia(Long ID) throws PalioException {
        return (PMedia) getElement(palioConnector, cacheMedia ? pMedia : null, askingMedia, MEDIA, ID);
    }

    public final PMedia getCachedMedia(Long ID) {
        return (PMedia) getCachedElement(cacheMedia ? pMedia : null, ID);
    }

    public final PMimeType getMimeType(Long ID) throws PalioException {
        return (PMimeType) getElement(palioConnector, cacheCode ? pMimeTypes : null, askingMimeTypes, MIME_TYPE, ID);
    }

    public final PMimeType getCachedMimeType(Long ID) {
        return (PMimeType) getCachedElement(cacheCode ? pMimeTypes : null, ID);
    }

    public final PPriv getPriv(Long ID) throws PalioException {
        return (PPriv) getElement(palioConnector, cacheCode ? pPrivs : null, askingPrivs, PRIV, ID);
    }

    public final PPriv getCachedPriv(Long ID) throws PalioException {
        return (PPriv) getCachedElement(cacheCode ? pPrivs : null, ID);
    }

    public final PPriv getPriv(String name) throws PalioException {
        return (PPriv) getElement(palioConnector, cacheCode ? pPrivNames : null, askingPrivNames, PRIV_NAME, name);
    }

    public final PPriv getCachedPriv(String name) throws PalioException {
        return (PPriv) getCachedElement(cacheCode ? pPrivNames : null, name);
    }

    /**
     * Double-checked creation: the outer map is read without a lock, and only a miss takes the
     * outer map's monitor and checks again, so two threads cannot install different inner maps for
     * one connector name. New inner maps are ConcurrentHashMap with the given initial capacity.
     */
    private Map getMap(Map map, String connectorName, int newCacheSize) {
        Map cache = (Map) map.get(connectorName);
        if (cache == null) {
            synchronized (map) {
                cache = (Map) map.get(connectorName);
                if (cache == null) {
                    cache = new ConcurrentHashMap(newCacheSize);
                    map.put(connectorName, cache);
                }
            }
        }
        return cache;
    }

    /**
     * Same pattern as getMap; the sets made here are plain HashSets, which getElement touches only
     * while holding their own monitor.
     */
    private Set getSet(Map map, String connectorName) {
        Set cache = (Set) map.get(connectorName);
        if (cache == null) {
            synchronized (map) {
                cache = (Set) map.get(connectorName);
                if (cache == null) {
                    cache = new HashSet();
                    map.put(connectorName, cache);
                }
            }
        }
        return cache;
    }

    /**
     * The default users connector uses pUsers and askingUsers; any other connector gets maps named
     * after it. With cacheUser off the cache argument becomes null and every call reaches the
     * connector.
     */
    private final PUser getUser(Connector connector, Long userID) throws PalioException {
        Map cache = pUsers;
        Set lock = askingUsers;
        if (connector != pusersConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapUsers, connectorName, UsersSize);
            lock = getSet(mapAskingUsers, connectorName);
        }
        return (PUser) getElement(connector, cacheUser ? cache : null, lock, USER, userID);
    }

    /**
     * Uses the users connector of the thread's Current, so a Current must be bound.
     */
    public final PUser getUser(Long userID) throws PalioException {
        return getUser(_current.get().getPusersOrgConnector(), userID);
    }
    
    /**
     * A named connector is looked up with getOrgConnector and throws if unknown; a null name uses
     * the thread's Current.
     */
    public final PUser getUser(String connectorName, Long userID) throws PalioException {
        Connector connector = pusersConnector;
        if (connectorName != null) {
            connector = getOrgConnector(connectorName);
        } else {
            connector = _current.get().getPusersOrgConnector();
        }
        return getUser(connector, userID);
    }

    public final PUser getUser(String name) throws PalioException {
        return getUser(_current.get().getPusersOrgConnector(), name);
    }

    private final PUser getUser(Connector connector, String login) throws PalioException {
        Map cache = pUserNames;
        Set lock = askingUserNames;
        if (connector != pusersConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapUserNames, connectorName, UsersSize);
            lock = getSet(mapAskingUserNames, connectorName);
        }
        return (PUser) getElement(connector, cacheUser ? cache : null, lock, USER_NAME, login);
    }

    public final PUser getUser(String connectorName, String login) throws PalioException {
        Connector connector = pusersConnector;
        if (connectorName != null) {
            connector = getOrgConnector(connectorName);
        } else {
            connector = _current.get().getPusersOrgConnector();
        }
        return getUser(connector, login);
    }
    
    public final PSession getSession(Long ID) throws PalioException {
        return getSession(_current.get().getPsessionsOrgConnector(), ID);
    }
    
    /**
     * Session caching is governed by cacheUser, and non-default connectors get their own maps
     * named after them.
     */
    private final PSession getSession(Connector connector, Long ID) throws PalioException {
        Map cache = pSessions;
        Set lock = askingSessions;
        if (connector != psessionsConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapSessions, connectorName, SessionsSize);
            lock = getSet(mapAskingSessions, connectorName);
        }
        return (PSession) getElement(connector, cacheUser ? cache : null, lock, SESSION, ID);
    }
    
    public final PSession getSession(String connector, Long ID) throws PalioException {
        return getSession(connector == null ? _current.get().getPsessionsOrgConnector() : getOrgConnector(connector), ID);
    }

    /**
     * Returns the session only if it is alive and its key equals sessionKey; load failures are
     * logged at debug level and reported as null, the same as a wrong key.
     */
    public final PSession getSession(Long ID, String sessionKey) {
        try {
            PSession session = getSession(_current.get().getPsessionsOrgConnector(), ID);
            if (session != null && session.isAlive() && session.getKey().equals(sessionKey)) {
                return session;
            }
        } catch (PalioException pe) {
            Logger.debug(this, new StringBuffer(128).append("getSession id: ").append(ID).append(" - key: ").append(sessionKey).toString(), pe);
        }
        return null;
    }

    /**
     * Same check against a named sessions connector; a null name uses the thread's Current.
     */
    public final PSession getSession(String connector, Long ID, String sessionKey) {
        try {
            PSession session = getSession(connector == null ? _current.get().getPsessionsOrgConnector() : getOrgConnector(connector), ID);
            if (session != null && session.isAlive() && session.getKey().equals(sessionKey)) {
                return session;
            }
        } catch (PalioException pe) {
            Logger.debug(this, new StringBuffer(128).append("getSession id: ").append(ID).append(" - key: ").append(sessionKey).toString(), pe);
        }
        return null;
    }

    /**
     * With sessionCheckIP on, the client IP stored in the session must equal the given IP;
     * otherwise the IP is ignored.
     */
    public final PSession getSession(String connector, Long ID, String sessionKey, String IP) {
        PSession session = getSession(connector, ID, sessionKey);
        if (session != null && sessionCheckIP) {
            return session.getClientIP().equals(IP) ? session : null;
        }
        return session;
    }
    
    /**
     * A null connector name reads the default map; a name with no map yet gives null rather than
     * creating one.
     */
    public final PUser getCachedUser(Long userID, String connector) {
        Map cache = pUsers;
        if (connector != null) {
            cache = mapUsers.get(connector);
        }
        if (cache == null) {
            return null;
        }
        return (PUser) getCachedElement(cache, userID);
    }

    public final PSession getCachedSession(Long ID, String connector) {
        Map cache = pSessions;
        if (connector != null) {
            cache = mapSessions.get(connector);
        }
        if (cache == null) {
            return null;
        }
        return (PSession) getCachedElement(cache, ID);
    }
  
    public final PRole getRole(Long roleID) throws PalioException {
        return getRole(_current.get().getProlesOrgConnector(), roleID);
    }

    public final PRole getRole(String name) throws PalioException {
        return getRole(_current.get().getProlesOrgConnector(), name);
    }
    
    public final PRole getRole(String connectorName, Long ID) throws PalioException {
        Connector connector = prolesConnector;        
        if (connectorName != null) {
            connector = getOrgConnector(connectorName);
        } else {
            connector = _current.get().getProlesOrgConnector();
        }
        return getRole(connector, ID);
    }    
    
    public final PRole getRole(String connectorName, String name) throws PalioException {
        Connector connector = prolesConnector;        
        if (connectorName != null) {
            connector = getOrgConnector(connectorName);
        } else {
            connector = _current.get().getProlesOrgConnector();
        }        
        return getRole(connector, name);
    }    
    
    /**
     * Role caches are passed unconditionally, so roles loaded here stay cached until cleared;
     * cacheRole is not read on this path.
     */
    private final PRole getRole(Connector connector, Long ID) throws PalioException {
        Map cache = pRoles;
        Set lock = askingRoles;
        if (connector != prolesConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapRoles, connectorName, RolesSize);
            lock = getSet(mapAskingRoles, connectorName);
        }
        return (PRole) getElement(connector, cache, lock, ROLE, ID);
    }    
    
    private final PRole getRole(Connector connector, String name) throws PalioException {
        Map cache = pRoleNames;
        Set lock = askingRoleNames;        
        if (connector != prolesConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapRoleNames, connectorName, RolesSize);
            lock = getSet(mapAskingRoleNames, connectorName);
        }        
        return (PRole) getElement(connector, cache, lock, ROLE_NAME, name);
    }    

    public final PRole getCachedRole(Long ID, String connector) {
        Map cache = pRoles;
        if (connector != null) {
            cache = mapRoles.get(connector);
        }
        if (cache == null) {
            return null;
        }
        return (PRole) getCachedElement(cache, ID);
    }

    public final PRole getCachedRole(String name, String connector) {
        Map cache = pRoleNames;
        if (connector != null) {
            cache = mapRoleNames.get(connector);
        }
        if (cache == null) {
            return null;
        }
        return (PRole) getCachedElement(cache, name);
    }
    
    public final PRegion getRegion(Long regionID) throws PalioException {
        return getRegion(_current.get().getPregionsOrgConnector(), regionID);
    }

    public final PRegion getRegion(String name) throws PalioException {
        return getRegion(_current.get().getPregionsOrgConnector(), name);
    }

    public final PRegion getRegion(String connectorName, Long ID) throws PalioException {
        Connector connector = pregionsConnector;        
        if (connectorName != null) {
            connector = getOrgConnector(connectorName);
        } else {
            connector = _current.get().getPregionsOrgConnector();
        }        
        return getRegion(connector, ID);
    }    
    
    public final PRegion getRegion(String connectorName, String name) throws PalioException {
        Connector connector = pregionsConnector;        
        if (connectorName != null) {
            connector = getOrgConnector(connectorName);
        } else {
            connector = _current.get().getPregionsOrgConnector();
        }        
        return getRegion(connector, name);
    }    
    
    /**
     * Regions follow the same pattern as roles, including the unconditional cache.
     */
    private final PRegion getRegion(Connector connector, Long ID) throws PalioException {
        Map cache = pRegions;
        Set lock = askingRegions;        
        if (connector != pregionsConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapRegions, connectorName, RegionsSize);
            lock = getSet(mapAskingRegions, connectorName);
        }
        return (PRegion) getElement(connector, cache, lock, REGION, ID);
    }        
    
    private final PRegion getRegion(Connector connector, String name) throws PalioException {
        Map cache = pRegionNames;
        Set lock = askingRegionNames;
        if(connector != pregionsConnector) {
            String connectorName = connector.getName();
            cache = getMap(mapRegionNames, connectorName, RegionsSize);
            lock = getSet(mapAskingRegionNames, connectorName);
        }
        return (PRegion) getElement(connector, cache, lock, REGION_NAME, name);
    }
    
    public final PRegion getCachedRegion(Long ID, String connector) {
        Map cache = pRegions;
        if (connector != null) {
            cache = mapRegions.get(connector);
        }
        if (cache == null) {
            return null;
        }
        return (PRegion) getCachedElement(cache, ID);
    }

    public final PRegion getCachedRegion(String name, String connector) {
        Map cache = pRegionNames;
        if (connector != null) {
            cache = mapRegionNames.get(connector);
        }
        if (cache == null) {
            return null;
        }
        return (PRegion) getCachedElement(cache, name);
    }    

    // CACHE ***********************************************************************************
    public final boolean isShared() {
        return shared;
    }

    /**
     * A null connector name means the default session map; a named map is created if missing.
     */
    public void addToCache(PSession session, Long ID, String connectorName) {
        if (connectorName != null) {
            getMap(mapSessions, connectorName, SessionsSize).put(ID, session);
        } else {
            pSessions.put(ID, session);
        }
    }

    public void removeCacheSession(Long ID, String connectorName) {
        if (connectorName != null) {
            Map sessions = mapSessions.get(connectorName);
            if (sessions != null) {
                sessions.remove(ID);
            }
        } else {
            pSessions.remove(ID);
        }
    }

    /**
     * Writes both the ID and login maps, so lookups by either key hit afterwards; a named
     * connector's maps are created if missing.
     */
    public void addToCache(PUser user, Long ID, String userName, String connectorName) {
        if (connectorName != null) {
            getMap(mapUsers, connectorName, UsersSize).put(ID, user);
            getMap(mapUserNames, connectorName, UsersSize).put(userName, user);
        } else {
            pUsers.put(ID, user);
            pUserNames.put(userName, user);
        }
    }

    /**
     * The new login is added before the old one is removed, so a lookup by the new login never
     * misses in between. For a named connector the name map must already exist.
     */
    public void changeCacheUserName(PUser user, String oldLogin, String newLogin, String connectorName) {
        if (connectorName != null) {
            Map userNames = mapUserNames.get(connectorName);
            userNames.put(newLogin, user);
            userNames.remove(oldLogin);
        } else {
            pUserNames.put(newLogin, user);
            pUserNames.remove(oldLogin);
        }
    }

    /**
     * For a named connector both maps must already exist; a null connector name uses the default
     * maps.
     */
    public void removeCacheUser(Long ID, String userName, String connectorName) {
        if (connectorName != null) {
            Map users = mapUsers.get(connectorName);
            users.remove(ID);
            Map userNames = mapUserNames.get(connectorName);
            userNames.remove(userName);
        } else {
            pUsers.remove(ID);
            pUserNames.remove(userName);
        }
    }

    /**
     * Named connectors get their maps created on demand, so this can be the first write for a
     * connector.
     */
    public void addToCache(PRole elem, Long ID, String name, String connectorName) throws PalioException {
        if (connectorName != null) {
            getMap(mapRoles, connectorName, RolesSize).put(ID, elem);
            getMap(mapRoleNames, connectorName, RolesSize).put(name, elem);
        } else {
            pRoles.put(ID, elem);
            pRoleNames.put(name, elem);
        }
    }    
    
    public void addToCache(PRegion elem, Long ID, String name, String connectorName) throws PalioException {
        if (connectorName != null) {
            getMap(mapRegions, connectorName, RegionsSize).put(ID, elem);
            getMap(mapRegionNames, connectorName, RegionsSize).put(name, elem);
        } else {
            pRegions.put(ID, elem);
            pRegionNames.put(name, elem);
        }
    }
    
    /**
     * Chooses the maps from the user's own connector. For a non-default connector both
     * per-connector maps must already exist, since they are read with get and not created.
     */
    public void addToCache(PUser user, Long ID, String name) throws PalioException {
        Connector conn = user.getConnector();
        if (conn == pusersConnector) {
            pUsers.put(ID, user);
            pUserNames.put(name, user);
        } else {
            mapUsers.get(conn.getName()).put(ID, user);
            mapUserNames.get(conn.getName()).put(name, user);
        }
    }
    
    /**
     * For a non-default connector the per-connector session map must already exist.
     */
    public void addToCache(PSession session, Long ID) throws PalioException {
        Connector conn = session.getConnector();
        if (conn == psessionsConnector) {
            pSessions.put(ID, session);
        } else {
            mapSessions.get(conn.getName()).put(ID, session);
        }
    }
    
    public void addToCache(PPriv elem, Long ID, String name) throws PalioException {
        pPrivs.put(ID, elem);
        pPrivNames.put(name, elem);
    }
    
    public void addToCache(PTreeType elem, Long ID) throws PalioException {
        pTreeTypes.put(ID, elem);
    }
    
    public void addToCache(PPage elem, Long ID) throws PalioException {
        pPages.put(ID, elem);
    }
    
    public void addToCache(PObject elem, Long ID) throws PalioException {
        pObjects.put(ID, elem);
    }
    
    public void addToCache(PMedia elem, Long ID) throws PalioException {
        pMedia.put(ID, elem);
    }
    
    public void addToCache(PMimeType elem, Long ID) throws PalioException {
        pMimeTypes.put(ID, elem);
    }
    
    /**
     * Returns a new list of live sessions from the default and all per-connector caches; dead
     * sessions still cached are skipped.
     */
    public final LinkedList<PSession> getActiveSessions() {
        LinkedList<PSession> sessions = new LinkedList<PSession>();
        for (PSession session: pSessions.values()) {
            if (session != null && session.isAlive()) {
                sessions.add(session);
            }
        }
        for(Map<Long, PSession> maps : mapSessions.values()) {
            for (PSession session: maps.values()) {
                if (session != null && session.isAlive()) {
                    sessions.add(session);
                }
            }
        }
        return sessions;
    }

    public long getSessionTimeoutInMillis() {
        return sessionTimeoutInMillis;
    }

    public Long getSessionTimeout() {
        return sessionTimeOut;
    }
    
    /**
     * A null argument leaves both values unchanged; otherwise minutes become milliseconds, so 20
     * gives 1,200,000. Unlike the constructor, zero or negative values are stored as given.
     */
    public void setSessionTimeout(Long timeout) {
        if (timeout != null) {
            sessionTimeOut = timeout;
            sessionTimeoutInMillis = timeout * 60000L;
        }
    }
    
    public Long getSessionMaxDuration() {
        return sessionMaxDuration;
    }
    
    /**
     * Same rule for the maximum duration: 90 gives 5,400,000 ms.
     */
    public void setSessionMaxDuration(Long maxDuration) {
        if (maxDuration != null) {
            sessionMaxDuration = maxDuration;
            sessionMaxDurationInMillis = maxDuration * 60000L;
        }
    }
    
    public Long getMaxFailedLogins() {
        return maxFailedLogins;
    }

    public void setMaxFailedLogins(Long maxFailedLogins) {
        this.maxFailedLogins = maxFailedLogins;
    }

    public boolean isSessionStoreRegion() {
        return sessionStoreRegion;
    }

    public long getSessionMaxDurationInMillis() {
        return sessionMaxDurationInMillis;
    }

    /**
     * Users, user names and sessions add the sizes of every per-connector map to the default map;
     * other types count only the default map, and an unknown code gives -1.
     */
    public final int getCacheSize(int elemType) {
        switch (elemType) {
            case PAGE:
                return pPages.size();
            case OBJECT:
                return pObjects.size();
            case MEDIA:
                return pMedia.size();
            case MIME_TYPE:
                return pMimeTypes.size();
            case ROLE:
                return pRoles.size();
            case ROLE_NAME:
                return pRoleNames.size();
            case PRIV:
                return pPrivs.size();
            case PRIV_NAME:
                return pPrivNames.size();
            case REGION:
                return pRegions.size();
            case REGION_NAME:
                return pRegionNames.size();
            case USER: {
                int size = pUsers.size();
                if (mapUsers.size() > 0) {
                    for (Map val : mapUsers.values()) {
                        size += val.size();
                    }
                }
                return size;
            }
            case USER_NAME: {
                int size = pUserNames.size();
                if (mapUserNames.size() > 0) {
                    for (Map val : mapUserNames.values()) {
                        size += val.size();
                    }
                }
                return size;
            }
            case SESSION: {
                int size = pSessions.size();
                if (mapSessions.size() > 0) {
                    for (Map val : mapSessions.values()) {
                        size += val.size();
                    }
                }
                return size;
            }
            case TREE_TYPE:
                return pTreeTypes.size();
        }
        return -1;
    }

    /**
     * Shuts down in reverse order of start-up: listeners and the cluster port first, then connectors, stepping the
     * state down at each stage. An instance that never reached DATABASE has no connector map, and
     * the state check keeps this from touching it.
     */
    public final void close() {
    	if (state.get().isEqualOrHigherThan(InstanceLifeCycleState.READY)) {
        	for (PalioListener listener : listeners.values()) {
                listener.close();
            }
        	// Closing the cluster port is best-effort: an IOException is logged and shutdown
        	// continues.
        	if (cluster != null) {
        	    try {
        	        cluster.getListener().close();
        	    } catch (IOException e) {
        	        Logger.error(this, "Cannot close the cluster port", e);
        	    }
        	}
        	state.set(InstanceLifeCycleState.DATABASE);
        }
        // After the first block the state is DATABASE, so an instance that was READY or RUNNING
        // also closes its connectors in the same call.
        if (state.get().isEqualOrHigherThan(InstanceLifeCycleState.DATABASE)) {
        	for (Connector connector : connectors.values()) {
                connector.close();
            }
        	state.set(InstanceLifeCycleState.CONFIGURED);
        }
    }

    /**
     * Drops the code, media, mime type, privilege, role and region caches, including per-connector
     * role and region maps, and the compiled Groovy classes; user and session caches are kept. A
     * cluster is told to clear too, then listeners get a REFRESH event.
     */
    public final void clear() {
        pTreeTypes.clear();
        pObjects.clear();
        if (groovyEngine != null) {
            try {
                groovyEngine.clearCache();
            } catch (PalioException e) {
                Logger.error(this, "Cannot drop cached groovy classes", e);
            }
        }
        pPages.clear();
        pMedia.clear();
        pMimeTypes.clear();
        pPrivs.clear();
        pPrivNames.clear();
        pRoles.clear();
        pRoleNames.clear();
        pRegions.clear();
        pRegionNames.clear();
        mapRoles.clear();
        mapRoleNames.clear();
        mapRegions.clear();
        mapRegionNames.clear();

        if (cluster != null) {
            cluster.sendClearCache();
        }
        invokeListeners(new InstanceEvent(this, InstanceEvent.Type.REFRESH));
    }
    
    /**
     * Meant for the end of a thread's work: it fires the Current's finish event, lets pooled
     * connectors release what they hold for this thread and unbinds the Current, which would
     * otherwise stay on a reused thread.
     */
    public void clearThreadResources() {
    	Current current = getCurrent();
    	if(current != null) {
    		current.fireExecutionFinished();
    	}
        for (Connector conn : connectors.values()) {
            if (conn instanceof PooledConnector) {
                ((PooledConnector)conn).clearThreadResources();
            }
        }
        setCurrent(null);
    }

    /**
     * With an ID, removes the element from the ID map and its indexed value from the name map,
     * returning the element or null; a null ID empties both maps and returns null.
     */
    private PIndexedElement clear(Map cacheID, Map cacheName, Long ID) {
        if (ID != null) {
            PIndexedElement elem = (PIndexedElement) cacheID.remove(ID);
            if (elem != null) {
                cacheName.remove(elem.getIndexedValue());
            }
            return elem;
        } else {
            cacheID.clear();
            cacheName.clear();
            return null;
        }
    }
    
    /**
     * Batch form; IDs not in the ID map are skipped.
     */
    private void clear(Map cacheID, Map cacheName, Collection<Long> IDs) {
        for (Long ID: IDs) {
        	PIndexedElement elem = (PIndexedElement) cacheID.remove(ID);
            if (elem != null) {
                cacheName.remove(elem.getIndexedValue());
            }
        }
    }

    /**
     * Evicts one element, or all of a type when ID is null. For roles, regions, users and sessions
     * the maps come from the thread's Current map name, with the defaults when there is none. Only
     * page and object evictions leave the switch through break, so only they are sent to the
     * cluster and passed to elementChanged; every other type returns right after evicting.
     */
    public final void clear(int elemType, Long ID) {
        switch (elemType) {
            case PAGE:// 1
                if (ID != null) {
                    pPages.remove(ID);
                    elementByCodeCache.clearCache(PAGE, ID);
                } else {
                    pPages.clear();
                    elementByCodeCache.clearCache(PAGE);
                }
                break;
            case OBJECT:// 2
                if (ID != null) {
                    pObjects.remove(ID);
                    elementByCodeCache.clearCache(OBJECT, ID);
                } else {
                    pObjects.clear();
                    elementByCodeCache.clearCache(OBJECT);
                }


                // The Groovy engine returns the IDs of objects whose compiled classes it dropped
                // along with this one; those objects are evicted too, so the next lookup loads
                // them again.
                try {
                    if (groovyEngine != null) {
                        if (ID != null) {
                            Set<Long> toClear = groovyEngine.clearCache(Collections.singleton(ID));
                            for (Long val: toClear) {
                                pObjects.remove(val);
                            }
                        } else {
                            groovyEngine.clearCache();
                        }
                    }
                } catch (PalioException e) {
                    Logger.error(this, "Cannot drop cached groovy classes", e);
                }
                break;
            case MEDIA:// 3
                if (ID != null) {
                    pMedia.remove(ID);
                    elementByCodeCache.clearCache(MEDIA, ID);
                } else {
                    pMedia.clear();
                    elementByCodeCache.clearCache(MEDIA);
                }
                return;
            case MIME_TYPE:// 4
                if (ID != null) {
                    pMimeTypes.remove(ID);
                } else {
                    pMimeTypes.clear();
                }
                return;
            case ROLE: {// 5
                Current current = getCurrent();
                String mapName = null;
                if (current != null) {
                    mapName = current.getRoleMap();
                }
                Map<Long, PRole> roles;
                Map<String, PRole> roleNames;
                if (mapName == null) {
                    roles = pRoles;
                    roleNames = pRoleNames;
                } else {
                    roles = mapRoles.get(mapName);
                    roleNames = mapRoleNames.get(mapName);
                }
                // The removed role gets setUsersPrivsMustBuild; with a null ID nothing is
                // returned, so no role is flagged.
                PRole role = (PRole) clear(roles, roleNames, ID);
                if (role != null) {
                    role.setUsersPrivsMustBuild();
                }
                return;
            }
            case PRIV: {
                clear(pPrivs, pPrivNames, ID);
                if (ID != null) {
                    elementByCodeCache.clearCache(PRIV, ID);
                } else {
                    elementByCodeCache.clearCache(PRIV);
                }
                return;
            }
            case REGION: {
                Current current = getCurrent();
                String mapName = null;
                if (current != null) {
                    mapName = current.getRegionMap();
                }
                Map<Long, PRegion> regions;
                Map<String, PRegion> regionNames;
                if (mapName == null) {
                    regions = pRegions;
                    regionNames = pRegionNames;
                } else {
                    regions = mapRegions.get(mapName);
                    regionNames = mapRegionNames.get(mapName);
                }
                clear(regions, regionNames, ID);
                return;
            }
            case USER: {
                Current current = getCurrent();
                String mapName = null;
                if (current != null) {
                    mapName = current.getUserMap();
                }
                Map<Long, PUser> users;
                Map<String, PUser> userNames;
                if (mapName == null) {
                    users = pUsers;
                    userNames = pUserNames;
                } else {
                    users = mapUsers.get(mapName);
                    userNames = mapUserNames.get(mapName);
                }
                clear(users, userNames, ID);
                return;
            }
            // Sessions have no name map, so only the ID map is touched.
            case SESSION: {
                Current current = getCurrent();
                String mapName = null;
                if (current != null) {
                    mapName = current.getSessionMap();
                }
                Map<Long, PSession> sessions;
                if (mapName == null) {
                    sessions = pSessions;
                } else {
                    sessions = mapSessions.get(mapName);
                }
                if (ID != null) {
                    sessions.remove(ID);
                } else {
                    sessions.clear();
                }
                return;
            }
            case TREE_TYPE:
                if (ID != null) {
                    pTreeTypes.remove(ID);
                    elementByCodeCache.clearCache(TREE_TYPE, ID);
                } else {
                    pTreeTypes.clear();
                    elementByCodeCache.clearCache(TREE_TYPE);
                }
                return;
            default:
                throw new RuntimeException("No such element type to clear");
        }
        if (cluster != null) {
            cluster.sendClearCache(elemType, ID);
        }
        elementChanged(elemType, ID);
    }    
    
    /**
     * Batch eviction. Pages, media, tree types, roles, regions, users and sessions are cleared one
     * ID at a time through clear(int, Long); objects are evicted together so the Groovy engine
     * gets all IDs in one call. Pages, objects, tree types, mime types and unknown codes reach the
     * end of the method, where the batch goes to the cluster and each ID to elementChanged.
     */
    public final void clear(int elemType, Collection<Long> IDs) {
        switch (elemType) {
            case PAGE:// 1
                for (Long ID : IDs) {
                    clear(PAGE, ID);
                }
                break;
            case OBJECT:// 2
                for (Long ID : IDs) {
                    pObjects.remove(ID);
                }                
                
                try {
                    if (groovyEngine != null) {
                        Set<Long> toClear = groovyEngine.clearCache(IDs);
                        for (Long val: toClear) {
                            pObjects.remove(val);
                        }
                    }
                } catch (PalioException e) {
                    Logger.error(this, "Cannot drop cached groovy classes", e);
                }
                
                break;
            case MEDIA:// 3
                for (Long ID : IDs) {
                    clear(MEDIA, ID);
                }
                return;
            case TREE_TYPE:
                for (Long ID : IDs) {
                    clear(TREE_TYPE, ID);
                }
                // bez break: przechodzi dalej do MIME_TYPE
            case MIME_TYPE:// 4
                for (Long ID: IDs) {
                    pMimeTypes.remove(ID);
                }                
                break;
            case ROLE:// 5
                if (IDs != null) {
                    for (Long ID : IDs) {
                        clear(ROLE, ID);
                    }
                }
                return;
            case PRIV:
                clear(pPrivs, pPrivNames, IDs);
                return;
            case REGION:
                if (IDs != null) {
                    for (Long ID : IDs) {
                        clear(REGION, ID);
                    }
                }
                return;
            case USER: {
                if (IDs != null) {
                    for (Long ID : IDs) {
                        clear(USER, ID);
                    }
                }
                return;
            }
            case SESSION:
                if (IDs != null) {
                    for (Long ID : IDs) {
                        clear(SESSION, ID);
                    }
                }
                return;
            default:
                break;
        }
        if (cluster != null) {
            cluster.sendClearCache(elemType, IDs);
        }
        for (Long ID : IDs) {
            elementChanged(elemType, ID);
        }
    }

    // login
    public final PSession login(String userConnector, String sessionConnector,
            String userName, String password, String clientIP, Map<String, String> headers,
            PSession session) throws PalioException {
        return login(userConnector, sessionConnector, userName, password, clientIP, headers, session, null);
    }

    /**
     * Resolves the users connector by name or uses the default one, loads the user by login and
     * lets the user perform the login. A null new session from the user means the given session is
     * kept. A PalioException with a non-zero code reaches the caller; code-0 exceptions, runtime
     * exceptions and an unknown login all end in PalioException code 3, BadLogin.
     */
    public final PSession login(String userConnector, String sessionConnector,
            String userName, String password, String clientIP, Map<String, String> headers,
            PSession session, Long region) throws PalioException {
        try {
            Connector userConn;
            if (userConnector != null) {
                userConn = getOrgConnector(userConnector);
            } else {
                userConn = pusersConnector;
            }
            PUser user = getUser(userConn, userName);
            if (user != null) {
                PSession newSession = user.login(password, clientIP, region, headers, session, maxFailedLogins, sessionConnector);
                return (newSession != null) ? newSession : session;
            }
        } catch (PalioException e) {
        	if(e.getCode() != 0) {
        		throw e;
        	} else {
                Logger.error(this, "BadLogin", e);
        	}
        } catch (NullPointerException n) {
            Logger.error(this, "BadLogin - NullPointerException", n);
        } catch (RuntimeException n) {
            Logger.error(this, "BadLogin - RuntimeException", n);
        }
        throw new PalioException(3, "BadLogin");
    }
        
    /**
     * Removes dead and null entries in place through the map's iterator and collects live sessions
     * past their timeout into the caller's list.
     */
    private void checkSessions(Collection<PSession> sessionsToKill, ConcurrentHashMap<Long, PSession> cache) throws PalioException {
        Iterator<PSession> iter = cache.values().iterator();
        while (iter.hasNext()) {
            PSession session = (PSession) iter.next();
            if (session != null) {
                if (!session.isAlive()) {
                    iter.remove();
                } else if (session.isTimeOut()) {
                    sessionsToKill.add(session);
                }
            } else {
                iter.remove();
                Logger.fatal("Found null session, Instance: " + name);
            }
        }
    }
    
    /**
     * Scheduled every 60,000 ms from switchToRunning. Logout runs only after every cache has been
     * scanned, not while an iterator is open. The per-connector maps are cast to
     * ConcurrentHashMap, which holds because getMap creates them as such.
     */
    public void checkSessions() throws PalioException {
        Collection<PSession> sessionsToKill = new ArrayList<PSession>(512);
        Collection<Map<Long, PSession>> caches = mapSessions.values();
        checkSessions(sessionsToKill, pSessions);
        for (Map<Long, PSession> cache : caches) {
            checkSessions(sessionsToKill, (ConcurrentHashMap<Long, PSession>) cache);
        }
        for (PSession aSessionsToKill : sessionsToKill) {
            aSessionsToKill.logout();
        }

    }

    /**
     * Drops users with no sessions from the ID map and removes their getName entry from the name
     * map; null entries are removed and logged as fatal.
     */
    public void checkUsers(Map cache, Map cacheNames) {
        PUser user;
        Iterator iter = cache.values().iterator();
        while (iter.hasNext()) {
            user = (PUser)iter.next();
            if (user != null) {
                if (user.getSessionsCount() == 0) {
                    iter.remove();
                    cacheNames.remove(user.getName());
                }
            } else {
                iter.remove();
                Logger.fatal("Found null user, Instance: " + name);
            }
        }    
    }
    
    /**
     * Scheduled every 60,000 ms. Each per-connector user map is paired with the name map of the
     * same connector name.
     */
    public void checkUsers() {
        checkUsers(pUsers, pUserNames);
        for(Map.Entry<String, Map<Long, PUser>> cache : mapUsers.entrySet()) {
            Map<String, PUser> cacheNames = mapUserNames.get(cache.getKey());
            checkUsers(cache.getValue(), cacheNames);
        }        
    }
    
    /**
     * Starts a new thread per call rather than using a pool; anything the target throws is logged
     * with the title.
     */
    public void asynchronicRun(final String title, final Runnable target) {
        final Instance instance = this;
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    target.run();
                } catch (Throwable e) {
                    Logger.error(instance, "asynchronicRun - " + title, e);
                }
            }
        }, "jPALIO - " + name + " - asynchronicRun - " + title);
        task.start();
    }

    private final ConcurrentHashMap<String, QueueExecutor> queueExecutors = new ConcurrentHashMap<String, QueueExecutor>();

    /**
     * One QueueExecutor per queue name, created and started once under the map's monitor after an
     * unlocked check; tasks for a name run through that executor. Executors are never removed
     * here.
     */
    public void executeQueue(String queueName, QueueRunnable r) {
        QueueExecutor executor = (QueueExecutor)queueExecutors.get(queueName);
        if (executor == null) {
            synchronized (queueExecutors) {
                executor = queueExecutors.get(queueName);
                if (executor == null) {
                    executor = new QueueExecutor(queueName, this);
                    queueExecutors.put(queueName, executor);
                    executor.start();
                }
            }
        }
        executor.addTask(r);
    }

    /**
     * Maps a privilege ID to the roles that grant it plus all their ancestors, for the default
     * roles connector; mapRolesHierarchy holds the same per connector name.
     */
    private final ConcurrentHashMap<String, Map<Long, List<Long>>> mapRolesHierarchy = new ConcurrentHashMap<String, Map<Long, List<Long>>>();
    private final Map<Long, List<Long>> privsToRolesHierarchy = new ConcurrentHashMap<Long, List<Long>>(PrivsSize);

    /**
     * Empties the given map, then for every role of the connector takes the role plus its
     * ancestors and adds that list to each privilege the role grants, combining with a list
     * already stored via CollectionUtils.sum. Example: role 5 with parent 2 grants privilege 9 and
     * role 7 without parent grants it too, so privilege 9 maps to the combination of [5, 2] and
     * [7]. Ancestors are read through getRole, which uses the thread's Current.
     */
    public void rebuildPrivsToRolesHierarchy(Map cache, String connectorName, Connector connector) throws PalioException {
        cache.clear();
        Iterator it;
        for (Object o: connector.getAsPalioConnector().getAllRoles(connector)) {
            PRole prole = (PRole)o;
            List<Long> roleHierarchy = getRoleHierarchy(prole.getID());
            it = prole.getPrivsIterator();
            while (it.hasNext()) {
                Long currentPriv = (Long) it.next();
                if (!cache.keySet().contains(currentPriv)) { // jeszcze nie obsłużony
                    cache.put(currentPriv, roleHierarchy);
                } else { // priv już obsłużony - łączymy listy ról
                    LinkedList sum = new LinkedList(CollectionUtils.sum((List<Long>) cache.get(currentPriv), roleHierarchy));
                    cache.put(currentPriv, sum);
                }
            }
        }
    }

    /**
     * Clears the default map and every per-connector map, whereas clearPrivsToRolesHierarchy
     * clears only the one for the thread's role map name.
     */
    public void clearPrivsToRolesHierarchyAll() {
        privsToRolesHierarchy.clear();
        for (Map cache: mapRolesHierarchy.values()) {
            cache.clear();
        }
    }

    public void clearPrivsToRolesHierarchy() {
        Map cache = privsToRolesHierarchy;
        Current current = _current.get();
        if (current != null) {
            String connectorName = current.getRoleMap();
            if (connectorName != null) {
                cache = getMap(mapRolesHierarchy, connectorName, PrivsSize);
            }
        }
        cache.clear();
    }

    /**
     * Needs a bound Current. An empty map is treated as not built and rebuilt on the spot; a
     * privilege no role grants gives an empty immutable list.
     */
    public List<Long> getPrivRolesHierarchy(Long privID) throws PalioException {
        Current current = _current.get();
        String connectorName = current.getRoleMap();
        Map<Long, List<Long>> cache = privsToRolesHierarchy;
        if (connectorName != null) {
            cache = getMap(mapRolesHierarchy, connectorName, PrivsSize);
        }        
        if (cache.isEmpty()) {
            rebuildPrivsToRolesHierarchy(cache, connectorName, current.getProlesOrgConnector());
        }
        List<Long> roles = cache.get(privID);
        if (roles == null) {
            roles = Collections.emptyList();
        }
        return roles;
    }    
    
    public Collection getPPrivs() {
        return pPrivs.values();
    }

    // zwraca role wraz z cała hierarchią jej rodziców
    public List<Long> getRoleHierarchy(Long roleID) throws PalioException {
        // Walks parent IDs through getRole until a role has no parent: role 5 with parent 2, whose
        // parent is null, gives [5, 2]. The first entry is always the given ID itself.
        PRole parentRole;
        LinkedList<Long> roles = new LinkedList();
        roles.add(roleID); // główna rola
        parentRole = getRole(roleID);
        Long currentRole = parentRole.getParentID();
        //wrzucamy w roles całą hierarchię rodziców
        while (currentRole != null) {
            roles.add(currentRole);
            currentRole = getRole(currentRole).getParentID();
        }
        return roles;
    }

    /**
     * Puts each element under its own ID, replacing any cached entry.
     */
    private <E extends PElement>
    void putElementsToCache(Map<Long, E> cache, Collection<E> elements) {
        for (E element: elements) {
            cache.put(element.getID(), element);
        }
    }

    /**
     * Fills the page, privilege and object caches from the palio connector whatever the cache
     * flags say, preloads code lookups for tree types, objects and pages, then precompiles every
     * object. Compilation runs with a temporary Current bound to the thread and each object
     * registered as the execution context; a failing object is logged and skipped, and the Current
     * is unbound at the end even on error.
     */
    public void preloadCode() throws PalioException {
        putElementsToCache(pPages, getPalioConnector().getAllPages());
        putElementsToCache(pPrivs, getPalioConnector().getAllPrivs());

        Collection<PObject> allObjects = getPalioConnector().getAllObjects();
        putElementsToCache(pObjects, allObjects);

        getElementByCodeCache().preload(TREE_TYPE);
        getElementByCodeCache().preload(OBJECT);
        getElementByCodeCache().preload(PAGE);

        Current current = new Current(this);
        setCurrent(current);
        try {
            for (PObject object: allObjects) {
                try {
                    current.addObjectExecutionContext(new ObjectExecutionContext(object, null));
                    object.precompile();
                } catch (PalioException e) {
                    Logger.error(
                            this,
                            "Error during object compilation in preload mode (id = " +
                                    object.getID() + ", code = " + object.getCode() + "): ", e
                    );
                }
            }
        } finally {
            current.removeObjectExecutionContext();
            setCurrent(null);
        }
    }

    /**
     * Fills the media cache and media code lookups regardless of cacheMedia.
     */
    public void preloadMedia() throws PalioException {
        putElementsToCache(pMedia, getPalioConnector().getAllMedia());
        getElementByCodeCache().preload(MEDIA);
    }

    /**
     * A missing VERSION property reads as 0.0.0.
     */
    public String getDatabaseVersion() {
        String version = configProperties.getProperty("VERSION");
        return (version == null) ? "0.0.0" : version;
    }

    public int getCompatible() {
        return compatible;
    } 
   
    /**
     * In-memory login-to-password map filled by registerAdmin; isAdminUser compares the stored
     * string with equals, and an unregistered login gives false.
     */
    private final ConcurrentHashMap<String,String> adminUsers=new ConcurrentHashMap<String,String>(1);

    public void registerAdmin(String login,String password) {
        adminUsers.put(login, password);
    }

    public String getAdminPassword(String login) {
        return adminUsers.get(login);
    }
    
    public boolean isAdminUser(String login, String password) {
        
        if(!adminUsers.containsKey(login)) {
            return false;
        }
        
        String _password=adminUsers.get(login);
        
        return _password.equals(password);
        
        
    }
    
    /**
     * Connected once by registerVersionSource; synchronize queries versions, files and contents
     * through it.
     */
    private ConnectableContext versionerSource=new ConnectableContext(VersionerMetaData.getInstance());
    private SynchronizationConfig synchronizationConfig;
    /**
     * Epoch start, used as the last synchronization date when none is stored, so any release
     * counts as newer.
     */
    private final Date DEFAULT_LAST_SYNCHRONIZATION_DATE= new Date(0);
    private Date nextSyncTaskStartDate;
    private Date lastSynchronizationDate;
    private final String SYNCHRONIZATION_LOG_NAME="synchronization";
    
    
    /**
     * Stored with minute precision in the dd-MM-yyyy H:mm pattern, in the in-memory properties and
     * in the database configuration, while the field keeps the full date.
     */
    private void setLastSynchronizationDate(Date lastSyncDate) throws PalioException {
        String lastSyncDateString= new SimpleDateFormat("dd-MM-yyyy H:mm").format(lastSyncDate);
        configProperties.setProperty("LAST_SYNCHRONIZATION_DATE", lastSyncDateString);
        getPalioConnector().setConfig("LAST_SYNCHRONIZATION_DATE", lastSyncDateString);
        this.lastSynchronizationDate=lastSyncDate;
    }
    
    /**
     * Parsed once from the LAST_SYNCHRONIZATION_DATE property and then kept in memory; null when
     * the property is absent.
     */
    private Date getLastSynchronizationDate() throws ParseException {
        if (lastSynchronizationDate==null) {
            String lastSyncDateString= configProperties.getProperty("LAST_SYNCHRONIZATION_DATE");
            if (lastSyncDateString!=null) {
                lastSynchronizationDate=new SimpleDateFormat("dd-MM-yyyy H:mm").parse(lastSyncDateString);
            }
        }
        return lastSynchronizationDate;
    }
    
    /**
     * Connects the versioner source, which must not be connected yet. With a configuration it
     * checks that the external log connector exists, computes the first run time, seeds the last
     * synchronization date, creates the log table when external logging is on, and schedules
     * synchronize every 60,000 ms.
     */
    public void registerVersionSource(OmeaContext source, SynchronizationConfig synchronizationConfig) throws PalioException, ParseException {
        assert !versionerSource.isConnected();
        versionerSource.connect(source);
        
        if (synchronizationConfig!=null) {
            if((synchronizationConfig.getExternalLogging() && !this.connectors.containsKey(synchronizationConfig.getLogConnectorName()))) {
                throw new PalioException("Synchronization log connector doesnt exist");
            }
            
            //ustawienie czasu następnego startu na podstawie rzeczywistego
            
            Long diff =System.currentTimeMillis()-synchronizationConfig.getStartDate().getTime();
            // The next start is the first interval boundary after now: start 10:00, interval one
            // hour, now 12:30 gives 2 whole intervals plus 1, so 13:00. A start date in the future
            // is used as is.
            if (diff>0) {
               Long numberOfIntervalsFromTheStartIntervals=diff/synchronizationConfig.getInterval()+1;
               nextSyncTaskStartDate=new Date(synchronizationConfig.getStartDate().getTime() + numberOfIntervalsFromTheStartIntervals*synchronizationConfig.getInterval());          
            }
            else {
              nextSyncTaskStartDate=new Date(synchronizationConfig.getStartDate().getTime());
            }
            if (getLastSynchronizationDate()==null) {
                setLastSynchronizationDate(DEFAULT_LAST_SYNCHRONIZATION_DATE);
            }
            if (synchronizationConfig.getExternalLogging()) {
                // The log connector is fetched twice under two interfaces, so the configured
                // connector must satisfy both casts.
                SQLConnectable conn = (SQLConnectable)getConnector(synchronizationConfig.getLogConnectorName());
                SQLPalioConnector logConnector = (SQLPalioConnector)getConnector(synchronizationConfig.getLogConnectorName());
                SynchronizationLoggingFactory synchronizationLoggingFactory = new SynchronizationLoggingFactory();
                SQLBatch sqlBatch = new SQLBatch();
                // The log table script runs in one transaction; any failure rolls back, ends the
                // transaction and is rethrown, so registration stops before synchronize is
                // scheduled.
                synchronizationLoggingFactory.generateLiveUpdateScript(logConnector, sqlBatch, true, 1000, 1000, new ScriptGenerationConfiguration());
                conn.transactionStart();
                try {
                    for(String query: sqlBatch.getSqls()) {
                        Logger.info(this, query);
                        conn.write(query);
                    }
                }
                catch(Throwable t) {
                    conn.rollback();
                    conn.transactionStop();
                    throw t;
                }
                conn.commit();
                conn.transactionStop();
            }
            this.synchronizationConfig=synchronizationConfig;          
            PalioServer.registerMethod(this, "synchronize", this, 60000L);
        }
    }
    
    public void registerVersionSource(OmeaContext source) throws PalioException, ParseException {
        registerVersionSource(source, null);
    }
    
    /**
     * Returns the given folders followed by all their descendants, found level by level: folder A
     * with children B and C, where B has child D, gives [A, B, C, D]. An empty input returns an
     * empty list and ends the recursion.
     */
    private Collection<OmeaObjectId> addChildren( OmeaContext versionerOmeaContext,Collection<OmeaObjectId> sourceCollection) throws OmeaException {
        Collection<OmeaObjectId> tempSourceCollection = new ArrayList<>();
        tempSourceCollection.addAll(sourceCollection);
        if (tempSourceCollection.size() > 0) {
            QueryResult oneBranchResult;
            oneBranchResult = versionerOmeaContext.select(Queries.refAccessOneOf(VersionerMetaData.versions(), "parent", tempSourceCollection));
            Collection<OmeaObjectId> tempVersionFolders = new ArrayList<>();
            while (oneBranchResult.hasNext()) {
                tempVersionFolders.add(oneBranchResult.next().getId());
            }
            tempVersionFolders = addChildren(versionerOmeaContext, tempVersionFolders);
            tempSourceCollection.addAll(tempVersionFolders);
        }
        return tempSourceCollection;
    }
    //wołane z taska; synchronized, aby nie doszło do równoległych wywołań
    public synchronized void synchronize() throws PalioException {

        // Runs only once the scheduled start has passed; otherwise the 60,000 ms timer call
        // returns without work.
        if (System.currentTimeMillis()>nextSyncTaskStartDate.getTime()) {
        
            Date executionDate = new Date();

            Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Beggining synchronization");
            
            // The appender copies everything logged to the synchronization logger into
            // stringWriterLog, which becomes the log text of the database record; it is removed
            // and closed after the run.
            StringWriter stringWriterLog = new StringWriter();
            Appender appender = new WriterAppender(new PatternLayout(Logger.getDefaultPattern()), stringWriterLog);

            Logger.getLogger(this, SYNCHRONIZATION_LOG_NAME).addAppender(appender);
            
            Boolean succesful = true;
            SQLTransaction sqlTransaction = null;
            Boolean synchronizationStarted =false;
            try {
                Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Gathering informations about remote releases started");
                OmeaContext versionerOmeaContext = getVersionerSource();
                QueryResult q = versionerOmeaContext.select(Queries.all(VersionerMetaData.versions()));// wylistowanie wersji

                // The first version whose name equals the configured branch is taken as the root
                // folder whose subtree is searched.
                QueryResult singleVersion = versionerOmeaContext.select(Queries.isEqual(OmeaFunctions.attribute(VersionerMetaData.versions(), "name"), OmeaFunctions.fixed(synchronizationConfig.getTreeBranch())));
                Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Getting informations about all realeases from main branch "+synchronizationConfig.getTreeBranch());
                OmeaObjectId currentFolder = singleVersion.next().getId();
                Collection<OmeaObjectId> versionFolders = new ArrayList<>();
                versionFolders.add(currentFolder);
                versionFolders = addChildren(versionerOmeaContext, versionFolders);
                Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Informations of all releases from main branch "+synchronizationConfig.getTreeBranch()+" collected");
                
                //releasy wszystkich folderów danej gałęzi
                Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Looking for newest release from main branch "+synchronizationConfig.getTreeBranch());
                QueryResult filesFromBranches = versionerOmeaContext.select(Queries.refAccessOneOf(VersionerMetaData.files(), "version", versionFolders));
                
                // Only files created after the last synchronization date are candidates; the
                // newest of them wins, and its folder name is kept for the log.
                Date maxCreateDate = ((Date) this.getLastSynchronizationDate());
                OmeaObjectId maxId = null;
                String releaseBranchName = "";
                while (filesFromBranches.hasNext()) {
                    OmeaObject oneFile = filesFromBranches.next();
                    Date createDate = (Date) oneFile.getAttribute("create-date");
                    if (createDate.getTime() > maxCreateDate.getTime()) {
                        maxCreateDate = createDate;
                        maxId = oneFile.getId();
                        releaseBranchName = (String) versionerOmeaContext.get(oneFile.getReference("version")).getAttribute("name");
                    }
                }
               if (maxId != null) {
                    synchronizationStarted=true;
                    Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Found newest release "+releaseBranchName+" from "+ new SimpleDateFormat("dd-MM-yyyy H:mm").format(maxCreateDate));
                    // The file's pool key is reused as the key of its content record.
                    Long key = (Long) ((SimplePool.Id) maxId).getKey();
                    // One SQL transaction is opened over the palio connector and every scheduler
                    // connector, each of which must implement DedicatedConnectionSupport; it is
                    // committed only when the whole run succeeds and rolled back otherwise.
                    sqlTransaction = SQLTransaction.start();
                    PalioConnectable pconnector = getPalioConnector();
                    sqlTransaction.addConnector(pconnector);
                    for (Connector c:this.schedulerConnectors.values()) {
                        sqlTransaction.addConnector((DedicatedConnectionSupport)c);
                    }
                    OmeaObject content = versionerOmeaContext.get(VersionerMetaData.contents().getObjectId(key));
                    byte[] data = (byte[]) ((byte[]) content.getAttribute("content"));
                    // Each element type gets its merge option from the synchronization
                    // configuration before the release bytes are imported.
                    PortalImportOptions importOptions = new PortalImportOptions();
                    importOptions.setOptionsFor(PalioMetaData.types(), this.synchronizationConfig.getTypesMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.mimeTypes(), this.synchronizationConfig.getMimeTypeMargeOption());
                    importOptions.setOptionsFor(PalioMetaData.media(), this.synchronizationConfig.getMediaMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.objects(), this.synchronizationConfig.getObjectsMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.pages(), this.synchronizationConfig.getPagesMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.privs(), this.synchronizationConfig.getPrivsMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.pagesPrivs(), this.synchronizationConfig.getPagesPrivsMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.roles(), this.synchronizationConfig.getRolesMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.privsRoles(), this.synchronizationConfig.getPrivsRolesMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.tasks(),this.synchronizationConfig.getTasksMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.tasksGroups(), this.synchronizationConfig.getTasksGroupsMergeOption());
                    importOptions.setOptionsFor(PalioMetaData.globals(), this.synchronizationConfig.getGlobalsMergeOption());
                    
                    Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Starting synchronization on palio connector");
                    PortalImport.doImport(this, data, importOptions);
                    Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Synchronization on palio connector completed");
                    
                    // The update object is found by code through the palio connector and executed
                    // with one argument: the set of connector names, palio plus every scheduler
                    // connector.
                    if (synchronizationConfig.getUpdateObject()!=null)
                    {
                        Set<String> connectorsForObject=new HashSet<>();
                        connectorsForObject.add("palio");
                        schedulerConnectors.values().forEach((c)->connectorsForObject.add(c.getName()));
                        Map tempMap = pconnector.readLineAsMap("SELECT id FROM p_objects where code = ?",new Object[]{synchronizationConfig.getUpdateObject() });
                        PObject objectToExecute = pconnector.getObject((Long)tempMap.get("id"));
                        Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Executing update object code=\""+synchronizationConfig.getUpdateObject()+"\" with connectors: "+String.join(", ", connectorsForObject));
                        objectToExecute.execute(new Object[]{connectorsForObject});
                        Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Execution of object code=\""+synchronizationConfig.getUpdateObject()+"\" completed");
                    }

                    Collection<PRole> rolesOnPalioConnector = pconnector.getAllRoles(this.getPalioOrgConnector());

                    // Roles from the palio connector are copied to each scheduler connector except
                    // one named _p in any letter case. DROP or DROP_INSERT for roles deletes
                    // existing roles; those options for roles or privilege links first strip
                    // privileges. UPDATE_ALL_INSERT updates or creates each role, INSERT and
                    // DROP_INSERT create it, and privileges are then only added, never removed,
                    // when the privilege-link option is UPDATE_ALL_INSERT, INSERT or DROP_INSERT.
                    for (Map.Entry<String, Connector> entry : this.schedulerConnectors.entrySet()) { // entry <-> <"nazwa",conn>
                        if (entry.getKey().toLowerCase().equals("_p")) {
                            continue;
                        }
                        PalioConnectable currentPalioRoleConnector = entry.getValue().getAsPalioConnector(); 
                        PortalImportOptions.MergeOption rolesMergeOptionForConnector = this.synchronizationConfig.getRolesMergeOption(entry.getKey());
                        PortalImportOptions.MergeOption privsRolesMergeOptionForConnector = this.synchronizationConfig.getPrivsRolesMergeOption(entry.getKey());

                        Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Starting synchronization on "+entry.getKey()+" connector");
                        
                        Boolean dropRoles=rolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.DROP) || rolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.DROP_INSERT);
                        Boolean dropPrivs=dropRoles || privsRolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.DROP) || privsRolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.DROP_INSERT);
                        if (dropRoles || dropPrivs) {
                           for (PRole pRole: currentPalioRoleConnector.getAllRoles(entry.getValue())) {
                               if (dropPrivs) {
                                   Iterator<Long> privIt = pRole.getPrivsIterator();
                                   while (privIt.hasNext()) {
                                       pRole.removePriv(privIt.next());
                                   }
                               }
                               if (dropRoles) {
                                   currentPalioRoleConnector.deleteRole(pRole.getID());
                               }
                                
                           }                            
                        }
                        for (PRole roleOnPalioConnector: rolesOnPalioConnector) { // wszystkie role z konektora palio

                            PRole roleOnSchedulerConnector=null;
                            // A role missing on the scheduler connector surfaces as PalioException
                            // and is treated as null.
                            try {
                            roleOnSchedulerConnector =
                            currentPalioRoleConnector.getRole(roleOnPalioConnector.getID(), entry.getValue()); // uaktualnione wersje ról wybranych do aktualizacji
                            } catch (PalioException e) {
                                roleOnSchedulerConnector=null;
                            }
                            if (rolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.UPDATE_ALL_INSERT)) {
                                if (roleOnSchedulerConnector != null) {
                                    currentPalioRoleConnector.updateRole(roleOnPalioConnector.getID(), roleOnPalioConnector.getName(), roleOnPalioConnector.getDisplayName(), roleOnPalioConnector.getDescription(), roleOnPalioConnector.getParentID());
                                } else {
                                    currentPalioRoleConnector.createRole(roleOnPalioConnector.getID(), roleOnPalioConnector.getName(), roleOnPalioConnector.getDisplayName(), roleOnPalioConnector.getDescription(), roleOnPalioConnector.getParentID());                                                                
                                }
                                try {
                                roleOnSchedulerConnector =
                                currentPalioRoleConnector.getRole(roleOnPalioConnector.getID(), entry.getValue()); // uaktualnione wersje ról wybranych do aktualizacji
                                } catch (PalioException e) {
                                    roleOnSchedulerConnector=null;
                                }
                            }
                            else if (rolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.INSERT) || rolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.DROP_INSERT)) {
                                currentPalioRoleConnector.createRole(roleOnPalioConnector.getID(), roleOnPalioConnector.getName(), roleOnPalioConnector.getDisplayName(), roleOnPalioConnector.getDescription(), roleOnPalioConnector.getParentID());
                                try {
                                roleOnSchedulerConnector =
                                currentPalioRoleConnector.getRole(roleOnPalioConnector.getID(), entry.getValue()); // uaktualnione wersje ról wybranych do aktualizacji
                                } catch (PalioException e) {
                                    roleOnSchedulerConnector=null;
                                }
                            }
                            
                            if (roleOnSchedulerConnector!=null && (privsRolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.UPDATE_ALL_INSERT) || privsRolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.INSERT) || privsRolesMergeOptionForConnector.equals(PortalImportOptions.MergeOption.DROP_INSERT))) {
                                
                                Iterator<Long> privIt = roleOnPalioConnector.getPrivsIterator();
                                while (privIt.hasNext()) {
                                    Long privId = privIt.next();
                                    if (!roleOnSchedulerConnector.hasPriv(privId)) {
                                        roleOnSchedulerConnector.addPriv(privId);
                                    }
                                }
                            }

                        }
                        Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Synchronization on "+entry.getValue().getName()+" connector completed");
                    }
                    
                    // Schema is copied from the source connector to every scheduler connector, or
                    // to the palio connector when there are none; the source itself and excluded
                    // connectors are skipped by name, and each generated statement is logged and
                    // written.
                    if (synchronizationConfig.getSynchronizeDatabaseStructure()) {
                        SQLPalioConnector sourceConnector = (SQLPalioConnector)getConnector(synchronizationConfig.getSourceConnector());
                        CustomScriptFactory customScriptFactory = new CustomScriptFactory(sourceConnector);
                        List<SQLPalioConnector> targetConnectors = new LinkedList<>();
                        this.schedulerConnectors.forEach((k,v)->targetConnectors.add((SQLPalioConnector)v));
                        if (targetConnectors.isEmpty()) {
                            targetConnectors.add((SQLPalioConnector)this.getPalioOrgConnector());
                        }
                        Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Starting database structure synchronization from source connector "+sourceConnector.getName());
                        
                        for(SQLPalioConnector targetConnector:targetConnectors) {
                            if (!targetConnector.getName().equals(sourceConnector.getName()) && !synchronizationConfig.isTargetConnectorExcluded(targetConnector.getName())) {
                                Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Starting database structure synchronization on connector "+targetConnector.getName());
                                SQLBatch batch = new SQLBatch();
                                customScriptFactory.generateLiveUpdateScript(targetConnector, batch, true, 1, 1,customScriptFactory.getSystemTableSkipScriptGenerationConfiguration());
                                for (String sql:batch.getSqls()) {
                                    Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Executing query: "+sql);
                                    targetConnector.write(sql);
                                }
                                Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Database structure synchronization on connector "+targetConnector.getName() +" completed");
                            }
                        }
                        Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Database structure synchronization from source connector "+sourceConnector.getName() +" completed");
                    }
                    // The new mark is the release's create date, not the current time, so the next
                    // run looks only for anything newer than this release.
                    setLastSynchronizationDate(maxCreateDate);
                    Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Synchronization completed succcesfully");
                }
                else {
                    Logger.info(this,SYNCHRONIZATION_LOG_NAME,"Instance, already synchronized with newest avaible release");
                }
            } catch (Throwable t) {
                // Any throwable fails the run and rolls the transaction back; the last
                // synchronization date is not advanced, so the same release is tried again on the
                // next run.
                succesful = false;
                Logger.error(this, SYNCHRONIZATION_LOG_NAME, "Error during instance synchronization", t);
                // rollback
                if (sqlTransaction != null) {
                    sqlTransaction.rollback();
                }
            }

            // A started transaction is committed on success and stopped in either case.
            if (sqlTransaction != null) {
                
                if (succesful) sqlTransaction.commit();
                SQLTransaction.stop();

            }
            
            // A log row is written only for runs that found a release, with status "S" or "E" and
            // the captured log text, to the log connector of the logging element. A failure to
            // write it is logged and does not affect the run.
            if (synchronizationStarted && synchronizationConfig.getExternalLogging()) {
                SQLConnectable logConnector =(SQLConnectable)this.getConnector(synchronizationConfig.getLogConnectorName());
                try
                {
                    logConnector.write("INSERT INTO p_synchronization_logs(id, execution_date, status, log) VALUES(? , ? , ?,  ?)",new Object[] {logConnector.getSequence("p_synchronization_logs_s"),executionDate,succesful ? "S" : "E",stringWriterLog.toString()});
                } catch (PalioException e)
                {
                    Logger.error(this, SYNCHRONIZATION_LOG_NAME, "Error during saving sychronization log to database",e);
                }
            }
            Logger.getLogger(this, SYNCHRONIZATION_LOG_NAME).removeAppender(appender);
            appender.close();


            // Advances the start to the first interval boundary after now: next 13:00, interval
            // one hour, now 15:10 gives 2 + 1 = 3 intervals, so 16:00. The step is at least one
            // interval, so the time always moves forward.
            Long diff= (System.currentTimeMillis()-nextSyncTaskStartDate.getTime())/synchronizationConfig.getInterval()+1;
            if (diff<=0) diff=1L;
            nextSyncTaskStartDate.setTime(nextSyncTaskStartDate.getTime() + diff*synchronizationConfig.getInterval());
        
        }
    }

    public OmeaContext getVersionerSource() {
        return versionerSource;
    }
    
    /**
     * Created once by setupCluster; while null, cache clears stay local and unique IDs are not
     * shared.
     */
    private Cluster cluster=null;
    private Map<String, org.apache.log4j.Logger> loggers;
    private GroovyEngine groovyEngine;

    public void setupCluster(int port, String password) {
        assert cluster==null;
        cluster=new Cluster(this, port, password);
    }

    /**
     * setupCluster must have been called first, since the cluster is dereferenced here.
     */
    public void addClusterServer(String host, int port) {
        cluster.getDispatcher().addServer(host, port);
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Loggers come from the map passed to the constructor; an unknown name gives null.
     */
    public org.apache.log4j.Logger getLogger(String name) {
        return loggers.get(name);
    }

    public GroovyEngine getGroovyEngine() {
        return groovyEngine;
    }

    /**
     * Copy-on-write list: dispatch iterates a snapshot, so a listener may add or remove listeners
     * while being called.
     */
    private final CopyOnWriteArrayList<InstanceListener> instanceListeners = new CopyOnWriteArrayList<InstanceListener>();

    /**
     * Null and already registered listeners are ignored.
     */
    public void addInstanceListener(InstanceListener listener) {
        if (listener != null && !instanceListeners.contains(listener)) {
            instanceListeners.add(listener);
        }
    }

    public void removeInstanceListener(InstanceListener listener) {
        if (listener != null && !instanceListeners.isEmpty()) {
            instanceListeners.remove(listener);
        }
    }

    /**
     * Listeners run in registration order on the calling thread; an exception from one is logged
     * to listener.error and the rest still run.
     */
    public void invokeListeners(InstanceEvent event) {
        if (event != null) {
            for (InstanceListener l : instanceListeners) {
                try {
                    l.handleInstanceEvent(event);
                } catch (Throwable e) {
                    Logger.getLogger("listener.error").error(event.getEventType().name() + ": " + l.getClass(), e);
                }
            }
        }
    }

    /**
     * Object changes are first announced to every cached page. Then the changed page or object is
     * fetched again, which reloads it into the cache just evicted, and an ELEMENT_CHANGED event
     * carries it; other types produce no event. For a null page ID getPage returns the default
     * page, which is then reported.
     */
    private void elementChanged(int elemType, Long id) {
        if (elemType == OBJECT) {
            for (Object element: this.pPages.values()) {
                PPage page = (PPage)element;
                page.notifyObjectChanged(id);
            }
        }
        try {
            PElement element = null;
            switch (elemType) {
                case PAGE: {
                    element = getPage(id);
                    break;
                }
                case OBJECT: {
                    element = getObject(id);
                    break;
                }
            }
            if (element != null) {
                invokeListeners(new InstanceEvent(this, InstanceEvent.Type.ELEMENT_CHANGED, element));
            }
        } catch (PalioException e) {
            Logger.getLogger("listener").error("ELEMENT_CHANGED: Unable to invoke listeners", e);
        }
    }

    /**
     * Issued unique IDs awaiting one use each; checkUniqueID compares the values with the
     * millisecond clock and discards those older than uniqueIDtimeout.
     */
    private final LinkedList<Long> uniqueIDs = new LinkedList<Long>();
    /**
     * 60 × 60 × 1000 × 8 = 28,800,000 ms, eight hours.
     */
    private final long uniqueIDtimeout = 60L * 60L * 1000L * 8L;

    /**
     * addUniqueID and removeUniqueID change only the local list and send nothing to the cluster,
     * unlike getUniqueID and checkUniqueID.
     */
    public void addUniqueID(Long uid) {
        synchronized (uniqueIDs) {
            uniqueIDs.add(uid);
        }
    }

    public void removeUniqueID(Long uid) {
        synchronized (uniqueIDs) {
            uniqueIDs.remove(uid);
        }
    }

    /**
     * Asks the thread's Current for an ID; a positive one is recorded here and with the cluster
     * and returned, while zero or a negative one is returned negated and not recorded, so -5 gives
     * 5.
     */
    public long getUniqueID() {
        long uid = Instance.getCurrent().getUniqueID();
        if (uid > 0) {
            synchronized (uniqueIDs) {
                uniqueIDs.add(uid);
            }
            if (cluster != null) {
                cluster.addUniqueID(uid);
            }
            return uid;
        }
        return -uid;
    }

    /**
     * Consumes an ID: returns true once for a recorded ID and removes it here and from the
     * cluster. Entries whose value plus eight hours is not after now are pruned during the scan.
     * The scan stops with false at the first entry greater than uid, which relies on the list
     * being in ascending order.
     */
    public boolean checkUniqueID(Long uid) {
        long now = System.currentTimeMillis();
        synchronized (uniqueIDs) {
            Iterator<Long> iter = uniqueIDs.iterator();
            while (iter.hasNext()) {
                long val = iter.next();
                if (val + uniqueIDtimeout <= now) {
                    iter.remove();
                } else if (uid.longValue() == val) {
                    iter.remove();
                    if (cluster != null) {
                        cluster.removeUniqueID(uid);
                    }
                    return true;
                } else if (uid < val) {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Unchecked cast of the manager's result to the requested class.
     */
    public<T> T getSingletonInstance(Class<T> singletonClass) {
        return (T) singletonsManager.getInstance(singletonClass);
    }

    /**
     * Each singleton class needs a public constructor taking an Instance; this factory passes the
     * enclosing instance to it.
     */
    private class InstanceSingletonsFactory implements SingletonsManager.SingletonsFactory {

        @Override
        public Object createInstance(Class<?> instanceClass) throws Exception {
            return instanceClass.getConstructor(Instance.class).newInstance(Instance.this);
        }

    }
}
