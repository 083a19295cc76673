package palio.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.pelements.PSession;
import palio.pelements.PUser;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Module for the session of the current request. Static methods act on Instance.getCurrent().
 * Instance methods look up sessions and users through the instance this module was built with.
 * When there is no current session, getters return null and checks return false instead of
 * throwing.
 */
public final class Session extends Module implements Constants {
	private static final String VERSION = "3.0.0";
	static {
		// Registers the module under the name "session" when the class is loaded.
		ModuleManager.registerModule("session", Session.class, 2);
	}

	public Session(Instance i, Properties p) {
		super(i, p);
	}

	@Override
	public final String getVersion() {
		return VERSION;
	}

			/* Create Session */
/**
 * Logs out user to no user (guest) state.
 * @see #killSession()
 * @see #createSessionNoUser()
 * 
 */	
	public static final Long createSession() throws PalioException {
		// This is the same call as createSessionNoUser(). Passing null creates a session that
		// belongs to no user.
		return Instance.getCurrent().createSession(null);
	}
	
/**
 * Logs out user to no user (guest) state.
 * @see #killSession()
 * @see #createSession(java.lang.Long)
 * 
 */	
	public static final Long createSessionNoUser() throws PalioException {
		return Instance.getCurrent().createSession(null);
	}
	
	public static final Long createSessionNoUser(String userConnector) throws PalioException {
		return Instance.getCurrent().createSession(null, userConnector);
	}
	
/**
 * Logs out user to this user
 * @param userID
 * @see #killSession()
 * @see #createSessionNoUser()
 * @see #createSession(java.lang.String)
 */	
	public static final Long createSession(Long userID) throws PalioException {
		Current current = Instance.getCurrent();
		// The ID is not checked here. Whatever getUser returns goes straight to createSession,
		// while the login overload returns null for an unknown user.
		return current.createSession(current.getInstance().getUser(userID));
	}
	
/**
 * Logs out user to this user
 * @param login user login to change state to
 * @see #killSession()
 * @see #createSessionNoUser()
 * @see #createSession(java.lang.Long)
 */	
	public static final Long createSession(String login) throws PalioException {
		Current current = Instance.getCurrent();
		PUser user = current.getInstance().getUser(login);
		// An unknown login returns null and leaves the current session unchanged.
		if (user != null)
			return current.createSession(user);
		else
			return null;
	}
	
/**
 * Logs out user to this user as admin session.
 * @param userID user to change state to
 * @throws PalioException when no such user
 */	
	public static final Long createSessionAdmin(Long userID) throws PalioException {
		Current current = Instance.getCurrent();
		PUser user = current.getInstance().getUser(userID);
		// An unknown ID throws here instead of being passed on as in createSession(Long).
		if (user != null) 
			return current.createSessionAdmin(user);
		else 
			throw new PalioException("No such userID "  +userID);
	}
	
/**
 * Logs out current session and removes cookie
 * @see #killSession(java.lang.Long)
 */			
	public static final void killSession() {
		Current current = Instance.getCurrent();
		PSession session = current.getSession();
		// With no session nothing happens, and the cookie is not touched either. Logout runs
		// before the cookie is removed, and both use the same session ID.
		if (session != null) {
			session.logout();
			current.getInstance().removeCookieSession(current.getResponse(), session.getID());
		}
	}

	/**
	 * Logs out session specified by ID
	 * @param sessionID
	 * @throws PalioException
	 */	
	public final void killSession(Long sessionID) throws PalioException {
		PSession session = instance.getSession(sessionID);
		// An unknown ID is ignored silently. The other killSession overloads behave the same way.
		if (session != null)
			session.logout();		
	}	
	
	/**
	 * Logs out session specified by connector and ID
	 * @param sessionConnector
	 * @param sessionID
	 * @throws PalioException
	 */	
	public final void killSession(String sessionConnector, Long sessionID) throws PalioException {
		PSession session = instance.getSession(sessionConnector, sessionID);
		if (session != null)
			session.logout();		
	}
	
	/**
	 * Logs out session specified by ID and key
	 * @param sessionID
	 * @param sessionKey
	 */	
	public final void killSession(Long sessionID, String sessionKey) {
		PSession session = instance.getSession(sessionID, sessionKey);
		if (session != null)
			session.logout();		
	}
		
