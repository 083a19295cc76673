package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.connectors.schema.AutomaticScriptFactory;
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

class PalioConnector extends RemoteConnector implements
				   PalioConnectable, SQLConnectableExt  {
    
    /**
     * Passes both values to RemoteConnector unchanged; this constructor does no parsing of its
     * own.
     */
    public PalioConnector(String URL,Properties properties) {
	super(URL,properties);
    }
    
    public int getType() { return -1; }             
    protected static boolean acceptsURL(String URL) {
	return URL.startsWith("netobjects://");
    }
    protected void parseURL(String URL) {
	String[] splitted=URL.split("[:/]");
	host=splitted[3];
	port=Integer.parseInt(splitted[4]);
	remoteInstance=splitted[5];
    }
    
    // SQLConnectable interface implementation

    public LinkedList read(String query) throws PalioException {
	// Sends the query text as the only argument of a "read" request. If the reply is anything
	// other than a LinkedList, the cast throws ClassCastException, and a null reply is returned as
	// null.
	return (LinkedList) sendRequest("read",query);
    }
    public LinkedList read(String query, Object[] params) throws PalioException
    {
	return (LinkedList) sendRequest("read",query, params);
    }
    public LinkedList read(String query, Object[] params, Object[] outTypeParams) throws PalioException
    {
	return (LinkedList) sendRequest("read",query, params, outTypeParams);
    }    
    /**
     * The paging values are boxed, so start, count and the row-count parameter name may each be
     * null. They are forwarded in this order, after the query.
     */
    public LinkedList read(String query, Long start, Integer count, String paramNameRowCount) throws PalioException
    {
	return (LinkedList) sendRequest("read",query, start, count, paramNameRowCount);
    }
    public LinkedList read(String query, Object[] params,Long start,Integer count,String paramNameRowCount) throws PalioException { 
        return (LinkedList) sendRequest("read",query, params,start,count,paramNameRowCount);    
    }    
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start,Integer count,String paramNameRowCount) throws PalioException { 
        return (LinkedList) sendRequest("read",query, params , outTypeParams,start,count,paramNameRowCount);    
    }    
    /**
     * The primitive start and count are autoboxed to Long and Integer here. The request therefore
     * carries the same argument types as the boxed overload just above, and neither value can be
     * null.
     */
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, long start,int count,String paramNameRowCount) throws PalioException { 
        return (LinkedList) sendRequest("read",query, params, outTypeParams,start,count,paramNameRowCount);    
    }     
    /**
     * Works like the read overloads but uses the "readAsMaps" operation name; only the LinkedList
     * cast is checked on this side.
     */
    public LinkedList readAsMaps(String query) throws PalioException { 
        return (LinkedList) sendRequest("readAsMaps",query);    
    }
    public LinkedList readAsMaps(String query, Object[] params) throws PalioException  { 
        return (LinkedList) sendRequest("readAsMaps",query, params);    
    }    
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams) throws PalioException  { 
        return (LinkedList) sendRequest("readAsMaps",query, params, outTypeParams);    
    }    
    public LinkedList readAsMaps(String query, Long start, Integer count,String paramNameRowCount) throws PalioException  { 
        return (LinkedList) sendRequest("readAsMaps",query, start, count, paramNameRowCount); 
    }    
    public LinkedList readAsMaps(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException  { 
        return (LinkedList) sendRequest("readAsMaps",query, params, start, count, paramNameRowCount);
    }    
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException  {         
        return (LinkedList) sendRequest("readAsMaps",query, params, outTypeParams, start, count, paramNameRowCount);
    }    
    public void read(String rowParamName,String query, PalioCode code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String rowParamName,String query, Object[] params,  PalioCode code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String rowParamName,String query, Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String rowParamName,String query, Long start, Integer count, PalioCode code) throws PalioException  { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String rowParamName,String query, Object[] params, Long start, Integer count, PalioCode code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }    
    public void read(String query, Closure code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String query, Object[] params,  Closure code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String query, Object[] params, Object[] outTypeParams, Closure code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String query, Long start, Integer count, Closure code) throws PalioException  { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    public void read(String query, Object[] params, Long start, Integer count, Closure code) throws PalioException { 
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }    
    public int fastRead(QueryReader reader,String query, Object[] params) throws PalioException  {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }
    /**
     * The reply is cast to Object[], so a null reply comes back as null and any other type throws
     * ClassCastException.
     */
    public Object[] readLine(String query) throws PalioException { 
	    return (Object[])(Object[]) sendRequest("readLine",query);
	}
    public Object[] readLine(String query, Object[] params) throws PalioException { 
        return (Object[])(Object[]) sendRequest("readLine",query, params);
    }
	public Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException { 
        return (Object[])(Object[]) sendRequest("readLine",query, params, outTypeParams);
    }
	/**
	 * The reply must be a HashMap (or null); any other Map implementation makes the cast fail.
	 */
	public HashMap readLineAsMap(String query) throws PalioException {
	    return (HashMap) sendRequest("readLineAsMap",query);
	}
	public HashMap readLineAsMap(String query, Object[] params) throws PalioException { 
        return (HashMap) sendRequest("readLineAsMap",query, params);
    }
    public HashMap readLineAsMap(String query, Object[] params, Object[] outTypeParams) throws PalioException { 
        return (HashMap) sendRequest("readLineAsMap",query, params, outTypeParams);
    }
	/**
	 * Returns the Integer from the reply unchanged, so a null reply is returned as null and is not
	 * unboxed.
	 */
	public Integer write(String query) throws PalioException {
	    return (Integer) sendRequest("write",query);
	}
	public Integer write(String query, Object[] params) throws PalioException {
        return (Integer) sendRequest("write",query, params);
    }
	/**
	 * The queries array is wrapped in a one-element array, so sendRequest gets it as a single
	 * argument. Passed directly, it would be taken as the variable-argument list itself, and each
	 * query would arrive as a separate argument.
	 */
	public Integer[] write(Object[] queries)throws PalioException {
	    return (Integer[]) (Integer[]) sendRequest("write",new Object[]{queries});
	}
	/**
	 * Local dedicated state is switched on before the request is sent. Once the request returns,
	 * isTransaction reports true whenever the base class then holds a dedicated connection.
	 */
	public void dedicatedStart() throws PalioException {
        setDedicated("Transaction START");
        sendRequest("dedicatedStart");
	}
	/**
	 * This mirrors dedicatedStart: local dedicated state is cleared first and then the stop
	 * request is sent.
	 */
	public void dedicatedStop() throws PalioException {
        unsetDedicated("Transaction STOP");
        sendRequest("dedicatedStop");
	}
	/**
	 * The trace line is written only after sendRequest returns normally, and only when write
	 * tracing is turned on. A failed commit leaves no COMMIT entry.
	 */
	public void dedicatedCommit() throws PalioException { 
	    sendRequest("dedicatedCommit");
	    if(getLogConfiguration().isTraceWrite())
	    	log("Transaction COMMIT");	    
	}
	public void dedicatedRollback() throws PalioException { 	
	    sendRequest("dedicatedRollback");
	    if(getLogConfiguration().isTraceWrite())
	    	log("Transaction ROLLBACK");	
	}
	/**
	 * Sends the request only. It does not change the dedicated connection, so by itself it does
	 * not change what isTransaction reports.
	 */
	public void transactionStart() throws PalioException { 
	    sendRequest("transactionStart");
	}
	public void transactionStop() throws PalioException {         
	    sendRequest("transactionStop");
	}
	/**
	 * True exactly when the base class holds a dedicated connection. isNoTransaction always
	 * returns the opposite value.
	 */
	public boolean isTransaction() { 	    
	    return (getDedicatedConnection()!=null);
	}
	public boolean isNoTransaction(){
	    return (getDedicatedConnection()==null);
	}
	public void commit() throws PalioException { 
	    sendRequest("commit");
	}
	public void rollback() throws PalioException {
	    sendRequest("rollback");
	}
	/**
	 * The reply is unboxed to boolean, so a null reply throws NullPointerException and a
	 * non-Boolean reply throws ClassCastException.
	 */
	public boolean needWriteLob() throws PalioException {
	    return ((Boolean)sendRequest("needWriteLob")).booleanValue();
	}
	/**
	 * Forwards the select statement that locates the LOB together with the body to write; no reply
	 * is read.
	 */
	public void writeLob(String selectLob,  Object body) throws PalioException {
	    sendRequest("writeLob",selectLob,body);
	}
	public void writeLob(String selectLob,  Object[] selectParams, Object body)throws PalioException {
        sendRequest("writeLob",selectLob, selectParams, body);
    }
	/**
	 * The output parameter markers travel with the inputs, and the reply is cast to Object[].
	 */
	public Object[] executePL_SQL(String query,Object[] params,Object[] outNrParams) throws PalioException  {
	    return (Object[])  (Object[]) sendRequest("executePL_SQL",query,params,outNrParams);
	}
	/**
	 * Returns the reply uncast, so its type depends only on what the remote side sends for
	 * outType.
	 */
	public Object executeFunction(String query, Object[] params, String outType)  throws PalioException {
	    return sendRequest("executeFunction",query,params,outType);
	}
	public Object[] executeProcedure(String query, Object[] params, Object[] outTypeParams) throws PalioException {
	    return (Object[])  (Object[]) sendRequest("executeProcedure",query,params,outTypeParams);
	}
	// PalioConnectable interface implementation
   
	public Long getSequence(String sequenceName) throws PalioException
	{
	    // A non-Long reply, for example an Integer, throws ClassCastException here.
	    return (Long) sendRequest("getSequence",sequenceName);
	}
	
	/**
	 * The received tree type is bound to this connector's instance before it is returned. A null
	 * reply throws NullPointerException at setInstance.
	 */
	public PTreeType getTreeType(Long ID) throws PalioException {
	    PTreeType obj=(PTreeType)sendRequest("getTreeType",ID);
	    obj.setInstance(instance);
	    return obj;
	}
	
	/**
	 * Each element is cast to PPage and bound to this instance in place inside the received
	 * collection. An element of another type throws ClassCastException partway through, after the
	 * earlier elements have already been bound. An empty collection is returned unchanged.
	 */
	public Collection getAllPages() throws PalioException {
	    Collection pages=(Collection)sendRequest("getAllPages");
	    for(Object page:pages)
	        ((PPage)page).setInstance( instance);
	    return pages;
	}
	
	public PPage getPage(Long ID) throws PalioException {
	    PPage obj=(PPage) sendRequest("getPage",ID);
	    obj.setInstance(instance);
	    return obj;
	}
	
	public Collection getAllObjects() throws PalioException {
	    Collection objects=(Collection)sendRequest("getAllObjects");
	    for(Object object : objects)
	        ((PObject)object).setInstance(instance);
	    return objects;
	}
	
	public PObject getObject(Long ID) throws PalioException {
	    PObject obj=(PObject) sendRequest("getObject",ID);
	    obj.setInstance(instance);
	    return obj;
	}
	
	public Collection getAllMedia() throws PalioException {
	    Collection allMedia=(Collection)sendRequest("getAllMedia");
	    for(Object anAllMedia : allMedia)
	        ((PMedia)anAllMedia).setInstance(instance);
	    return allMedia;
	}
	
	public PMedia getMedia(Long ID) throws PalioException {
	    PMedia obj=(PMedia)sendRequest("getMedia",ID);
	    obj.setInstance(instance);
	    return obj;
	}
	
	/**
	 * Unlike pages and objects, the mime type is returned without being bound to this instance.
	 */
	public PMimeType getMimeType(Long ID) throws PalioException {
	    return (PMimeType)sendRequest("getMimeType",ID);
	}
	
	/**
	 * Only the name of palioConn is sent, not the connector object, so a null palioConn throws
	 * NullPointerException before any request is made. The raw Collection goes through an
	 * unchecked conversion to Collection<PRole>, so the element types are not checked here.
	 */
	public Collection<PRole> getAllRoles(Connector palioConn) throws PalioException {
	    return (Collection)sendRequest("getAllRoles", palioConn.getName());
	}
	
	/**
	 * Both getRole overloads use the same operation name and differ only in the type of the first
	 * argument, a Long ID or a String name.
	 */
	public  PRole getRole(Long ID, Connector palioConn) throws PalioException {
	    return (PRole)sendRequest("getRole", ID, palioConn.getName());
	}
	
	public PRole getRole(String name,Connector palioConn) throws PalioException {
		return (PRole)sendRequest("getRole", name, palioConn.getName());
	}
	
	/**
	 * Sends the region ID together with the connector name. getRegion by name below uses the same
	 * operation name with a String in place of the ID.
	 */
	public  PRegion getRegion(Long ID, Connector palioConn) throws PalioException {
	    return (PRegion)sendRequest("getRegion", ID, palioConn.getName());
	}
	
	public PRegion getRegion(String name,Connector palioConn) throws PalioException {
		return (PRegion)sendRequest("getRegion", name, palioConn.getName());
	}
	
       
	public Collection getAllPrivs() throws PalioException {
	    return (Collection)sendRequest("getAllPrivs");
	}
	
	public PPriv getPriv(Long ID) throws PalioException {
	    return (PPriv)sendRequest("getPriv",ID);
	}
	
	public PPriv getPriv(String name) throws PalioException {
        return (PPriv)sendRequest("getPriv",name);
    }
	
	/**
	 * Returns the reply as a LinkedList without binding any of its elements to this instance.
	 */
	public LinkedList getRolesRegionsForUser(Long userID) throws PalioException{
	    return(LinkedList)sendRequest("getRolesRegionsForUser",userID);
	}
	
	/**
	 * Sends the ID with the connector name and binds the user to this instance. A null reply
	 * throws NullPointerException at setInstance.
	 */
	public PUser getUser(Long ID, Connector palioConn) throws PalioException {
	    PUser obj=(PUser)sendRequest("getUser", ID, palioConn.getName());
	    obj.setInstance(instance);
	    return obj;
	}
	
	public PUser getUser(String name,Connector palioConn) throws PalioException {
	    PUser obj=(PUser)sendRequest("getUser", name, palioConn.getName());
	    obj.setInstance(instance);
	    return obj;
	}
       
	public Collection getUsers(Connector palioConn) throws PalioException {
	    return (Collection)sendRequest("getUsers", palioConn.getName());
	}
	
	/**
	 * The password goes out as raw bytes in the same request as the dates and session limits; the
	 * arguments are sent in the order of the parameter list.
	 */
	public void addUser(Long Id, String name, byte[] password, Date createdDate, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException {
	    sendRequest("addUser",Id, name, password, createdDate, expireDate, expireSessions, sessionTimeout);
	}

	/**
	 * Changes a single column-style field, named by a string, to the given value; the field name
	 * is passed on without being checked.
	 */
	public void updateUser(Long Id, String field, Object value) throws PalioException {
	    sendRequest("updateUser",Id,field, value);
	}
	
	public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException {
	    sendRequest("addRoleToUser", userID, roleID,regionID,expireDate);
    }
	
	public void removeRoleFromUser(Long userID, Long roleID,Long regionID) throws PalioException {
		 sendRequest("removeRoleFromUser",userID, roleID,regionID);
	}
	
	public void removeUser(Long userID) throws PalioException {
	    sendRequest("removeUser",userID);
	}
	
	public void lockUser(Long userID) throws PalioException {
	    sendRequest("lockUser",userID);
	}
	
	public void unlockUser(Long userID) throws PalioException {
		 sendRequest("unlockUser",userID);
	}
       
	/**
	 * Works like getUser: the connector name goes along with the ID, and the returned session is
	 * bound to this instance.
	 */
	public PSession getSession(Long ID, Connector palioConn) throws PalioException {
	    PSession obj=(PSession)sendRequest("getSession", ID, palioConn.getName());
	    obj.setInstance(instance);
	    return obj;
	}
	
	/**
	 * The whole PSession object is sent as the argument, not just its ID.
	 */
	public void putSession(PSession session) throws PalioException {
	    sendRequest("putSession",session);
	}
	
	public void activateSession(Long sessionID,Date lastActivated)throws PalioException{
		 sendRequest("activateSession", sessionID, lastActivated);
	}
	
	public void setUserSession(PSession session) throws PalioException {
		sendRequest("setUserSession", session);
	}
	
	public void setSessionRegion(PSession session) throws PalioException {
		sendRequest("setSessionRegion", session);
	}
	
	public void closeSession(PSession session) throws PalioException {
		sendRequest("closeSession", session);
	}
	
	public void addSessionParam(PSession session, String name, Object value) throws PalioException {
		sendRequest("addSessionParam", session, name, value);
	}
	
	public void updateSessionParam(PSession session, String name, Object value) throws PalioException {
	        sendRequest("updateSessionParam", session, name, value);
	    }
	/**
	 * The reply is cast to Long without any check of its value.
	 */
	public Long getFreeSessionID() throws PalioException {
	    return (Long) sendRequest("getFreeSessionID");
	}
	
	public Long getFreeUserID() throws PalioException {
	    return (Long)sendRequest("getFreeUserID");
	}	
	
	public void visitingPage(Long pageID, Long visitedCount, Date lastVisited) throws PalioException {
		sendRequest("visitingPage", pageID, visitedCount, lastVisited);
	}
	
	public LinkedList getRolesList() throws PalioException {
	    return (LinkedList)sendRequest("getRolesList");
	}
	
	public Long getFreeRoleID() throws PalioException {
	    return (Long)sendRequest("getFreeRoleID");
	}
	
	/**
	 * Delegates to the five-argument overload with a null parent ID.
	 */
	public void createRole(Long ID, String name, String displayName,String description) throws PalioException {
		createRole(ID, name, displayName, description,null);
	}
	
	public void createRole(Long ID, String name, String displayName,String description,Long parentID) throws PalioException {
		 sendRequest("createRole", ID, name, displayName, description, parentID);
	}
	
	public void updateRole(Long ID, String name, String displayName,String description,Long parentID) throws PalioException {
		 sendRequest("updateRole", ID, name, displayName, description, parentID);
	}
	
	public void deleteRole(Long ID) throws PalioException {
		sendRequest("deleteRole", ID);
	}
	
	public LinkedList getPrivsList() throws PalioException {
	    return (LinkedList)sendRequest("getPrivsList");
	}
	
	public LinkedList getRolePrivs(Long roleID) throws PalioException {
	    return (LinkedList)sendRequest("getRolePrivs", roleID);
	}
	
	public Long getFreePrivID() throws PalioException {
	    return (Long)sendRequest("getFreePrivID");
	}
	
	/**
	 * The caller supplies the new ID, usually taken from getFreePrivID, along with the type, name,
	 * code and description.
	 */
	public void createPriv(Long ID,Long typeID,String name, String code, String description) throws PalioException {
	    sendRequest("createPriv", ID, typeID, name, code, description);
	}
	
	public void deletePriv(Long ID) throws PalioException {
	    sendRequest("deletePriv", ID);
	}
	
	public void addPrivToRole(Long roleID, Long privID) throws PalioException {
	    sendRequest("addPrivToRole", roleID, privID);
	}
	
	public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
		 sendRequest("remPrivFromRole", roleID, privID);
	}
	
	/**
	 * Sends the privilege ID first and the page ID second, which is the reverse of the order used
	 * by addPrivToRole.
	 */
	public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {
	    sendRequest("addAccessPrivToPage", privID, pageID);
	}
	
	public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
	    sendRequest("delAccessPrivFromPage",  privID, pageID);
	}
	
	public Long getFreeRegionID() throws PalioException {
	    return (Long)sendRequest("getFreeRegionID");
	}
	
	public void createRegion(Long ID, String name, String displayName, Long parent) throws PalioException {
	    sendRequest("createRegion",ID, name, displayName,parent);
	}
	
	public void deleteRegion(Long ID) throws PalioException {
	    sendRequest("deleteRegion",ID);
	}
    
	public void putMedia(PMedia media) throws PalioException {
	    sendRequest("putMedia",media);
	}
	
	public void putObject(PObject object) throws PalioException {
	    sendRequest("putObject",object);
	}
	
	public void updateObjectMD5(Long ID, String value) throws PalioException {
	    sendRequest("updateObjectMD5",ID,value);
	}
	
	/**
	 * Sends the full Properties object as a single argument.
	 */
	public void updateDatabase(Properties configProperties) throws PalioException {
	    sendRequest("updateDatabase",configProperties);
	}
    
	/**
	 * The reply must be a Properties instance, or null, for the cast to succeed.
	 */
	public Properties loadConfig() throws PalioException {
	    return(Properties)sendRequest("loadConfig");
	}
	
	public void loadConnectors(Map<String,Connector> connectors,Map<String,Connector> schedulerConnectors) throws PalioException  {
	}
	
	/**
	 * Sends one name and value pair per request.
	 */
	public void setConfig(String name, String value) throws PalioException {
	    sendRequest("setConfig",name, value);
	}

    @Override
    public void createOrUpdateDatabaseForModule(boolean pretend, String moduleName, String targetVersion, AutomaticScriptFactory scriptFactory) { 

    }

    public DatabaseMetaData getMetaData() throws PalioException {
        throw new PalioException( "Not implemented");
    }

    public ResultSet getResultSet() throws PalioException {
        throw new PalioException( "Not implemented");
    }

    public ResultSetMetaData getResultSetMetaData() throws PalioException {
        throw new PalioException( "Not implemented");
    }

    /**
     * Differs from the overload with an Integer count only in the count's type. The request name
     * and argument order are the same, so the Long value is sent as it is.
     */
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start,Long count,String paramNameRowCount) throws PalioException { 
        return (LinkedList) sendRequest("read",query, params , outTypeParams,start,count,paramNameRowCount);    
    }

    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException  {
        return (LinkedList) sendRequest("readAsMaps",query, params, outTypeParams, start, count, paramNameRowCount);
    }

    /**
     * Unlike the PalioCode overloads above, this one sends the row parameter name and the
     * PalioCode object as request arguments. No reply is read.
     */
    public void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, Long start, Long count, PalioCode code) throws PalioException {
        sendRequest("read",rowParamName,query, params,outTypeParams, start,count,code);
    }

    /**
     * The Closure itself is sent as the last argument of the request, after the paging values.
     */
    public void read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, Closure code) throws PalioException {
        sendRequest("read",query, params,outTypeParams, start,count,code);
    }


    /**
     * The varargs params array is passed as one element of the request, since the reader and query
     * come before it. The reply is unboxed from Integer, so a null reply throws
     * NullPointerException.
     */
    public int read(QueryReader reader,String query,Object... params) throws PalioException { 
        return (Integer) sendRequest("read",reader, query,  params);
    }
    

}
