package palio.pelements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;

/**
 * <code>PSession</code> represents session of particular user who
 * login on this server.
 * 
 */
public final class PSession extends Authorization implements Serializable, PElement {
    private static final long serialVersionUID = 4439399449439622831L;
    /**
     * One shared generator for all session keys.
     */
    private static final SecureRandom KEY_RANDOM = new SecureRandom();
    private String key;
    private String clientIP;
    private Map<String, String> headers;
    private Date loginDate;
    private Map<String, Object> paramsMap;
    private Date lastActivated;
    private Date logoutDate;
    private PUser user;
    private Long regionID;
    private Connector connector;
    private String sessionConnector;
    private String userConnector;
    private FileWriter logWriter;

    /**
     * The decimal form of a random 64-bit value, possibly negative, so a key is 1 to 20 characters
     * long, "-9223372036854775808" being the longest.
     */
    private String generateKey() {
        return Long.toString(KEY_RANDOM.nextLong());
    }

    /**
     * Constructs <code>PSession</code> object according to data
     * from database
     * 
     * @param instance instance
     * @param conn connector in which session is stored
     * @param ID session ID
     * @param userID system user ID
     * @param loginDate login date
     * @param lastActivated session last activated time
     * @param logoutDate logout date
     * @param key authorization key for session
     * @param clientIP client IP
     * @param regionID region ID
     * @param headers Map which contains all user HTTP header data
     * @param params session parameters
     * @throws PalioException in case of SQL execution error
     */
    public PSession(Instance instance, Connector conn, Long ID, Long userID, Date loginDate,
            Date lastActivated, Date logoutDate, String key, String clientIP, Long regionID,
            Map<String, String> headers, Map<String, Object> params) throws PalioException {
        this.instance = instance;
        // Compared by reference. sessionConnector stays null for the default session connector,
        // and null means default in readObject, toString and cluster messages.
        if (instance.getPsessionsOrgConnector() != conn) {
            this.sessionConnector = conn.getName();
        }
        this.connector = conn;
        Current current = Instance.getCurrent();
        // userConnector comes from the current request's user map and stays null when there is
        // none; getUser receives it as is.
        if (current != null) {
            String userConn = current.getUserMap();
            if (userConn != null) {
                this.userConnector = userConn;
            }
        }
        if (userID != null) {
            // The user must be resolved before isTimeOut below, which reads the user's own timeout
            // limits.
            this.user = instance.getUser(userConnector, userID);
        }
        paramsMap = new HashMap<String, Object>();
        Cluster cluster = instance.getCluster();
        // A non-null map from the cluster replaces the parameters read from the database. params
        // must not be null unless the cluster supplies a map, since the locale is read from it
        // next.
        if (cluster != null) {
            Map map = cluster.querySessionParams(ID, sessionConnector);
            paramsMap = (map == null) ? params : map;
        } else {
            paramsMap = params;
        }
        // "_Locale" is the parameter that setLocale writes.
        String lang = (String) paramsMap.get("_Locale");
        if (lang != null && !lang.isEmpty()) {
            // Assigned directly because setLocale would write the parameter back and broadcast it
            // to the cluster.
            super.locale = new Locale(lang);
        }
        this.ID = ID;
        this.key = key;
        this.loginDate = loginDate;
        this.lastActivated = lastActivated;
        this.clientIP = clientIP;
        this.headers = headers;
        this.logoutDate = logoutDate;
        this.regionID = regionID;
        // The fields above must be set first, since isTimeOut reads loginDate and lastActivated.
        // An expired session is logged out now, a live one is attached to its user and authorized,
        // and an already closed one is left as is.
        if (logoutDate == null) {
            if (isTimeOut()) {
                logout();
            } else if (user != null) {
                user.addSession(this);
                authorize(user);
            }
        }
    }