	/**
	 * Logs out session specified by connector, ID and key
	 * @param sessionConnector
	 * @param sessionID
	 * @param sessionKey
	 */	
	public final void killSession(String sessionConnector, Long sessionID, String sessionKey) {
		PSession session = instance.getSession(sessionConnector, sessionID, sessionKey);
		if (session != null)
			session.logout();		
	}

/**
 * Logs out all other sessions of current user.
 */	
	public static final void killOtherSessions() throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		if (session != null) {
			PUser user = session.getUser();
			// The current session is passed in so that the user keeps it and only the other
			// sessions end. A session without a user is left alone.
			if (user != null)
				user.killOtherSessions(session);
		}
	}
	
	
/**
 * Logs out oldest session of specified user.
 */		
	public final void killOldestSession(String login) throws PalioException {
		PUser user = instance.getUser(login);
		if (user != null)
			user.killOldestSession();
	}

	public final void killOldestSession(String userConnector, String login) throws PalioException {
		PUser user = instance.getUser(userConnector, login);
		if (user != null)
			user.killOldestSession();
	}
	
/**
 * Logs out oldest session of specified user.
 */		
	public final void killOldestSession(Long userID) throws PalioException {
		PUser user = instance.getUser(userID);
		if (user != null)
			user.killOldestSession();
	}

	public final void killOldestSession(String userConnector, Long userID) throws PalioException {
		PUser user = instance.getUser(userConnector, userID);
		if (user != null)
			user.killOldestSession();
	}
	
/**
 * Logs out all sessions of specified user.
 * @param userID
 */	
	public final void killAllSessions(Long userID) throws PalioException {
		PUser user = instance.getUser(userID);
		if (user != null)
			user.killAllSessions();
	}

	public final void killAllSessions(String userConnector, Long userID) throws PalioException {
		PUser user = instance.getUser(userConnector, userID);
		if (user != null)
			user.killAllSessions();
	}	
	
/**
 * Getter of user connector
 * @return user connector
 */	
	public static final String getConnectorUser() {
		// The connector getters and setters read and write values held on the Current object, not
		// on the session. They therefore work with or without a logged-in session.
		return Instance.getCurrent().getUserMap();
	}

/**
 * Getter of role connector
 * @return role connector
 */	
	public static final String getConnectorRole() {
		return Instance.getCurrent().getRoleMap();  
	}	

/**
 * Getter of region connector
 * @return region connector
 */	
	public static final String getConnectorRegion() {
		return Instance.getCurrent().getRegionMap();
	}

/**
 * Getter of session connector
 * @return session connector
 */	
	public static final String getConnectorSession() {
		return Instance.getCurrent().getSessionMap();
	}	
	
/**
 * Getter of data connector
 * @return data connector
 */	
	public static final String getConnectorData() {
		return Instance.getCurrent().getDataMap();
	}

/**
 * Getter of all connector
* @return all connector
 */	
	public static final String getConnectorAll() {
		return Instance.getCurrent().getAllMap();
	}

/**
 * Setter of user connector
 * @param connector user connector
 */	
	public static final void setConnectorUser(String connector) {
		Instance.getCurrent().setUserMap(connector);
	}	
	
/**
 * Setter of role connector
 * @param connector role connector
 */	
	public static final void setConnectorRole(String connector) {
		Instance.getCurrent().setRoleMap(connector);
	}	
	
/**
 * Setter of region connector
 * @param connector Region connector
 */	
	public static final void setConnectorRegion(String connector) {
		Instance.getCurrent().setRegionMap(connector);
	}	

/**
 * Setter of session connector
 * @param connector session connector
 */	
	public static final void setConnectorSession(String connector) {
		Instance.getCurrent().setSessionMap(connector);
	}	
	
/**
 * Setter of data connector
 * @param connector data connector
 */	
	public static final void setConnectorData(String connector) {
		Instance.getCurrent().setDataMap(connector);
	}
	
/**
 * Setter of all connector
 * @param connector all connector
 */	
	public static final void setConnectorAll(String connector) {
		Instance.getCurrent().setAllMap(connector);
	}	
	
/**
 * Getter of user login
 * @return user login
 */	
	public static final String getUserName() {
		// This getter and the ones below return null when the current request has no session.
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getUserName();
		return null;
	}

/**
 * Getter of user ID
 * @return user ID
 */	
	public static final Long getUserID() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getUserID();
		return null;
	}	

