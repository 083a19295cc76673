package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.util.ConcurrentHashSet;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.util.Passwords;

/***********************************************************
 * The class encapsulate settings of a user's profile.
 * The class extends abstract class {@link Authorization}
 * to enable mapping from user's roles.
 ***********************************************************/
public class PUser extends Authorization implements Serializable, 
	PIndexedElement
{
	/**
	 * Changing this value makes previously serialized users unreadable.
	 */
	private static final long serialVersionUID = 8433256937101135498L;

	/***********************************************************************
	 * Initializes the user's attributes.
	 */
	private void init(Long userID, String userName, byte[] password, 
		java.util.Date createdDate, java.util.Date expireDate, 
		Long expireSessions, Long maxSessions, Long sessionTimeout, 
		Long maxSessionDuration, java.util.Date lastLogin,
		java.util.Date lastWrongLogin,
		String status, String language,
		java.util.Date lastPasswordChange, 
		Long failedLogins, Long failedLoginsInRow)
	{
		this.ID = userID;
		this.userName = userName;
		this.password = password;
		this.createdDate = createdDate;
		// A null value means no limit and is stored as -1. Only the int part of the Long is kept.
		this.expireSessions = expireSessions == null ? -1 : expireSessions.intValue();
		this.maxSessions = maxSessions == null ? -1 : maxSessions.intValue();
		this.sessionTimeout = sessionTimeout;
		// The timeout is given in minutes and stored again in milliseconds. For example, 30
		// minutes gives 30 * 60000 = 1,800,000 ms, and null gives -1.
		this.sessionTimeoutInMillis = sessionTimeout == null ? -1 : 60000 * sessionTimeout;
		this.maxSessionDuration = maxSessionDuration;
		this.maxSessionDurationInMillis = maxSessionDuration == null ? -1 : 60000 * maxSessionDuration;
		this.expireDate = expireDate;
		// When there is no date, expireTime is -1. isExpired checks only expireTime > 0, so a date
		// at or before the epoch also counts as unset.
		this.expireTime = expireDate != null ? expireDate.getTime() : -1;
		this.lastLogin = lastLogin;
		this.lastWrongLogin = lastWrongLogin;
		this.status = status;
		// The locale is built from the language code alone, and a null language leaves it null.
		this.locale = language == null ? null : new Locale(language);
		this.lastPasswordChange = lastPasswordChange;
		// Missing counters start at 0 instead of -1, because they are incremented directly.
		this.failedLogins = failedLogins == null ? 0 : failedLogins.longValue();
		this.failedLoginsInRow = failedLoginsInRow == null ? 0 : failedLoginsInRow.longValue();
	}

	
	/***********************************************************************
	 * Public constructor. The user's createdDate is set to the current date.
	 * If connectorName is null, the current instance's user connector name
	 * is used. If that is null, too, instance's pusersOrgConnector is used.
	 * 
	 * @param instance
	 * @param userName
	 * @param password - clear password (not encoded!)
	 * @param expireDate
	 * @param expireSessions
	 * @param status - user status
	 * @param cachedOrgConnectorName
	 * @throws PalioException if PalioException occurs in underlying connector
	*/
	public PUser(Instance instance, String userName, String password, Date expireDate, 
		Long expireSessions, Long maxSessions, Long sessionTimeout, 
		String status, String cachedOrgConnectorName)
		throws PalioException
	{
		this.instance = instance;
		
		// fall back to the current instance's user connector
		if (cachedOrgConnectorName == null)
			cachedOrgConnectorName = Instance.getCurrent().getUserMap();
			
		// connectorName stays null when the pusers connector is used, matching the rule on the
		// connectorName field.
		if (cachedOrgConnectorName != null)
			this.connector = instance.getOrgConnector(cachedOrgConnectorName);
		else
			this.connector = instance.getPusersOrgConnector();
		
		this.connectorName = cachedOrgConnectorName;
		// A user ID is taken from the connector before the user row is added. Only the masked
		// password is kept, never the clear one.
		init(connector.getAsPalioConnector().getFreeUserID(), userName, Passwords.maskPassword(password, this.instance),
			new java.util.Date(), expireDate, 
			expireSessions, maxSessions, sessionTimeout, null, null, null, status, null, 
			null, null, null);
		// The connector receives this.password, which init has just set to the masked bytes.
		connector.getAsPalioConnector().addUser(ID, userName, this.password, createdDate, expireDate, expireSessions, sessionTimeout);
		// The user is cached only after the connector has accepted it. A PalioException from
		// addUser leaves the cache unchanged.
		instance.addToCache(this, ID, userName, cachedOrgConnectorName);
	}



	/***********************************************************************
	 * Public constructor. The user's createdDate is set to the current date.
	 * The current instance's user connector name is used. If that is null,
	 * instance's pusersOrgConnector is used.
	 * Users status is set to "N" (NORMAL).
	 * 
	 * @param instance
	 * @param userName
	 * @param password - clear password (not encoded!)
	 * @throws PalioException if PalioException occurs in underlying connector
	*/
	public PUser(Instance instance, String userName, String password)
		throws PalioException
	{
		// Every optional limit is null, the status is "N", and the connector is chosen by the
		// fallback.
		this(instance, userName, password, null, null, null, null, "N", null);	
	}


	/***********************************************************************
	 * Creates a new user with default parameters (expire date = null, 
	 * expire sessions = null)
	 * 
	 * @param instance
	 * @param userName
	 * @param password - clear password (not encoded !)
	 * @param status - user status
	 * @throws PalioException if PalioException occurs in underlying connector
	 */
	public PUser(Instance instance, String userName, String password, String status)
		throws PalioException
	{
		this(instance, userName, password, null, null, null, null, status, null);
	}


	/***********************************************************************
	 * Creates a new user with default parameters (expire date = null, 
	 * expire sessions = null) using the given connector.
	 * 
	 * @param instance
	 * @param userName
	 * @param password - clear password (not encoded !)
	 * @param status - user status
	 * @param cachedOrgConnectorName
	 * @throws PalioException if PalioException occurs in underlying connector
	 */
	public PUser(Instance instance, String userName, String password, String status,
		String cachedOrgConnectorName)
		throws PalioException
	{
		this(instance, userName, password, null, null, null, null, status, cachedOrgConnectorName);
	}


	/********************************************************************
	 * Creates a user loaded from the given connector.
	 *
	 * @param instance
	 * @param conn -- connector from which the user is mapped
	 * @param userID
	 * @param userName
	 * @param password - mustn't be an empty array!!!
	 * @param createdDate
	 * @param expireDate - null, if no expire date
	 * @param expireSessions - null, if no expire number of sessions
	 * @param rolesRegionsSQL -- list of (roleID, regionID, expireDate) rows
	 * @exception PalioException
	 **********************************************************************/
	public PUser(Instance instance, Connector conn,
			Long userID, String userName, byte[] password, 
			java.util.Date createdDate, java.util.Date expireDate, 
			Long expireSessions, Long maxSessions,
			Long sessionTimeout, Long maxSessionDuration, 
			java.util.Date lastLogin, java.util.Date lastWrongLogin,
		    String status, List rolesRegionsSQL)
		throws PalioException
	{
		// Language, last password change and failure counters are null, so the locale is null and
		// both counters start at 0.
		this(instance, conn, userID, userName, password, createdDate, expireDate,
			expireSessions, maxSessions, sessionTimeout, maxSessionDuration, 
			lastLogin, lastWrongLogin, status, 
			null, null, null, 
			null, rolesRegionsSQL);
	}


	/********************************************************************
	 * Creates a user loaded from the given connector.
	 *
	 * @param instance
	 * @param conn -- connector from which the user is mapped
	 * @param userID
	 * @param userName
	 * @param password - mustn't be an empty array!!!
	 * @param createdDate
	 * @param expireDate - null, if no expire date
	 * @param expireSessions - null, if no expire number of sessions
	 * @param rolesRegionsSQL -- list of (roleID, regionID, expireDate) rows
	 * @exception PalioException
	 **********************************************************************/
	public PUser(Instance instance, Connector conn,
			Long userID, String userName, byte[] password, 
			java.util.Date createdDate, java.util.Date expireDate, 
			Long expireSessions, Long maxSessions,
			Long sessionTimeout, Long maxSessionDuration, 
			java.util.Date lastLogin, java.util.Date lastWrongLogin,
		    String status, String language,
		    java.util.Date lastPasswordChange, 
			Long failedLogins, Long failedLoginsInRow,
		    List rolesRegionsSQL)
		throws PalioException
	{
		this.instance = instance;
		this.connector = conn;
		
		// if we are mapping from another than pusers connector
		// store its name to set it later into PSession
		if (conn != instance.getPusersOrgConnector())
			this.connectorName = conn.getName();
		else
			this.connectorName = null;
				
		// now iterate through rolesRegions rows
		// and add relevant roles
		Iterator<Object[]> iter = rolesRegionsSQL.iterator();			

		while (iter.hasNext())
		{
			Object[] row = iter.next();
			Long roleID = (Long)row[0];

			putRole(roleID, (Long)row[1], (java.util.Date)row[2]);
			instance.getRole(roleID).users.add(this);
		}

		// Optional values arrive as nulls here. init turns them into the -1 / 0 / null defaults.
		init(userID, userName, password, createdDate, expireDate, 
			expireSessions, maxSessions, sessionTimeout, maxSessionDuration, 
			lastLogin, lastWrongLogin,
			status, language, lastPasswordChange, 
			failedLogins, failedLoginsInRow);
	}


	/**********************************************************
	 * Tests the passed in (not encoded) password, if it is correct 
	 * this call is followed by {@link #login(String, Long, Map, PSession, String)} method.
	 *
	 * @param password - clear password passed in (not encoded)
	 *
	 * @exception PalioException If <CODE>isExpired()</CODE> returns true or password
	 *   is incorrect, or status is not...
	 ********************************************************/
	public PSession login(String password, String clientIP, 
							Long region, Map<String, String> headers, 
							PSession session, String sessionConnector)
		throws PalioException
	{
		// With Long.MAX_VALUE as the limit, failedLoginsInRow can never exceed it, so this
		// overload never locks the user.
		return login(password, clientIP, region, headers, session, Long.MAX_VALUE, sessionConnector);
	}


	/**********************************************************
	 * Tests the passed in (not encoded) password, if it is correct 
	 * this call is followed by {@link #login(String, Long, Map, PSession, String)} method.
	 * When the number of failed logins in a row exceeds
	 * maxFailedLogins, the user is locked.
	 *
	 * @param password - clear password passed in (not encoded)
	 *
	 * @exception PalioException If <CODE>isExpired()</CODE> returns true or password
	 *   is incorrect, or status is not...
	 ********************************************************/
	public PSession login(String password, String clientIP, 
							Long region, Map<String, String> headers, 
							PSession session, long maxFailedLogins, String sessionConnector)
		throws PalioException
	{
		PalioConnectable pconn = connector.getAsPalioConnector();
		
		if (! checkPassword(password))
		{
			// The wrong-login date is stored before the counters change, so it is recorded even if
			// a later connector update throws.
			java.util.Date now = new java.util.Date();
			setLastWrongLogin(now);
			
			// The two counters are incremented together under this object's lock, so concurrent
			// wrong logins do not lose an increment.
			synchronized (this)
			{
				failedLogins++;
				failedLoginsInRow++;
			}
				
			// The user is locked only when the run of wrong passwords goes past the limit. With
			// maxFailedLogins 3, the fourth wrong password in a row stores status "L" and writes 0
			// for the in-row count.
			if (failedLoginsInRow > maxFailedLogins)
			{
				status = "L";
				pconn.updateUser(ID, "STATUS", "L");
				pconn.updateUser(ID, "FAILED_LOGINS_IN_ROW", 0);
			}
			else
				pconn.updateUser(ID, "FAILED_LOGINS_IN_ROW", failedLoginsInRow);

			pconn.updateUser(ID, "FAILED_LOGINS", failedLogins);
			throw new PalioException(2, "BadPassword");
		}
		else
			failedLoginsInRow = 0;
		// This is reached only after a correct password, because the failure branch always throws.
		// It stores the reset run count before the session checks run.
		pconn.updateUser(ID, "FAILED_LOGINS_IN_ROW", failedLoginsInRow);
		return login(clientIP, region, headers, session, sessionConnector);
	}


	/**********************************************************
	 * This method follows after user's password is approved (by this class, 
	 * or externally - like by session authorizer).
	 *
	 * <p>Checks expiration, status and the concurrent sessions limit,
	 * creates or assigns a {@link PSession} and stores the last login date.
	 **********************************************************/
	public PSession login(String clientIP, 
		Long region, Map<String, String> headers, PSession session, String sessionConnector)
		throws PalioException
	{
		// The checks run in this order: expired (code 5), locked (4), deleted (6), any status
		// other than "N" (8), and concurrent-session limit (7). isExpired goes first and consumes
		// one remaining login even when a later check rejects the attempt.
		if (isExpired())
			throw new PalioException(5, "Expired");
		else
		if (isLocked())
			throw new PalioException(4, "Locked");
		else
		if (isDeleted())
			throw new PalioException(6, "Deleted");
		else
		if (! getStatus().equals("N"))
			throw new PalioException(8, "Status: " +  status);
		else
		// are we in maxSession limit?
		if ((maxSessions > -1) 
		 && (maxSessions <= sessions.size())
		)
			throw new PalioException(7, 
				"MaxSessions");
		
		Cluster cluster = instance.getCluster();
		
		// There are three cases: no session gives a new one, an anonymous session is adopted by
		// this user, and a session owned by another user is logged out and replaced. A session
		// already owned by this user is returned as it is, without being added again.
		if (session == null)
		{
			// create a new session
			session = new PSession(instance, this, clientIP, region, headers, sessionConnector);
			sessions.add(session);
			if (cluster != null)
				cluster.sendSessionOpen(session.getID(), sessionConnector);
		}
		else
		// session exists (session was up before user connected)
		if (session.getUserID() == null)
		{
			session.setUser(this);
			sessions.add(session);
			if (cluster != null)
				cluster.sendSessionAuthorized(session.getID(), sessionConnector, 
					this.ID, this.connectorName);
		}
		else
		if (session.getUserID() != ID)
		{
			// session belongs to another user
			session.logout();
			session = new PSession(instance, this, clientIP, region, headers, sessionConnector);
			sessions.add(session);
			if (cluster != null)
				cluster.sendSessionOpen(session.getID(), sessionConnector);
		}		
				
		setLastLogin(session.getLoginDate());
		return session;
	}
	

	/**********************************************************************
	 * 
	 * Is used when user's authorizations are mapped using
	 * (external) authorizerClass when login was not performed using this
	 * class. In this case we can't set loginDate to session.
	 * 
	 * @param session
	 */
	public void loginExternal(PSession session)
		throws PalioException
	{
		// session already has a user assigned
		if (session.getUserID() != null)
			return;
		
		// No expiry, status or session-limit checks run here, and no cluster message is sent. A
		// session that already has a user is left alone.
		session.setUser(this);
		sessions.add(session);
	}
	
    /**********************************************************
     * Returns the ID.
     * @return Long
     ********************************************************/
    @Override
    public final Long getID()
    {
        return ID;
    }


    /**********************************************************
     * Returns the name.
     * @return String
     ********************************************************/
    public final String getName()
    {
        return userName;
    }


	/**********************************************************
	 * Returns {@link #connectorName} of connector from which the user
	 * was mapped.
	 *
 	 * @return {@link #connectorName}
	 ********************************************************/
	public final String getConnectorName()
	{
		return connectorName;
	}


	/**********************************************************
	 * Returns the connector from which the user was mapped.
	 
	 * @return {@link #connector}
	 */
	public final Connector getConnector()
	{
		return connector;
	}
	


    /**********************************************************
     * Returns the expireDate.
     * @return java.util.Date
     ********************************************************/
    public final Date getExpireDate()
    {
        return expireDate;
    }


	/**********************************************************
	 * Returns (remaining) number of possible logins.
	 *
	 * <p>When equals to 0 {@link #isExpired()} returns true.
	 *
	 * @return {@link #expireSessions} or null   -- if not set (-1)
	 **********************************************************/
	public final Long getExpireSessions()
	{
		// -1 is reported as null. 0 means that no logins remain.
		return expireSessions < 0 ? null : new Long(expireSessions);
	}


	/**********************************************************
	 * Returns number of possible concurrent sessions.
	 *
	 * @return Long or null -- if not set (-1)
	 */
	public final Long getMaxSessions()
	{
		// -1 is reported as null, meaning there is no limit on concurrent sessions.
		return maxSessions < 0 ? null : new Long(maxSessions);
	}


	/**********************************************************
	 * Returns timeout for user's SessionMonitor.
	 *
	 * @return {@link #sessionTimeout} in minutes !!!
	 * or null   -- if not set
	 **********************************************************/
	public Long getSessionTimeout()
	{	
		return sessionTimeout;
	}


	/**********************************************************
	 * Returns timeout for user's SessionMonitor.
	 *
	 * @return {@link #sessionTimeout} in milliseconds
	 * or -1   -- if not set
	 **********************************************************/
	long getSessionTimeoutInMillis()	
	{
	  return sessionTimeoutInMillis;
	}


	/**********************************************************
	 * Returns max session timeout for user's SesionMonitor.
	 *
	 * @return {@link #maxSessionDuration} in minutes !!!
	 * or null   -- if not set
	 **********************************************************/
	public Long getMaxSessionDuration()	
	{	
		return maxSessionDuration;
	}


	/**********************************************************
	 * Returns max session timeout for user's SesionMonitor.
	 *
	 * @return {@link #maxSessionDuration} in milliseconds
	 * or -1   -- if not set
	 **********************************************************/
	long getMaxSessionDurationInMillis()	
	{	
		return maxSessionDurationInMillis;
	}


    /**********************************************************
     * Returns the lastPasswordChange.
     * @return java.util.Date
     ********************************************************/
    public Date getLastPasswordChangeDate()
    {
        return lastPasswordChange;
    }

    
    /**********************************************************
     * Returns the failedLogins.
     * @return Long
     ********************************************************/
    public Long getFailedLogins()
    {
        return Long.valueOf(failedLogins);
    }

    /**********************************************************
     * Returns the failedLoginsInRow.
     * @return Long
     ********************************************************/
    public Long getFailedLoginsInRow()
    {
        return Long.valueOf(failedLoginsInRow);
    }

    /**********************************************************
     * Returns the failedLoginsSequence.
     * @return Long
     ********************************************************/
    public Long getFailedLoginsSequence()
    {
        // This returns the same counter as getFailedLoginsInRow.
        return Long.valueOf(failedLoginsInRow);
    }
    
    /**********************************************************
	 * Stores the last login date and sends it to the cluster.
	 *
	 * @param newValue
	 * @exception PalioException
	 ********************************************************/
	void setLastLogin(java.util.Date newValue)
		throws PalioException
	{
		// Only the connector and the cluster receive the date. The lastLogin field changes only
		// through updateExternal.
		connector.getAsPalioConnector().updateUser(ID, "last_login", newValue);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "last_login", newValue, connectorName);
		}
	}
	
	
	/**********************************************************
	 * Stores the last wrong login date and sends it to the cluster.
	 *
	 * @param newValue
	 * @exception PalioException
	 ********************************************************/
	private void setLastWrongLogin(java.util.Date newValue)
		throws PalioException
	{
		// As in setLastLogin, the lastWrongLogin field is not assigned here.
		connector.getAsPalioConnector().updateUser(ID, "last_wrong_login", newValue);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "last_wrong_login", newValue, connectorName);
		}
	}

    /**********************************************************
     * Sets the expireDate. Is NOT synchronized !!!
     * @param date The expireDate to set
     * @exception PalioException
     ********************************************************/
    public final void setExpireDate(java.util.Date date)
    	throws PalioException
    {
		this.expireDate = date;
		// The millisecond copy used by isExpired is updated together with the date.
		this.expireTime = date != null ? date.getTime() : -1;
		connector.getAsPalioConnector().updateUser(ID, "expire_date", date);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "expire_date", this.expireDate, connectorName);
		}
    }


    /**********************************************************
     * Sets the lastPasswordDate.
     * @param date The lastPasswordDate to set
     * @exception PalioException
     ********************************************************/
    public final void setLastPasswordChange(java.util.Date date)
    	throws PalioException
    {
		this.lastPasswordChange = date;
		connector.getAsPalioConnector().updateUser(ID, "last_password_change", lastPasswordChange);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "last_password_change", this.lastPasswordChange, connectorName);
		}
    }


	/**********************************************************
	 * Changes the current value of number of possible sessions.
	 * Updates local value and logs it in DB.
	 *
	 * @param expireSessions - number of remianing logins
	 * @exception PalioException
	 ********************************************************/
	public final void setExpireSessions(Long expireSessions)
		throws PalioException
	{
		// Null is stored as -1, meaning no limit on remaining logins. The connector and the
		// cluster still receive the original Long, which may be null.
		this.expireSessions = expireSessions == null ? -1 : expireSessions.intValue();
		connector.getAsPalioConnector().updateUser(ID, "expire_sessions", expireSessions);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "expire_sessions", expireSessions, connectorName);
		}
	}


	/**********************************************************
	 * Changes the current value of number of possible concurrent
	 * sessions.
	 *
	 * @param maxSessions - number of concurrent logins
	 * @exception PalioException
	 ********************************************************/
	public final void setMaxSessions(Long maxSessions)
		throws PalioException
	{
		// Null is stored as -1, so login applies no concurrent-session limit.
		this.maxSessions = maxSessions == null ? -1 : maxSessions.intValue();
		connector.getAsPalioConnector().updateUser(ID, "max_sessions", maxSessions);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "max_sessions", maxSessions, connectorName);
		}	
	}


	/**********************************************************
	 * Changes the session timeout.
	 *
	 * @param sessionTimeout - timeout of sessions in minutes
	 *     null means -1 - system default
	 * @exception PalioException
	 ********************************************************/
	public final void setSessionTimeout(Long sessionTimeout)
		throws PalioException
	{
		this.sessionTimeout = sessionTimeout;
		// A null timeout gives -1 milliseconds. For example, 5 minutes gives 300,000 ms.
		this.sessionTimeoutInMillis = sessionTimeout == null ? -1 : 60000 * sessionTimeout;
		connector.getAsPalioConnector().updateUser(ID, 
			"session_timeout", sessionTimeout);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "session_timeout", this.sessionTimeout, connectorName);
		}
	}


	/**********************************************************
	 * Changes the maximum session duration.
	 *
	 * @param maxSessionDuration - timeout in minutes
	 * @exception PalioException
	 ********************************************************/
	public final void setMaxSessionDuration(Long maxSessionDuration)
		throws PalioException
	{
		this.maxSessionDuration = maxSessionDuration;
		// The same minutes-to-milliseconds rule applies: 60 minutes gives 3,600,000 ms, and null
		// gives -1.
		this.maxSessionDurationInMillis = maxSessionDuration == null ? -1 : 60000 * maxSessionDuration;
		connector.getAsPalioConnector().updateUser(ID, 
			"max_session_durat", maxSessionDuration);
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "max_session_durat", this.maxSessionDuration, connectorName);
		}
	}

	/**********************************************************
	 * Sets status to the DB and resets the failed logins in a row.
	 *
	 * @param status - new user status
	 * @exception PalioException
	 ********************************************************/
	public void setStatus(String status)
		throws PalioException
	{
		this.status = status;
		PalioConnectable pconn = connector.getAsPalioConnector();
		pconn.updateUser(ID, "status", this.status);
		// Any status change, including unlocking, restarts the in-row failure count stored in the
		// connector.
		pconn.updateUser(ID, "FAILED_LOGINS_IN_ROW", 0);
		
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "status", this.status, connectorName);
		}
	}


	/**********************************************************
	 * Returns current user status.
	 *
	 * @return {@link #status}
	 ********************************************************/
	public String getStatus()
	{
		return status;
	}
	

	/**********************************************************
	 * Returns the last login.
	 * @return java.util.Date
	 ********************************************************/
	public final Date getLastLogin()
	{
		return lastLogin;
	}


	/**********************************************************
	 * Returns the last wrong login date.
	 * @return java.util.Date
	 ********************************************************/
	public final Date getLastWrongLogin()
	{
		return lastWrongLogin;
	}


    /**********************************************************
     * Returns currently loged in sessions. Returns empty
     * set (null is NOT returned), when no logged in sessions
     *
     * @return java.util.Set
	 ********************************************************/
    public Set<PSession> getSessions()
    {
    	return sessions;
    }


 	/**********************************************************
     * Returns number of currently loged in sessions.
     *
     * @return int count of sessions
	 ********************************************************/
   	public int getSessionsCount()
  	{
		return sessions.size();
   	}


	/**********************************************************
	* Adds a session to the user's sessions.
	*
	* @param session
	********************************************************/
	void addSession(PSession session)
	{	
		sessions.add(session);
	}

   	/**********************************************************
     * Removes a session from the list of user's sessions.
	 *
	 * @param session -- refernce to the PSession
	 ********************************************************/
	void removeSession(PSession session)
	{	
		sessions.remove(session);

		// when this is the last session 
		// then remove this user from palio cache
		if (sessions.size() == 0)
			instance.removeCacheUser(ID, userName, connectorName);
	}

  /**********************************************************
     * Logs out all user's sessions but given one.
     *
     * @exception PalioException -- when driver had trouble
     *   to log logout (to log that session expired)
   ********************************************************/
	public void killOtherSessions(PSession session)
		throws PalioException
	{
		synchronized (sessions)
		{
			Iterator<PSession> iter = sessions.iterator();

			while (iter.hasNext())
			{
				PSession ses = iter.next();
				if (ses != session)
					ses.logout(false);
			}
			
			// The set is rebuilt to hold only the kept session.
			sessions.clear();
			sessions.add(session);
		}

		// when this is the last session 
		// then remove this user from palio cache
		if (sessions.size() == 0)
			instance.removeCacheUser(ID, userName, connectorName);
	}
	
	  /**********************************************************
     * Kills oldest user's session, if the user has more than one.
     *
     * @exception PalioException -- when driver had trouble
     *   to log logout (to log that session expired)
   ********************************************************/
	public void killOldestSession()
		throws PalioException
	{
		PSession ses = null;
		PSession tmp = null;
		
		// A single session is never killed. Among several, the one with the earliest login date
		// wins. On equal dates, the first in iteration order is chosen, because the comparison is
		// strict.
		if (sessions.size() > 1)
		{
			synchronized (sessions)
			{
				Iterator<PSession> iter = sessions.iterator();
			
				if (iter.hasNext())
				{
					ses = iter.next();
				}

				while (iter.hasNext())
				{
					tmp = iter.next();
					if (tmp.getLoginDate().before(ses.getLoginDate()))
					{
						ses = tmp;
					}
				}

				// The session is removed from the set while the lock is held. It is logged out
				// only after the lock is released.
				if (ses != null)
					sessions.remove(ses);
			}
			if (ses != null)
				ses.logout(false);
		}

		// when this is the last session 
		// then remove this user from palio cache
		if (sessions.size() == 0)
			instance.removeCacheUser(ID, userName, connectorName);
	}	
	
	/**********************************************************
     * Logs out all user's sessions.
     *
     * @exception PalioException -- when driver had trouble
     *   to log logout (to log that session expired)
   ********************************************************/
	public void killAllSessions()
		throws PalioException
	{
		synchronized (sessions)
		{
			Iterator<PSession> iter = sessions.iterator();

			while (iter.hasNext())
			{
				iter.next().logout(false);
			}
			
			// The set is emptied in one step after every session has been logged out.
			sessions.clear();
		}

		// when this is the last session 
		// then remove this user from palio cache
		if (sessions.size() == 0)
			instance.removeCacheUser(ID, userName, connectorName);
	}	
	
	
	/**********************************************************
	* Checks if the passed in not encoded password is correct for this user.
	*
	* @param password, not encoded
	* @return true or false
	******************************************************/
	public final boolean checkPassword(String password)
	{
		return Passwords.testPassword(this.password, password, instance);
	}



    /**********************************************************
     * Controls the expire attributes.
     * If user is valid, then decrements and stores {@link #expireSessions}.
     *
     * @return True -- if either the date is expired, or number of
     *     logins is equal to zero. False all the time, if the values
     *     weren't set.
     ********************************************************/
    public final boolean isExpired()
    	throws PalioException
	{
		// if sessons are over
		if (expireSessions == 0)
			return true;

        if (expireTime > 0		// if the date is set and it is expired
         && expireTime < System.currentTimeMillis()
        )
            return true;

		// decrement the number of remaining logins
		if (expireSessions > 0)
			setExpireSessions(new Long(expireSessions - 1));

		return false;
    }
    
    
    /*********************************************************
     * Returns true if the user is locked for some reason.
     */
	public boolean isLocked()
	{
	    // "L" is the status written by lockUser and by the failed-login limit in login.
	    return status.equals("L");
	}
	
	/*********************************************************
     * Returns true if the user is marked as deleted.
     */
	public boolean isDeleted()
	{
	    return status.equals("D");
	}
	
    /**********************************************************
     * Changes password of the user. All local changes are 
	 *   immediately logged in the connector.
     *
     * @param newPassword - unencoded (clear) new password
     ********************************************************/
    public final void changePassword(String newPassword)
        throws PalioException
    {
        // Mask password
		byte[] newPass = Passwords.maskPassword(newPassword, instance);
		// Set new password
		password = newPass;
        // Update db
        connector.getAsPalioConnector().updateUser(ID, "password", newPass);
		// Last change
		setLastPasswordChange(new java.util.Date());
		// Reset values
		failedLogins = 0;
		failedLoginsInRow = 0;
		// Both counters were just set to 0, so each connector column receives 0.
		connector.getAsPalioConnector().updateUser(ID, "FAILED_LOGINS", failedLoginsInRow);
		connector.getAsPalioConnector().updateUser(ID, "FAILED_LOGINS_IN_ROW", failedLoginsInRow);
		// Cluster
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			// The cluster receives the masked bytes, the same ones stored in the connector.
			cluster.sendUserParameter(ID, "password", password, connectorName);
		}
    }

    /**********************************************************
     * Changes user's name (login) in system.
     * @param newLogin - new login
     ********************************************************/
    public final void changeLogin(String newLogin)
        throws PalioException
    {
        // Set new name to db
        connector.getAsPalioConnector().updateUser(ID, "login", newLogin);
		// Set new name to plc cache
		instance.changeCacheUserName(this, userName, newLogin, connectorName);
		// Set new name locally
		this.userName=newLogin;
		// Cluster
		Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "login", userName, connectorName);
		}
    }

    /**********************************************************
     * Returns encoded password
     * @return the encoded password.
     **********************************************************/
    public final byte[] getPassword()
    {
        return password;
    }
    
    
	/*********************************************************
     * Sets a user to be locked down for some reason.
     */
	public void lockUser()
		throws PalioException
	{
	    // This goes through setStatus, so the connector, the cluster and the in-row reset all
	    // apply.
	    setStatus("L");
	}
	
	
	/*********************************************************
	 * Sets status DELETED.
	 *
	 */
	public void deleteUser()
		throws PalioException
	{
		// A deleted user stays stored with status "D". login rejects it with code 6.
		setStatus("D");
	}
	
	
	/*********************************************************
     * Sets a user to be unlocked again.
     */
	public void unlockUser()
		throws PalioException
	{
	    // "N" is the only status that login accepts.
	    setStatus("N");
	}
	
	
	/**********************************************************
     * Logs the new ROLE into the database.
     *
     * @param roleID
     * @exception PalioException if PalioException occurs in underlying connector
     ********************************************************/
	protected void addDBRole(Long roleID, Long regionID, java.util.Date expireDate)
		throws PalioException
	{
		connector.getAsPalioConnector().addRoleToUser(ID, roleID, regionID, expireDate);
	}


    /** Removes the role from the database.
     *
     * @param roleID -- ID of the role to remove
     * @exception PalioException if PalioException occurs in underlying connector
     */
	protected void removeDBRole(Long roleID, Long regionID)
		throws PalioException
	{
		connector.getAsPalioConnector().removeRoleFromUser(ID, roleID, regionID);
	}


	/**
     * Is called from the {@link #addRole(Long, Long, java.util.Date)}
     *
     * @exception PalioException
     */
	protected void addClusterRole(Cluster cluster, Long roleID, Long regionID, java.util.Date expireDate)
	    throws PalioException
	{
	    // The same code, 11, is passed to sendRemoveRoleAuthorization.
	    cluster.sendAddRoleAuthorization(11, 
	        ID, roleID, regionID, expireDate, connectorName);
	}


	/**
	 * Is called from the {@link #removeRole(Long)}
     *
     * @exception PalioException
	 */
	protected void removeClusterRole(Cluster cluster, Long roleID, Long regionID)
		throws PalioException
	{
		cluster.sendRemoveRoleAuthorization(11,
			ID, roleID, regionID, connectorName);
	}
	

	
    /**********************************************************
     * Adds a new role union (role and region) and performs
     * corresponding modification also on
     * underlying connector.
     *
     * @param role
     * @param region
     * @exception PalioException
     ********************************************************/
    public final void addRole(Long roleID, Long regionID)
	    throws PalioException
	 {
	 	// A null expire date is passed for the role.
	 	addRole(roleID, regionID, null);
	 }


    /**
     * Adds a new role union (role and region) and performs
     * corresponding modification also on the underlying connector
     * and the cluster.
     *
     * @param roleID - ID of role to add
     * @param regionID -- ID of regions to add
     * @param expireDate -- expiration of the role
     * @exception PalioException
     */
    public final void addRole(Long roleID, Long regionID, java.util.Date expireDate)
	    throws PalioException
	 {
	 	// local
	 	putRole(roleID, regionID, expireDate);
	 	// DB
	 	addDBRole(roleID, regionID, expireDate);
	 	// ...and now the role AT roleHandler
		instance.getRole(roleID).users.add(this);
	 	// cluster
	 	Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			this.addClusterRole(cluster, roleID, regionID, expireDate);
		}
	 }


	 /**********************************************************
	  * Removes the role in all regions from user account
	  *
	  * @param roleID - ID of role to remove
	  * @exception PalioException if the user doesn't have the role
	  ********************************************************/
     public final void removeRole(Long roleID)
     	 throws PalioException
     {
		// local
	 	Map<Long, Date> role = super.removeRoleExternal(roleID);
	 	
	 	// A null result means the user had no such role. The exception is thrown before the role
	 	// handler, the connector or the cluster is touched.
	 	if (role == null)
		{
			throw new PalioException(Messages.getLabel("Error.NoRole") + roleID);
		}

		// ...and now the role AT roleHandler
		instance.getRole(roleID).users.remove(this);
		// DB
		// remove all saved combinations of role from this user
		Long region;
		// The map keys are the regions the role was held in. Each one is removed from the
		// connector in its own call.
		Iterator<Long> iter = role.keySet().iterator();

		while (iter.hasNext())
		{
			region = iter.next();
			removeDBRole(roleID, region);
		}

		// cluster
	 	Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			// The region is passed as null because the role was removed in every region.
			removeClusterRole(cluster, roleID, null);
		}
     }

	/**********************************************************
	* Removes from user account
	*
	*
	* @param roleID - ID of role to remove
	* @param regionID -- ID of region to remove
	*
	* @exception PalioException
	 ********************************************************/
	public final void removeRole(Long roleID, Long regionID)
		throws PalioException
	{
		// local
		super.removeRoleExternal(roleID, regionID);
	  
	 	// ...and now the role AT roleHandler - only when
	 	// role was totally removed
		if (! rolesRegions.containsKey(roleID))
			instance.getRole(roleID).users.remove(this);
	 	// DB
	 	removeDBRole(roleID, regionID);
		// cluster
	 	Cluster cluster = instance.getCluster(); 
		if (cluster != null)
		{
			removeClusterRole(cluster, roleID, regionID);
		}
	 }
	
	/**********************************************************
     * Adds a new role union (role and region) and performs
     * corresponding modification also on
     * underlying connectors.
     *
     * @param role name
     * @param region ID
     * @exception PalioException
     ********************************************************/
    public final void addRole(String roleName, Long regionID)
	    throws PalioException
	 {
	 	addRole(instance.getRole(roleName).getID(), 
				regionID,
				null);
	 }
	
	/**********************************************************
     * Adds a new role union (role and region) and performs
     * corresponding modification also on
     * underlying connectors.
     *
     * @param role name
     * @param region ID
     * @exception PalioException
     ********************************************************/
    public final void addRole(String roleName, Long regionID, java.util.Date expireDate)
	    throws PalioException
	 {
	 	addRole(instance.getRole(roleName).getID(),
				regionID,
				expireDate );
	 }

	/**********************************************************
     * Adds a new role union (role and region) and performs
     * corresponding modification also on
     * underlying connectors.
     *
     * @param role name
     * @param region name
     * @exception PalioException
     ********************************************************/
    public final void addRole(String roleName, String regionName)
		throws PalioException
	 {
	 	addRole(instance.getRole(roleName).getID(),
				instance.getRegion(regionName).getID(),
				null);
	 }

	/**********************************************************
     * Adds a new role union (role and region) and performs
     * corresponding modification also on
     * underlying connectors.
     *
     * @param role name
     * @param region name
     * @exception PalioException
     ********************************************************/
    public final void addRole(String roleName, String regionName, java.util.Date expireDate)
		throws PalioException
	 {
	 	addRole(instance.getRole(roleName).getID(),
				instance.getRegion(regionName).getID(),
				expireDate);
	 }


	 /**********************************************************
     * Removes from user account
     *
     * @param roleName to be removed
     * @exception PalioException
     ********************************************************/
    public final void removeRole(String roleName)
    	throws PalioException
    {
		removeRole(instance.getRole(roleName).getID());
	}
	
	
	 /*********************************************************
     * Removes from user account
     *
     * @param roleName to be removed
     * @param regionName region to remove the role from
     * @exception PalioException
     ********************************************************/
    public final void removeRole(String roleName, String regionName)
    	throws PalioException
    {
		removeRole(instance.getRole(roleName).getID(),
					instance.getRegion(regionName).getID());
	}

	/**********************************************************
	* Removes from user account
	* 
	* @param roleName to be removed
	* @param regionID region to remove the role from
	* @exception PalioException
	********************************************************/
	public final void removeRole(String roleName, Long regionID)
		throws PalioException
	{
		removeRole(instance.getRole(roleName).getID(), regionID);
	}


	/**********************************************************
	 * For setting parameters from the DBConnector object.
	 *
	 * All parameters that are changed through user's methods
	 * and may be cached are reloaded from the underlying
	 * connector.
	 *
	 * @param parameter - name of the parameter
	 * @param value -- new value
	 ********************************************************/
	public void updateExternal(String parameter, Object value)
	{
		// Names not listed here are ignored. The keys match the ones sent by the setters through
		// cluster.sendUserParameter.
		if (parameter.equals("last_wrong_login"))
		{
			lastWrongLogin = (java.util.Date)value;
		}
		else
		if (parameter.equals("last_login"))
		{
			lastLogin = (java.util.Date)value;
		}
		else
		if (parameter.equals("expire_date"))
		{
			expireDate = (java.util.Date)value;
			// The millisecond copy is kept in step with expireDate, as in setExpireDate.
			expireTime = expireDate != null? expireDate.getTime() : -1;
		}
		else
		if (parameter.equals("expire_sessions"))
		{
			// Values must have the exact types written by the setters. Long is needed for the
			// counters and limits, Date for dates, String for status and login, and byte[] for the
			// password. A null Long for failed_logins or failed_logins_in_row throws when it is
			// unboxed.
			expireSessions = value == null ? -1 : ((Long)value).intValue();
		}
		else
		if (parameter.equals("max_sessions"))
		{
			maxSessions = value == null ? -1 : ((Long)value).intValue();
		}
		else
		if (parameter.equals("session_timeout"))
		{
			sessionTimeout = (Long)value;
			// As in init, minutes become milliseconds and null becomes -1.
			this.sessionTimeoutInMillis = sessionTimeout == null ? -1 : 60000 * sessionTimeout;
		}
		else
		if (parameter.equals("max_session_durat"))
		{
			maxSessionDuration = (Long)value;
			this.maxSessionDurationInMillis = maxSessionDuration == null ? -1 : 60000 * maxSessionDuration;
		}
		else
		if (parameter.equals("status"))
		{
			status = (String)value;
		}
		else
		if (parameter.equals("password"))
		{
			password = (byte[])value;
		}
		else
		if (parameter.equals("login"))
		{
			userName = (String) value;
		}
		else
		if (parameter.equals("last_password_change"))
		{
			lastPasswordChange = (java.util.Date) value;
		}
		else
		if (parameter.equals("failed_logins"))
		{
			failedLogins = (Long) value;
		}
		else
		if (parameter.equals("failed_logins_in_row"))
		{
			failedLoginsInRow = (Long) value;
		}
	}
	
	
	/************************************************************
	 * Sets the locale of user and updates it also in perstence
	 * driver and the cluster.
	 *
	 * @param lang - language
	 * @exception PalioException - thrown by underlying DB connector
	 */
	@Override
	public final void setLocale(String lang)
		throws PalioException
	{
		// local
		super.setLocale(lang);
		// DB persistence
		connector.getAsPalioConnector().updateUser(ID, "language", lang);
		// cluster
		Cluster cluster = instance.getCluster(); 
		// Order: the local locale is set first, then the connector and the cluster.
		if (cluster != null)
		{
			cluster.sendUserParameter(ID, "language", lang, connectorName);
		}
	}
	

    /** @see PIndexedElement
     */
    @Override
    public String getIndexedValue()
    {
        return userName;
    }
	

	/**************************************************************
	 * Appends user's descriptive name to the passed in buffer.
	 * 
	 * @param buf
	 * @return buf
	 */
	public StringBuilder toString(StringBuilder buf)
	{
		buf.append("User: ");
		// The output looks like "User: 42-name", or "User: conn-42-name" for a user mapped from
		// another connector.
		if (connectorName != null)
		{
			buf.append(connectorName).append('-');
		}
		buf.append(ID);
		buf.append('-').append(userName);
		return buf;
	}
	

	/**************************************************************
	 * Returns user's descriptive name.
	 */
	@Override
	public String toString()
	{
		// The buffer starts with room for 128 characters, which is enough for a typical
		// description without growing.
		return toString(new StringBuilder(128)).toString();
	}
	

    /******************************************************
     * For serialization.
     *
     * IMPORTANT: don't save reference to instance!!!
     *
     * @param stream
     * @exception IOException
     *******************************************************/
    private void writeObject(ObjectOutputStream stream)
        throws IOException
    {
        // readObject must read the same values in the same order and with the same types. Fields
        // not written here, such as connector, createdDate and the timeouts, come back as null or
        // 0.
        stream.writeObject(ID);
        stream.writeObject(connectorName);
		stream.writeObject(userName);
        stream.writeObject(expireDate);
        stream.writeObject(password);
        stream.writeLong(expireTime);
        stream.writeInt(expireSessions);
        stream.writeInt(maxSessions);
        stream.writeObject(lastLogin);
        stream.writeObject(lastWrongLogin);
        stream.writeObject(status);
        stream.writeObject(sessions);
     	stream.writeObject(lastPasswordChange);
        stream.writeLong(failedLogins);
        stream.writeLong(failedLoginsInRow);
	}


    /******************************************************
     * For serialization.
     *
     * IMPORTANT: don't read reference to instance!!!
     *
     *******************************************************/
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        this.ID = (Long)stream.readObject();
		this.connectorName = (String)stream.readObject();
		this.userName = (String)stream.readObject();
		this.expireDate = (Date)stream.readObject();
		this.password = (byte[])stream.readObject();
		this.expireTime = stream.readLong();
		this.expireSessions = stream.readInt();
		this.maxSessions = stream.readInt();
		this.lastLogin = (Date)stream.readObject();
		this.lastWrongLogin = (Date)stream.readObject();
		this.status = (String)stream.readObject();
		// The sessions set from the stream replaces the one created by the initializer.
		this.sessions = (ConcurrentHashSet<PSession>) stream.readObject();
		this.lastPasswordChange = (java.util.Date)stream.readObject();
		this.failedLogins = stream.readLong();
	    this.failedLoginsInRow = stream.readLong();
    }


    /******************************************************
     **************** Internal data attributes ************
     *******************************************************/

	/**
     * The user name (login)
     */
    private String userName;

	/**
	 * The name of cachedOrgConnector that was used for mapping the user.
	 * <UL>
	 *   <LI><U><B>null </B></U>if the user was mapped from pusers database.</LI>
	 *   <LI><U><B>the connectorName </B></U>if the user was mapped from
	 *       another than pusers database.</LI>
	 * </UL>
     */
    private String connectorName;


	/**
	 * The connector that was used for mapping the user.
	 */
	private final Connector connector;


    /**
     * The expire date
     */
    private Date expireDate;

    /**
     * The encoded password.
     */
    private byte[] password;

	/**
	 * The time of expiration in milliseconds or -1, if not specified
	 */
	private long expireTime;


    /**
     * The number of remaining logins or -1, if not specified.
	 */
	private int expireSessions;

	/**
	 * Maximum number of concurrent sessions or -1, if not specified.
	 */
	private int maxSessions;
	
	/**
	 * Timeout of session monitor.
	 */
	private Long sessionTimeout;
	
	/**
	 * Timeout of session monitor.
	 * Is mapped onto millisec from {@link #sessionTimeout}
	 * at creation and update time.
	 */
	private long sessionTimeoutInMillis;

	/**
	 * Maximum possible timeout for the session monitor task.
	 */
	private Long maxSessionDuration;

	/**
	 * Maximum possible timeout for the session monitor task.
	 * Is mapped onto millisec from {@link #maxSessionDuration}
	 * at creation and update time.
	 */
	private long maxSessionDurationInMillis;



	/**
	 * Status of the user (user can be LOCKED etc., but stays in DB)
	 */
	private String status;


    /**
     * Date of last time password changed.
     */
    private Date lastPasswordChange;


	/**
	 * Number of failed logins with wrong password
	 */
	private long failedLogins;


	/**
	 * Number of failed logins with wrong password
	 * in a row.
	 */
	private long failedLoginsInRow;


	/**
	 * The date of logging in. If the USER has never logged in before
     * (the first time) this variable contains <CODE>null</CODE>
	 */
    private Date lastLogin;


    /**
     * Date of last wrong login.
     */
    private Date lastWrongLogin;

	/**
	 * The date the user was created.
	 */
    private Date createdDate;

	/**
	 * User's currently opened sessions.
	 * <P>Only set is used to avoid duplicates.</P>
	 */
    private ConcurrentHashSet<PSession> sessions;


    /**
     * Just to initialize stuff.
     */
    {
        // This initializer runs before every constructor body, so sessions is never null after
        // construction.
        sessions = new ConcurrentHashSet<PSession>();
    }
}