    /**
     * Constructs <code>PSession</code> object
     * 
     * @param instance instance
     * @param user user object
     * @param clientIP client IP
     * @param regionID region ID
     * @param headers Map which contains all user HTTP header data
     * @param sessionConnector name of connector in which session is stored
     * @throws PalioException in case of SQL execution error
     */
    public PSession(Instance instance, PUser user, String clientIP, Long regionID,
            Map<String, String> headers, String sessionConnector) throws PalioException {
        this.instance = instance;
        this.paramsMap = new HashMap<String, Object>();
        if (sessionConnector == null) {
            // Instance.getCurrent() must not be null when no connector name is passed.
            sessionConnector = Instance.getCurrent().getSessionMap();
        }
        if (sessionConnector != null) {
            this.connector = instance.getOrgConnector(sessionConnector);
        } else {
            this.connector = instance.getPsessionsOrgConnector();
        }
        this.sessionConnector = sessionConnector;
        // The ID is taken before the session is cached and written, so both use it.
        this.ID = ((PalioConnectable) connector.getConnector()).getFreeSessionID();
        this.key = generateKey();
        this.loginDate = new Date();
        this.lastActivated = loginDate;
        this.clientIP = clientIP;
        this.regionID = regionID;
        this.headers = headers;
        this.user = user;
        instance.addToCache(this, ID, sessionConnector);
        ((PalioConnectable) connector.getConnector()).putSession(this);
        // The session is written before userConnector is set and before authorization. The
        // constructor taking adminUser authorizes first.
        if (user != null) {
            this.userConnector = user.getConnectorName();
            authorize(user);
        }
        StringBuilder buf = new StringBuilder(160);
        buf.append("Login ");
        this.toString(buf);
        buf.append(", IP: ").append(clientIP);
        Logger.info(this.instance, buf.toString());
    }

    /**
     * Constructs <code>PSession</code> object
     * 
     * @param instance instance
     * @param user user object
     * @param clientIP client IP
     * @param regionID region ID
     * @param headers Map which contains all user HTTP header data
     * @param sessionConnector name of connector in which session is stored
     * @param adminUser admin user
     * @throws PalioException in case of SQL execution error
     */
    public PSession(Instance instance, PUser user, String clientIP, Long regionID,
            Map<String, String> headers, String sessionConnector, PUser adminUser) throws PalioException {
        this.instance = instance;
        this.paramsMap = new HashMap<String, Object>();
        if (sessionConnector == null) {
            sessionConnector = Instance.getCurrent().getSessionMap();
        }
        if (sessionConnector != null) {
            this.connector = instance.getOrgConnector(sessionConnector);
        } else {
            this.connector = instance.getPsessionsOrgConnector();
        }
        this.sessionConnector = sessionConnector;
        this.ID = ((PalioConnectable) connector.getConnector()).getFreeSessionID();
        this.key = generateKey();
        this.loginDate = new Date();
        this.lastActivated = loginDate;
        this.clientIP = clientIP;
        this.regionID = regionID;
        this.headers = headers;
        this.user = user;
        instance.addToCache(this, ID, sessionConnector);
        // Authorized before the session is written, unlike the constructor without adminUser.
        if (user != null) {
            this.userConnector = user.getConnectorName();
            authorize(user);
        }
        ((PalioConnectable) connector.getConnector()).putSession(this);
        StringBuilder buf = new StringBuilder(160);
        buf.append("Login ");
        this.toString(buf);
        buf.append(", IP: ").append(clientIP);
        Logger.info(this.instance, buf.toString());
    }

    /**
     * Returns session ID
     * 
     * @return session ID
     */
    @Override
    public final Long getID() {
        return ID;
    }

    /**
     * Returns session authorization key
     * 
     * @return session authorization key
     */
    public final String getKey() {
        return key;
    }

    /**
     * Returns session login date
     * 
     * @return session login date
     */
    public final Date getLoginDate() {
        return loginDate;
    }

    /**
     * Returns session last activated time
     * 
     * @return session last activated time
     */
    public final Date getLastActivated() {
        return lastActivated;
    }

    /**
     * Returns client host IP
     * 
     * @return client host IP
     */
    public final String getClientIP() {
        return clientIP;
    }

    /**
     * Returns Map which contains all HTTP request headers
     * 
     * @return Map which contains all HTTP request headers
     */
    public final Map<String, String> getHTTPHeaders() {
        return headers;
    }

    /**
     * Returns logout date. If session is still on, this value
     * is null;
     * 
     * @return session logout date
     */
    public final Date getLogoutDate() {
        return logoutDate;
    }

    /**
     * Returns ID of the session's system user.
     * 
     * @return session user ID
     */
    public final Long getUserID() {
        // Null for a session without a user.
        return (user != null) ? user.getID() : null;
    }