/**
 * Getter of session ID
 * @return session ID
 */	
	public static final Long getId() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null) 
			return session.getID();	
		return null;
	}
	
	public static final String getKey() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null) 
			return session.getKey();	
		return null;
	}

/**
 * Getter of last login date
 * @return last login date
 */		
	public static final Date getLoginDate() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getLoginDate();
		return null;
	}
	
/**
 * Getter of last activation date
 * @return last activation date
 */		
	public static final Date getLastActivated() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getLastActivated();
		return null;
	}

/**
 * Getter of client IP
 * @return client IP
 */	
	public static final String getClientIP() {	
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getClientIP();
		return null;
	}

	public static final Map<String,String> getHTTPHeaders() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getHTTPHeaders();
		return null;
	}

/**
 * Getter of parameter value specified by name
 * @param paramName parameter name
 * @return parameter value or null if no parameter is found
 */	
	public static final Object getParam(String paramName) {
		// Null can mean that the session lacks the parameter or that there is no session at all.
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getParam(paramName);
		return null;
	}

	public static final Map<String, Object> getParams() {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			return session.getParams();
		return null;
	}

/**
 * Setter of parameter (session)
 * @param paramName parameter name
 * @param value new parameter value
 */	
	public static final void setParam(String paramName, Object value) throws PalioException {
		// This goes through Current rather than the session, so it is called even when no session
		// exists.
		Instance.getCurrent().setSessionParam(paramName, value);
	}

/**
 * Gets regions of provided role
 * @param roleID role id
 * @return collection of regions in which this role is valid
 */
	public static final Collection<Long> getRoleRegions(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID) {
		PSession session = Instance.getCurrent().getSession();
		if (session != null) {
			// With no session the result is an empty set. If the session has no entry for the
			// role, the result is null. Callers must handle both cases. keySet() is a view of the
			// map that the session returned.
			Map<Long, Date> r = session.getRoleRegions(roleID);
			if (r != null) 
				return r.keySet();
			else 
				return null;
		} else 
			return new HashSet<Long> (0);		
	}
	
	public static final Collection<Long> getRoleRegions(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		if (session != null) {
			Map<Long, Date> r = session.getRoleRegions(roleName);
			if (r != null) 
				return r.keySet();
			else 
				return null;
		} else { 
			return new HashSet<Long> (0);
		}
	}

/**
 * Checks whether current session contains specified role ID in specified region.
 * @param roleID role ID
 * @param regionID ID of region
 * @return true: role ID is in session; otherwise false
 * @see #hasRole
 * @see #hasPriv
 * @see #hasOneOfRolesID
 * @see #hasOneOfRolesNames
 */		
	public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) {
		PSession session = Instance.getCurrent().getSession();
		// A missing session counts as not holding the role. The boolean result is autoboxed to
		// Boolean.
		return session != null && session.hasRole(roleID, regionID);
	}

	public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasRole(roleName, regionID);
	}

	public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasRole(roleName, regionName);
	}
	
	public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		// The hierarchy flags are unboxed, so passing null for either one throws
		// NullPointerException. The same applies to the hasPriv overload below.
		return session != null && session.hasRole(roleID, regionID, checkRolesHierarchy.booleanValue(), checkRegionsHierarchy.booleanValue());
	}

	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasPriv(privID, regionID, checkRolesHierarchy.booleanValue(), checkRegionsHierarchy.booleanValue());
	}

	public static final Boolean hasOneOfRolesID(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Object[] rolesIDs, Long regionID) {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfRolesID(rolesIDs, regionID);
	}
	
	public static final Boolean hasOneOfRolesNames(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)Object[] rolesNames, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfRolesNames(rolesNames, regionID);
	}

	public static final Boolean hasOneOfRolesID(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Object[] rolesIDs, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfRolesID(rolesIDs, regionName);
	}
	
	public static final Boolean hasOneOfRolesNames(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)Object[] rolesNames, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfRolesNames(rolesNames, regionName);
	}
	
	@PalioMethod(meaning=PalioParamMeaning.ROLE_ID)
	public static final Collection<Long> userRolesID() {
		PSession session = Instance.getCurrent().getSession();
		// With no session this returns a new empty list rather than null.
		return session != null ? session.getAllRoles() : new ArrayList<Long>(0);
	}
	
	@PalioMethod(meaning=PalioParamMeaning.ROLE_NAME)
	public static final Collection<String> userRoles() throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null ? session.getAllRolesNames() : new ArrayList<String>(0);
	}
	
	/**
	 * Getter of session region id
	 * @return RegionID
	 */
	@Deprecated
	public static final Long getSessionRegionID() throws PalioException {
		return Instance.getCurrent().getSession().getRegionID();
	}
	
	private static final Collection<Long> getPrivRegions(Current current, Long privID) {
		PSession session = current.getSession();
		if (session != null) {
			// The session's region-to-date map is reduced by User.getPrivRegions. With no session
			// the result is an empty list.
			return palio.modules.User.getPrivRegions(session.getPrivRegions(privID));
		} else {
			return new ArrayList<Long>(0);
		}
	}
	
	private static final Map<Long, Date> getPrivRegionsAll(Current current, Long privID) {
		PSession session = current.getSession();
		if (session != null) {
			// Maps each region ID where the privilege holds to a Date. With no session the result
			// is an empty map.
			return session.getPrivRegions(privID);
		} else { 
			return new HashMap<Long, Date>(0);
		}
	}
	
	/**
	 * Gets all properly regions specified for context user
	 * @param privID privilege id
	 * @return collection of regions in which this privilege is valid
	 */
	public static final Collection<Long> getPrivRegions(Long privID) {
		return getPrivRegions(Instance.getCurrent(), privID);
	}
	
	public static final Map<Long, Date> getPrivRegionsAll(Long privID) {
		return getPrivRegionsAll(Instance.getCurrent(), privID);
	}
	
	/**
	 * Gets all properly regions specified for this priv
	 * @param privName privilege name
	 * @return collection of regions in which this privilege is valid
	 */
	public static final Collection<Long> getPrivRegions(String privName) throws PalioException {
		Current cu = Instance.getCurrent();
		return getPrivRegions(cu, cu.getInstance().getPriv(privName).getID());
	}
	
	public static final Map<Long, Date> getPrivRegionsAll(String privName) throws PalioException {
		Current cu = Instance.getCurrent();
		return getPrivRegionsAll(cu, cu.getInstance().getPriv(privName).getID());
	}

	
/**
 * Checks whether current session contains specified privilege ID in specified region.
 * @param privID priv ID
 * @param regionID ID of region
 * @return true: priv ID is in session; otherwise false
 * @see #hasRole
 * @see #hasPriv
 * @see #hasOneOfRolesID
 * @see #hasOneOfRolesNames
 */		
	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Long privID, Long regionID) {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasPriv(privID, regionID);
	}
	
	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Long privID) {
		PSession session = Instance.getCurrent().getSession();
		// The cast picks the Long region overload of PSession.hasPriv and passes no region.
		return session != null && session.hasPriv(privID, (Long)null);
	}

	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)String privName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasPriv(privName, (Long)null);
	}	
	
	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)String privName, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasPriv(privName, regionID);
	}	
	
	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Long privID, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasPriv(privID, regionName);
	}	
	
	public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)String privName, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasPriv(privName, regionName);
	}	
	
	public static final Boolean hasOneOfPrivsID(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs, Long regionID) {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfPrivsID(privsIDs, regionID);
	}	

	public static final Boolean hasOneOfPrivsID(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs) {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfPrivsID(privsIDs, (Long)null);
	}	
	
	public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Object[] privsNames, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfPrivsNames(privsNames, regionID);
	}	

	public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Object[] privsNames) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfPrivsNames(privsNames, (Long)null);
	}	
	
	public static final Boolean hasOneOfPrivsID(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfPrivsID(privsIDs, regionName);
	}	
	
	public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Object[] privsNames, String regionName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null && session.hasOneOfPrivsNames(privsNames, regionName);
	}
	
	@PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
	public static final Collection<Long> userPrivsID() {
		PSession session = Instance.getCurrent().getSession();
		// With no session this returns a new empty LinkedList.
		return session != null ? session.getAllPrivs() : new LinkedList<Long>();
	}

	@PalioMethod(meaning=PalioParamMeaning.PRIV_CODE)	
	public static final Collection<String> userPrivs() throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		return session != null ? session.getAllPrivsNames() : new ArrayList<String>(0);
	}
	