    public final String getUserName() {
        return (user != null) ? user.getName() : null;
    }

    public final PUser getUser() {
        return user;
    }

    /**
     * Get the name of connector in which session is stored.
     * @return connector name or <code>null</code> if connector is default.
     */
    public final String getConnectorName() {
        return sessionConnector;
    }

    /**
     * Get connector in which session is stored.
     * @return <code>Connector</code> object
     */
    public final Connector getConnector() {
        return connector;
    }

    /**
     * Sets language for this session.
     * 
     * @param language Language name
     * @exception PalioException in case of error
     */
    @Override
    public final void setLocale(String language) throws PalioException {
        super.setLocale(language);
        // Stored as "_Locale" so the database constructor can restore it. The cluster receives it
        // under "language".
        setParam("_Locale", language);
        Cluster cluster = this.instance.getCluster();
        if (cluster != null) {
            cluster.sendSessionParameter(ID, "language", language, sessionConnector);
        }
    }

    /**
     * Assign system user to this session.
     * 
     * @param user <code>PUser</code> object.
     * @throws RuntimeException when user is null.
     */
    final void setUser(PUser user) throws PalioException {
        // Only an anonymous session accepts a user, and only a non-null one; otherwise
        // RuntimeException is thrown.
        if (this.user == null && user != null) {
            this.user = user;
            this.userConnector = user.getConnectorName();
            authorize(user);
            // A failed write is only logged, so the user stays assigned in memory.
            try {
                ((PalioConnectable) connector.getConnector()).setUserSession(this);
            } catch (Throwable ex) {
                Logger.error(instance, "setUser, Session: " + toString() + '\n' + ex.toString());
            }
            StringBuilder buf = new StringBuilder(160);
            buf.append("Login into existing ");
            this.toString(buf);
            buf.append(", IP: ").append(clientIP);
            Logger.info(this.instance, buf.toString());
        } else {
            throw new RuntimeException("User can be assigned only to anonymous session.");
        }
    }

    /**
     * Refresh session attributes. This method is executed from
     * application clusters. Method only refresh some attributes
     * in current instance object.
     * 
     * @param lastActivated session last activated time
     * @param logoutDate logout date
     */
    public final void refresh(Date lastActivated, Date logoutDate) throws PalioException {
        // Memory only. It takes changes made on another cluster node.
        this.lastActivated = lastActivated;
        this.logoutDate = logoutDate;
    }