/**
 * Setter of session region
 * @param regionID regionID
 * @see #getRegionName
 * @see #getRegionDisplayName
 * @see #getRegionParentId
 */		
	public static final void setRegion(Long regionID) throws PalioException {
		Current current = Instance.getCurrent();
		PSession session = current.getSession();
		// The old region is read first so it can be restored if the page check fails.
		Long oldRegionID = session.getRegionID();
				
		// When regions are stored in the session, the target region is pre-set so that canAccess
		// judges the page under it. A refusal puts the old ID back before throwing, so a failed
		// switch leaves the session in its previous region. setRegionID commits only after the
		// check passes.
		if (current.getInstance().isSessionStoreRegion()) {
			session.preSetRegionID(regionID);
			if (!Instance.getCurrent().getPage().canAccess(session)) {
				session.preSetRegionID(oldRegionID);
				throw new PalioException("Insufficient privileges to access current page in target Region");
			} else	{
				session.setRegionID(regionID);
			}	
		} else {
			session.setRegionID(regionID);
		}
	}

	public static final Long getRegionID() {
		PSession session = Instance.getCurrent().getSession();
		if (session == null) 
			return null;
		else 
			return session.getRegionID();
	}

/**
 * Getter of region name
 * @return region name
 * @see #getRegionDisplayName
 * @see #setRegion
 */
	public static final String getRegionName() throws PalioException {
	 	Current current = Instance.getCurrent();
	 	PSession session = current.getSession();
	 	if (session == null) 
			return null;
	 	else 
			return current.getInstance().getRegion(session.getRegionID()).getName();
	}

/**
 * Getter of region display name
 * @return region display name
 * @see #getRegionName
 * @see #setRegion
 */
	public static final String getRegionDisplayName() throws PalioException {
		Current current = Instance.getCurrent();
		PSession session = current.getSession();
		if(session ==null) 
			return null;
		else 
			return current.getInstance().getRegion(session.getRegionID()).getDisplayName();
	}

/**
 * Getter of region parent id
 * @return region parent id
 * @see #getRegionName
 * @see #setRegion
 */
	public static final Long getRegionParentId() throws PalioException {
		Current current = Instance.getCurrent();
		PSession session = current.getSession();
		if(session == null) 
			return null;
		else 
			return current.getInstance().getRegion(session.getRegionID()).getParentID();
	}

/**
 * Setter of locale
 * @param locale locale language
 */

	public static final void setLocale(String locale) throws PalioException {
		Current current = Instance.getCurrent();
		// The locale is set on the request context and also stored in the session, if there is
		// one. setLocaleThread sets only the request context.
		current.setLocale(locale);
		PSession session = current.getSession();
		if(session!=null)
			session.setLocale(locale);
	}
	
	public static final void setLocaleThread(String locale) throws PalioException {
		Current current = Instance.getCurrent();
		current.setLocale(locale);
	}
	
	public static String getLocale() throws PalioException {
		Current current = Instance.getCurrent();
		PSession session = current.getSession();
		// The session locale wins and only its language part is returned. For example, a Polish
		// locale for Poland yields "pl". Without a session locale, the request context's locale
		// string is used.
		if ( session != null ) {
			Locale locale = session.getLocale();
			if( locale != null )
				return locale.getLanguage();
		}
		return current.getLocaleAsString();
	}

/**
 * Allows to add Role with provided region
 * @param roleID role id
 * @param regionID region id
 */
	public final void addRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		// With no session the role is not added and nothing is reported.
		if (session != null)
			session.addRole(roleID, regionID);
	}
	
	public final void addRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		// The name is resolved to an ID through this module's instance before it reaches the
		// session.
		if (session != null)
			session.addRole(instance.getRole(roleName).getID(), regionID);
	}

/**
 * Removes role indicated by roleID and regionID
 * @param roleID role id
 * @param regionID region id
 */
	public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			session.removeRole(roleID, regionID);
	}
	
	public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName, Long regionID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			session.removeRole(instance.getRole(roleName).getID(), regionID);
	}

	public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		// Only the role ID is passed. Which regions lose the role is decided by the session.
		if (session != null)
			session.removeRole(roleID);
	}
	
	public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName) throws PalioException {
		PSession session = Instance.getCurrent().getSession();
		if (session != null)
			session.removeRole(instance.getRole(roleName).getID());
	}

}