    /**
     * Activates session. Method writes to database date and time
     * for current session activity.
     * 
     * @throws PalioException in case of error
     */
    public final void activate() throws PalioException {
        // Memory is updated first. A failed database write is logged, and the cluster is still
        // notified.
        this.lastActivated = new Date();
        instance.setSessionActivity(lastActivated);
        try {
            ((PalioConnectable) connector.getConnector()).activateSession(ID, lastActivated);
        } catch (Throwable ex) {
            Logger.error(instance,
                    this.toString(new StringBuilder(256).append("sessionActivate")).toString(), ex);
        }
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendSessionActivated(ID, lastActivated, sessionConnector);
        }
    }

    /**
     * Activates session in manner of updating only this object.
     * 
     */
    public final void activateExternal(Date lastActivated) {
        this.lastActivated = lastActivated;
    }

    /**
     * Check whether session time out expired.
     * 
     * @return session status
     * @throws PalioException in case of error
     */
    public final boolean isTimeOut() throws PalioException {
        long currTime = System.currentTimeMillis();
        // -1 means not set, so user limits fall back to the instance ones. After that, zero or a
        // negative value disables the check. Example: a timeout of 1800000 ms and last activity 31
        // minutes ago give 1860000 > 1800000, so true.
        long timeout = -1L;
        long maxDuration = -1L;
        if (user != null) {
            timeout = user.getSessionTimeoutInMillis();
            maxDuration = user.getMaxSessionDurationInMillis();
        }
        if (timeout == -1L) {
            timeout = instance.getSessionTimeoutInMillis();
        }
        if (maxDuration == -1L) {
            maxDuration = instance.getSessionMaxDurationInMillis();
        }
        if (timeout > 0 && currTime - this.lastActivated.getTime() > timeout) {
            return true;
        }
        // Measured from login, so even a constantly active session ends after maxDuration.
        if (maxDuration > 0 && currTime - this.loginDate.getTime() > maxDuration) {
            return true;
        }
        return false;
    }

    /**
     * Return session status
     * 
     * @return true if session is active, false when not
     */
    public final boolean isAlive() {
        // Only the logout date counts; an expired session that was never logged out is still
        // alive.
        return logoutDate == null;
    }

    /**
     * Sets the log writer which is closed on logout.
     */
    public void setLogWriter(FileWriter writer) {
        logWriter = writer;
    }

    /**
     * Log out this session and write logout date through
     * the session connector.
     */
    public final void logout() {
        logout(true);
    }

    /**
     * Log out this session and write logout date through
     * the session connector.
     *
     * @param remove whether to remove the session from its user
     */
    final void logout(boolean remove) {
        // An existing logout date is kept, so a second call does not move it.
        if (logoutDate == null) {
            logoutDate = new Date();
        }
        try {
            if (user != null && remove) {
                user.removeSession(this);
            }
            connector.getAsPalioConnector().closeSession(this);
            StringBuilder buf = new StringBuilder(160);
            buf.append("Logout ");
            this.toString(buf);
            buf.append(", IP: ").append(clientIP);
            Logger.info(this.instance, buf.toString());
        } catch (PalioException ex) {
            StringBuilder buf = new StringBuilder(160);
            buf.append("Logout ");
            this.toString(buf);
            buf.append(", IP: ").append(clientIP);
            Logger.error(this.instance, buf.toString(), ex);
        }
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendSessionLogout(ID, logoutDate, sessionConnector);
        }
        Current current = Instance.getCurrent();
        if (current != null) {
            current.clearSession(this);
        }
        // logWriter is null unless setLogWriter was called. That case and any close failure are
        // swallowed.
        try {
            logWriter.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Log out in case of system user logout on another cluster
     * instance. This method writes logout date to current
     * <code>PSession</code> object and removes session from its user.
     * 
     * @param logoutDate logout date
     */
    public void logoutExternal(Date logoutDate) {
        // Memory only: nothing is written, the cluster is not told, and the log writer stays open.
        this.logoutDate = logoutDate;
        if (user != null) {
            user.removeSession(this);
        }
    }

    /**
     * Get session parameter value
     * 
     * @param name Parameter name
     * @return parameter value or null
     */
    public final Object getParam(String name) {
        return paramsMap.get(name);
    }

    public Map<String, Object> getParams() {
        return paramsMap;
    }

    /**
     * Set new session parameter. If the instance writes session
     * parameters, the parameter is queued for writing to database.
     * 
     * @param name Parameter name
     * @param value Parameter value
     */
    public final void setParam(final String name, final Object value) {
        // Checked before put: an existing name is updated in the database, a new one is inserted.
        boolean exist = paramsMap.containsKey(name);
        paramsMap.put(name, value);
        if (instance.isSessionWriteParams()) {
            if (exist) {
                // The write runs later on the session queue with the value given here, and errors
                // are only logged.
                instance.QueueSessions.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((PalioConnectable) connector.getConnector()).updateSessionParam(PSession.this, name, value);
                        } catch (Throwable ex) {
                            Logger.error(instance, "updateSessionParam, Session: " + ID
                                    + ", Param: " + name, ex);
                        }
                    }
                }, "updateSessionParam, Session: " + ID + ", Param: " + name);
            } else {
                instance.QueueSessions.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((PalioConnectable) connector.getConnector()).addSessionParam(PSession.this, name, value);
                        } catch (Throwable ex) {
                            Logger.error(instance, "addSessionParam, Session: " + ID
                                    + ", Param: " + name, ex);
                        }
                    }
                }, "addSessionParam, Session: " + ID + ", Param: " + name);
            }
        }
        // Sent to the cluster whether or not parameters are written to the database.
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendSessionParameter(ID, name, value, sessionConnector);
        }
    }

    /**
     * Sets session parameter only in this object, without writing
     * it to database or sending it to cluster.
     * 
     * @param name Parameter name
     * @param value Parameter value
     */
    public final void setParamExternal(String name, Object value) {
        // Memory only, so the database and the cluster keep the old value.
        paramsMap.put(name, value);
    }

    /**
     * Connector and user objects are not written; the user goes by ID and the connector by name.
     * The order must match readObject.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(ID);
        stream.writeObject(key);
        stream.writeObject(clientIP);
        stream.writeObject(headers);
        stream.writeObject(loginDate);
        stream.writeObject(paramsMap);
        stream.writeObject(lastActivated);
        stream.writeObject(logoutDate);
        stream.writeObject(getUserID());
        stream.writeObject(regionID);
        stream.writeObject(sessionConnector);
        stream.writeObject(userConnector);
    }

    /**
     * Reads in writeObject's order, then resolves connector and user again. A null
     * sessionConnector selects the default session connector.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException, PalioException {
        ID = (Long) stream.readObject();
        key = (String) stream.readObject();
        clientIP = (String) stream.readObject();
        this.headers = (Map) stream.readObject();
        this.loginDate = (Date) stream.readObject();
        paramsMap = (Map) stream.readObject();
        this.lastActivated = (Date) stream.readObject();
        this.logoutDate = (Date) stream.readObject();
        Long userID = (Long) stream.readObject();
        this.regionID = (Long) stream.readObject();
        this.sessionConnector = (String) stream.readObject();
        this.userConnector = (String) stream.readObject();
        if (sessionConnector != null) {
            this.connector = instance.getOrgConnector(sessionConnector);
        } else {
            this.connector = instance.getPsessionsOrgConnector();
        }
        if (userID != null) {
            user = instance.getUser(userConnector, userID);
        }
    }

    /**
     * Set instance of this session.
     * 
     * @param instance instance
     */
    @Override
    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    /**
     * Memory only, unlike setRegionID.
     */
    public void preSetRegionID(Long regionID) throws PalioException {
        this.regionID = regionID;
    }

    /**
     * Set new region ID for session.
     * 
     * @param regionID new region ID
     * @throws PalioException in case of error
     */
    public void setRegionID(Long regionID) throws PalioException {
        // Written through the connector before the cluster is told, so a connector failure stops
        // the broadcast.
        this.regionID = regionID;
        connector.getAsPalioConnector().setSessionRegion(this);
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendSessionChangeRegion(this.sessionConnector, ID, regionID);
        }
    }

    /**
     * Get region ID
     * 
     * @return region ID
     */
    public Long getRegionID() {
        return regionID;
    }

    /**
     * Add role to this session.
     * 
     * @param roleID role ID
     * @param regionID region ID
     */
    public final void addRole(Long roleID, Long regionID) {
        putRole(roleID, regionID, null);
    }

    /**
     * Add role to this session.
     * 
     * @param roleName role name
     * @param regionName region name
     */
    public final void addRole(String roleName, String regionName) throws PalioException {
        addRole(instance.getRole(roleName).getID(), instance.getRegion(regionName).getID());
    }

    /**
     * Remove role from this session with specified role id and null region value.
     * 
     * @param roleID role identifier
     */
    public final void removeRole(Long roleID) {
        removeRoleExternal(roleID);
    }

    /**
     * Remove role from this session with specified role id and region id.
     * 
     * @param roleID role identifier
     * @param regionID region identifier
     */
    public final void removeRole(Long roleID, Long regionID) {
        removeRoleExternal(roleID, regionID);
    }

    /**
     * Remove role from this session with specified role name and null region value.
     * 
     * @param roleName role name
     */
    public final void removeRole(String roleName) throws PalioException {
        removeRole(instance.getRole(roleName).getID());
    }

    /**
     * Remove role from this session with specified role name and region name.
     * 
     * @param roleName role name
     * @param regionName region name
     */
    public final void removeRole(String roleName, String regionName) throws PalioException {
        removeRole(instance.getRole(roleName).getID(), instance.getRegion(regionName).getID());
    }

    /**
     * Appends string representation of this session
     * @return the given buffer
     */
    public StringBuilder toString(StringBuilder buf) {
        buf.append("Session: ");
        // Non-default connectors prefix the ID; for example, "archive" and 42 give "Session:
        // archive-42".
        if (sessionConnector != null) {
            buf.append(sessionConnector).append('-');
        }
        buf.append(ID);
        if (user != null) {
            buf.append(", ");
            user.toString(buf);
        }
        return buf;
    }

    @Override
    public String toString() {
        return toString(new StringBuilder(160)).toString();
    }
}
