package palio;

import groovy.xml.MarkupBuilder;

import html.ValidParameterReader;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.velocity.exception.MethodInvocationException;

import palio.compiler.ParamsContainer;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLTransaction;
import palio.modules.Palio;
import palio.modules.Util;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Stores information about current object execution in specified instance.
 * Supports notification mechanism
 */
public final class Current  {
	
	/**
	 * Current Instance
	 */
	private final Instance instance;
	
	/**
	 * Current Session object
	 */
	private PSession session;
	
	/**
	 * Region connector id (for org mapping)
	 */
	private String regionMap;
	
	/**
	 * Role connector id (for org mapping)
	 */
	private String roleMap;
	
	/**
	 * User connector id (for org mapping)
	 */
	private String userMap;
	
	/**
	 * Session connector id (for org mapping)
	 */
	private String sessionMap;
	
	/**
	 * Data connector id (for org mapping)
	 */
	private String dataMap;
	
	/**
	 * Locale requested in the request parameter "_Locale"
	 */
	private String urlLocale;
	
	/**
	 * Information about type of client device.
	 */
	private String clientType;

	/**
	 * Hash map of all parameters in request
	 */
	private HashMap<String, Object[]> paramsMap = new HashMap<String, Object[]>();

	/**
	 * Client IP
	 */
	private String clientIP;		

	/**
	 * Client headers
	 */
	private Map<String, String> headers;		
	
	/**
	 * Query protocol
	 */
	private String queryProtocol;

	/**
	 * Query host
	 */
	private String queryHost;
	
	/**
	 * Query URI (without protocol, host and params)
	 */
	private String queryURI;

	/**
	 * Query params (full string)
	 */
	private String queryParams;

	/**
	 * Request from client for synchronous processing
	 */
	private HttpServletRequest request;

	/**
	 * Response to client for synchronous processing
	 */
	private HttpServletResponse response;

	/**
	 * Stream for writting response for client for asynchronous processing
	 */
	private OutputStream outputStream;	
	
	/**
	 * Writter for response
	 */
	private PrintWriter writer;

	/**
	 * Formatter for errors writter in writter
	 */
	private ErrorFormatter errorFormatter;
	
	/**
	 * Request start time
	 */
	private final Date startTime;
	
	/**
	 * List of string with SQL issued during execution of method in current.
	 */
	private LinkedList sqlDebug;
	
	/**
	 * Indicate if plain java exception have to be re-thrown by compiler in normal mode 
	 */
	private boolean throwCompileException;
	
	/**
	 * Last Exception
	 */
	private Throwable lastException;
	
	/**
	 * Last message associated with last Exception
	 */
	private StringBuilder lastMessage;

	/**
	 * Current Page
	 */
	private PPage page;
	
	/**
	 * Current Object Execution Context
	 */
	private ObjectExecutionContext object;
	
	/**
	 * Stack of Object Execution Context
	 */
	private LinkedList<ObjectExecutionContext> stack = new LinkedList<ObjectExecutionContext>();
	
	/**
	 * Module Map
	 */
	private HashMap<String, Object> moduleData = null;

	/**
	 * Object Execution Iterator counter - security against loops 
	 */
	private int iteratorCounter;
	
	/**
	 * Current locale
	 */
	private Locale locale;
	
	/**
	 * Connectors
	 */
	private Connector pregionsConnector;
	private Connector prolesConnector;
	private Connector pusersConnector;
	private Connector psessionsConnector;	
	private Connector dataConnector;
	
	/**
	 * Current listeners
	 */
	private final CopyOnWriteArrayList<CurrentListener> listeners = new CopyOnWriteArrayList<CurrentListener>();
	private final static Map<Instance, CopyOnWriteArrayList<CurrentListener>> staticListenersMap = Collections.synchronizedMap(new HashMap<Instance, CopyOnWriteArrayList<CurrentListener>>());
	
	/**
	 * Static map
	 */
	private static final Map<Thread, WeakReference<Current>> threads = Collections.synchronizedMap(new WeakHashMap<Thread, WeakReference<Current>>());	
	
	// **************************************************************
	// *  S T A T I C   M E T H O D S                                *
	// **************************************************************
	
    /**
     * Get Current for specified thread
     * 
     * @param thread
     * @return Curretn of given thread
     */
    public static Current getCurrent(Thread thread) {
        final WeakReference<Current> ref = threads.get(thread);
        if (ref != null) {
            return ref.get();
        } else {
            return null;
        }
    }
	
    private List<FileItem> uploadFormItems = null;
	
    public Map<String, Object[]> getParams() {
    	return paramsMap;
    }
    
    /**
     * Get copy of all current params
     * @return All params of type Map<String, Object[]>
     */
    @SuppressWarnings("unchecked")
	public Map<String, Object[]> getParamsClone() {
    	return (Map<String, Object[]>) paramsMap.clone();
    }
    
	public String getParamsAsString() {
		StringBuilder b = new StringBuilder(3500);
		for (Map.Entry<String, Object[]> p : paramsMap.entrySet()) {
			final Object[] tmp = p.getValue();
			if (tmp != null) {
				b.append(p.getKey()).append('=').append('[');
				for (Object t : tmp) {
					b.append('{').append(t).append('}');
				}
				b.append("] ");
			}
		}		
		if (b.length() <= 3500) {
			return b.toString();
		} else {
			return b.substring(0, 3499);
		}
	}
	
	private MarkupBuilder markupBuilder = null;
	
	public MarkupBuilder getMarkupBuilder() {
		if (markupBuilder == null) {
			markupBuilder = new MarkupBuilder(writer);
		}
		return markupBuilder;
	}
	
	/**
	 * Create Current object in specyfied instance, based on existing one
	 * 
	 * @param org existing Current 
	 * @param copyParam create a copy of params in new current
	 */
	public Current(Current org, boolean copyParam) {
		Instance.setCurrent(this);
		startTime = new Date();
		threads.put(Thread.currentThread(), new WeakReference<Current>(this));
		final Instance instance = org.instance;
		this.instance = instance;
		isAllMap = org.isAllMap;
		this.regionMap = org.regionMap;
		this.roleMap = org.roleMap;
		this.dataMap = org.dataMap;
		this.sessionMap = org.sessionMap;
		this.userMap = org.userMap;
		this.session = org.session;
		this.clientType = org.clientType;
		this.locale = org.locale;
		if (copyParam) {
			this.paramsMap = (HashMap<String, Object[]>) org.paramsMap.clone();
		} else {
			this.paramsMap = org.paramsMap;
		}
		this.clientIP = org.clientIP;
        this.headers = org.headers;
		this.queryProtocol = org.queryProtocol;
		this.queryHost = org.queryHost;
		this.queryURI = org.queryURI;
		this.queryParams = org.queryParams;
		this.pusersConnector = org.pusersConnector;
		this.psessionsConnector = org.psessionsConnector; 
		this.dataConnector = org.dataConnector; 
		this.prolesConnector = org.prolesConnector;
		this.pregionsConnector = org.pregionsConnector;
		this.errorFormatter = org.errorFormatter;
		this.throwCompileException = org.throwCompileException;
		this.page = org.page;
		this.object = org.object.clone();
		this.stack = (LinkedList<ObjectExecutionContext>) org.stack.clone();
		if (org.moduleData != null) {
			this.moduleData = (HashMap<String, Object>) org.moduleData.clone();
		}
	}
	
	/** 
	 * Create scheduler current
	 * 
	 * @param instance current instance
	 */
	public Current(Instance instance) {
		this(instance, "scheduler");
	}
    
    private void finishConstructor() {
    }
	
	/**
	 * Constructor without request
	 * 
	 * @param instance current instance
	 * @param clientType type of client
	 */
	public Current(Instance instance, String clientType) {
		Instance.setCurrent(this);
		startTime = new Date();
		threads.put(Thread.currentThread(), new WeakReference<Current>(this));
		this.instance = instance;
		this.locale = instance.getLocale();
    	this.pusersConnector = instance.getPusersOrgConnector();
    	this.psessionsConnector = instance.getPsessionsOrgConnector();
    	this.prolesConnector = instance.getProlesOrgConnector();
    	this.pregionsConnector = instance.getPregionsOrgConnector();
	    this.dataConnector = instance.getDataOrgConnector();
		errorFormatter = ErrorFormatter.HTML_STYLE;
		iteratorCounter = 1;
		this.clientType = clientType;
	}
	
	/**
	 * Constructor without request but with client IP
	 * 
	 * @param instance current instance
	 * @param clientType type of client
	 * @param clientIP client IP address
	 */
	public Current(Instance instance, String clientType, String clientIP) {
		this(instance, clientType);
		this.clientIP = clientIP;
	}
	
	/**
	 * Constructor without request
	 * 
	 * @param instance current instance
	 * @param  errorFormatter formatter for formatting of errors
	 */
	public Current(Instance instance, ErrorFormatter errorFormatter) {
		this(instance, "designer/omea");
		this.errorFormatter = errorFormatter;
		iteratorCounter = 1;
	}
	
	/**
	 * Create current for executing object
	 * 
	 * @param instance current instance 
	 * @param errorFormatter formatter for formatting of errors
	 * @param clientType type of client
	 * @param page page used for execution
	 * @param request request from client
	 * @param response response to client
	 * @param params hashmap of parameters
	 * @param allConnector omprofit connector for all map resources (if set other parameters will be ignored)  
	 * @param dataConnector omprofit connector for data map resources (if allConnector is set will be ignored)  
	 * @param userConnector omprofit connector for user map resources (if allConnector is set will be ignored)  
	 * @param roleConnector omprofit connector for role map resources (if allConnector is set will be ignored)  
	 * @param regionConnector omprofit connector for region map resources (if allConnector is set will be ignored)  
	 * @param clientIP client IP address
	 * @param queryProtocol protocol used in query
	 * @param queryHost host used in query
	 * @param queryURI URI (without protocol, host and parameters) from query
	 * @param queryParams query string with parameters
	 * @throws PalioException
	 */
	public Current(Instance instance, ErrorFormatter errorFormatter, 
		String clientType, PPage page, HttpServletRequest request, HttpServletResponse response,
		Map params, String allConnector, 
                String dataConnector, String userConnector, String roleConnector, 
                String regionConnector, String sessionConnector, String clientIP,
                Map<String, String> headers,
		String queryProtocol, String queryHost,
		String queryURI, String queryParams)
			throws PalioException 
	{
		Instance.setCurrent(this);
		startTime = new Date();
		threads.put(Thread.currentThread(), new WeakReference<Current>(this));
		this.instance = instance;
		
		this.urlLocale = ValidParameterReader.getParameter(request, "_Locale");
		if (urlLocale != null && !urlLocale.isEmpty())
		{
			this.locale = new Locale(urlLocale);	
		}
		else
		{
			this.locale = instance.getLocale();
		}
		this.clientType = clientType;
		this.page = page;
		this.clientIP = clientIP;
        this.headers = headers;
		this.request = request;
		this.response = response;
		final Iterator iter = params.entrySet().iterator();
		while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
			paramsMap.put(ValidParameterReader.
                    getParameterName((String) entry.getKey()), 
                    (Object[])entry.getValue());
		}
		this.queryProtocol = queryProtocol;
		this.queryHost = queryHost;
		this.queryURI = queryURI;
		this.queryParams = queryParams;					
		this.errorFormatter = errorFormatter;
		iteratorCounter = 1;
		setGlobalParam("_PageID", page.getID());
		try {
			if (allConnector != null) {
				setAllMap(allConnector);
			} else {
				setDataMap(dataConnector);
				setSessionMap(sessionConnector);
				setUserMap(userConnector);
				setRoleMap(roleConnector);
				setRegionMap(regionConnector);
			}
		} catch (Throwable ex) {
			throw new PalioException(400, Messages.getLabel("Error.WrongAddress"));
		}
		if (ServletFileUpload.isMultipartContent(request)) {
			parseUploadForm();
		}
	}

	// **************************************************************
	// *  C L I E N T                                               *
	// **************************************************************

	/**
	 * Get Current Locale (object)
	 */
	public final Locale getLocale() {
		return locale;
	}
	
	/**
	 * Get locale as string in format ll (ex. "pl", "en")
	 * 
	 * @return localte
	 */	
	public final String getLocaleAsString() {
		return locale.getLanguage();
	}
	
	/**
	 * Set locale
	 */
	public final void setLocale(String lang) {
		locale = new Locale(lang);
	}
	
	/**
	 * Get ErrorFormatter od current
	 * @return error Formatter
	 */
	public ErrorFormatter getErrorFormatter() {
		return errorFormatter;
	}
	
	/**
	 * Set ErrorFormatter of current
	 * @param errorFormatter error formatter
	 */
	public void setErrorFormatter(ErrorFormatter errorFormatter) {
		this.errorFormatter = errorFormatter;
	}
	
	/**
	 * Get items sent ia multipart form from client.
	 * 
	 * @return items sent from client in list
	 */
	public List<FileItem> getUploadFormItems() {
		return uploadFormItems;
	}
	
	/**
	 * Parse upload form and move all parameters to current map
	 * 
	 * @throws PalioException
	 */
	@SuppressWarnings("unchecked")
	private void parseUploadForm() throws PalioException {
		try {
			DiskFileItemFactory itemFactory = new DiskFileItemFactory();
			itemFactory.setSizeThreshold(64 * 1024); // max. size memory buffer
			ServletFileUpload upload = new ServletFileUpload(itemFactory);
			uploadFormItems = upload.parseRequest(request);
			for (FileItem item:uploadFormItems) {
				if (item.isFormField()) {
					try {						
						Object[] param = paramsMap.get(item.getFieldName());
						if(param==null){
							paramsMap.put(ValidParameterReader.getParameterName(item.getFieldName()), new Object[]{item.getString(PalioConfig.getCharset())});
						}else
						{
							paramsMap.put(ValidParameterReader.getParameterName(item.getFieldName()), expandArray(param, item.getString(PalioConfig.getCharset())));			
						}
					} catch (UnsupportedEncodingException e) {
						throw PalioException.putException(e);
					}
				} 
				else {
					String paramName = ValidParameterReader.getParameterName(item.getFieldName());
					Object[] paramValue = new Object[] {
						 item.get(),
						 Util.removePath(ValidParameterReader.getParameterName(item.getName())),
						 item.getSize(),
						 item.getContentType()
					};
					
					if(paramsMap.containsKey(paramName)){
						if(paramsMap.get(paramName)[0] instanceof List){
							List<Object[]> oldListValue = (List<Object[]>)paramsMap.get(paramName)[0];
							oldListValue.add(paramValue);
						}
						else{
							List<Object[]> newListValue = new ArrayList<Object[]>();
							newListValue.add(paramsMap.get(paramName));
							newListValue.add(paramValue);
							paramsMap.put(paramName, new Object[]{newListValue});
						}
					}
					else{		
						paramsMap.put(paramName, paramValue);
					}
				}
            }
		} catch (FileUploadException e) {
            Throwable cause = e.getCause();
            throw PalioException
                    .putException(cause != null ? cause : e);
		}		
	}
	
	/**
	 * Expand array by one empty element and add new value to that field.
	 * 
	 * @param array array to be expanded
	 * @param newValue value that will be set on added field
	 * @return new expanded array
	 */
	private static Object[] expandArray(Object[] array, Object newValue) 
	{
    	int length = array.length;
    	Object result[] = new Object[length + 1];
    	System.arraycopy(array, 0, result, 0, length);
    	result[length] = newValue;
    	return result;
	}
	
	// **************************************************************
	// *  O B J E C T I V E   O B J E C T                           *
	// **************************************************************

	/**
	 * Get current instance
	 * 
	 * @return 	Instance
	 */
	public Instance getInstance() {
		return instance;
	}	

	/**
	 * Get current writer
	 * @return current writer or <code>null</code> if not exists
	 */    
	public PrintWriter getWriter() { 
		return writer; 
    }

	/**
	 * Set current writer
	 */    
	public void setWriter(PrintWriter out) {
		writer = out;
	}
	
	/**
	 * Set current outputStream
	 */    
	public void setOutputStream(OutputStream out) {
		outputStream = out;
	}
	
	/**
	 * Get current outputStream
	 * @return Get current outputStream or <code>null</code> if not exists
	 */    
	public OutputStream getOutputStream() { 
		return outputStream; 
    }
	
	/**
	 * Get current request
	 * @return current request or <code>null</code> if not exists
	 */
	public HttpServletRequest getRequest() { 
		return request; 
	}
	
	/**
	 * Get current response
	 * @return current response or <code>null</code> if not exists
	 */
	public HttpServletResponse getResponse() { 
		return response; 
	}
	
	/**
	 * Get start time of current.
	 */
	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * Set SQL debug for last page execution
	 * 
	 * @param sqlDebug list of sql commands with time execution
	 */
	public void setSqlDebug(LinkedList sqlDebug) {
		this.sqlDebug = sqlDebug;
	}

	/**
	 * Get SQL debug for last page execution
	 * 
	 * @return list of sql commands with time execution
	 */
	public LinkedList getSqlDebug() {
		return sqlDebug;
	}

	/**
	 * Return value from local parameter of signed object 
   *
	 * @param name param name start with '@'
	 * @return Object value, or null if param not exist 
	 */
	public Object getLocalParam(String name) throws RuntimeException {
		if (object == null) {
			throw new RuntimeException("No object execution context");
		}
    if (name == null) {
			return null;
		}
		if (name.charAt(0) != '@') {
			final String ERROR = "No '@' in method getLocalParam(" + name + ')';
			Logger.warn(getErrorMessage(ERROR, null, null, null).toString());
			name = '@' + name;
		}
		return object.getLocal(name);
    }
    
    /**
     * Set local parameter
     * 
     * @param name parameter name
     * @param value parameter value
     */
    public void setLocalParam(String name, Object value) throws RuntimeException {
		if (object == null) {
			throw new RuntimeException("No object execution context");
		}
		if (name.charAt(0) != '@') {
			final String ERROR = "No '@' in method setLocalParam(";
			Logger.warn(getErrorMessage(ERROR, name, ") in ", object.getObject().toString()).toString(), null);
			name = '@' + name;
		}
		object.setLocal(name, value);
    }
	
	/**
	 * Return value from global parameter (first field in table)
	 * 
	 * @param name param name
	 * @return Object first field of value of parameter, or null if param not exist 
	 */	
	public Object getGlobalParam(String name) {
		Object[] param = paramsMap.get(name);
		return (param != null) ? param[0] : null;
	}
	
	/**
	 * Return table of value from global parameter
	 * 
	 * @param name param name
	 * @return Object[] value of parameter, or null if param not exist 
	 */	
	public Object[] getGlobalParamTable(String name) {
		return paramsMap.get(name);
	}

	/**
	 * Set value to global parameter, override existing value
	 * 
	 * @param name param name
	 * @param value new value for param
	 */
	public void setGlobalParam(String name, Object value) {
		paramsMap.put(ValidParameterReader.getParameterName(name), new Object[]{value});
	}
	
	/**
	 * Set table of value to global parameter, override existing value
	 * 
	 * @param name param name
	 * @param value table of new value for param
	 */
	public void setGlobalParam(String name, Object[] value) {
		paramsMap.put(ValidParameterReader.getParameterName(name), value);
	}
	
	/**
	 * Clear out all global parameters (in paramsMap)
	 */
	public void clearGlobalParams() {
		paramsMap.clear();
	}	
	
	/**
	 * Return first value from local parameter if starts with '@' or first value from global parameter otherwise
	 * 
	 * @param name param name
	 * @return Object first field of value of parameter, or null if param not exist 
	 */	
	public Object getUniversalParam(String name) {
		if (name == null) {
			return null;
		}
		if (name.charAt(0) == '@') {
			return getLocalParam(name);
		} else {
			return getGlobalParam(name);
		}
	}

	/**
	 * Return table of value from local parameter if starts with '@' or table of value from global parameter otherwise
	 * 
	 * @param name param name
	 * @return table of Object value of parameter, or null if param not exist 
	 */	
	public Object[] getUniversalParamTable(String name) {
		if (name == null) {
			return null;
		}
		if (name.charAt(0) == '@') {
			Object value = getLocalParam(name);
			if (value instanceof Object[]) {
				return (Object[])value;
			} else {
				throw new RuntimeException("Local variable is not a table: " + name);
			}
		} else {
			return getGlobalParamTable(name);
		}
	}

	/**
	 * Set value to local parameter if starts with '@' or to global parameter otherwise, 
	 * override existing value
	 * 
	 * @param name param name
	 * @param value new value for param
	 */
	public void setUniversalParam(String name, Object value) {
		if (name.charAt(0) == '@') {
			setLocalParam(name, value);
		} else {
			setGlobalParam(name, value);
		}
	}
	
	/**
	 * Set table of value to local parameter if starts with '@' or to global parameter 
	 * otherwise, override existing value
	 * 
	 * @param name param name
	 * @param value table of new value for param
	 */
	public void setUniversalParam(String name, Object[] value) {
		if (name.charAt(0) == '@') {
			setLocalParam(name, value);
		} else {
			setGlobalParam(name, value);
		}
	}
	
	public void setDynamicParam(String name, Object value) {
		if (name.charAt(0) == '@') {
			setLocalParam(name, value);
		} else {
			if (value instanceof Object[]) {
				setGlobalParam(name, (Object[])value);	
			} else {
				setGlobalParam(name, value);
            }
		}
	}
	
	public Object getDynamicParam(String name) {
		if (name == null) {
			return null;
		}
		if (name.charAt(0) == '@') {
			return getLocalParam(name);
		} else {
			return getGlobalParamTable(name);
		}
	}
	
	/**
	 * @deprecated Use {@link #getGlobalParamTable(java.lang.String) } to ensure 
	 * correct execution of code.
	 */
	@Deprecated
	public Object[] getParam(String name) {
		return getGlobalParamTable(name);
	}
	
	/**
	 * @deprecated Use {@link #setGlobalParam(java.lang.String, java.lang.Object[])} to ensure 
	 * correct execution of code.
	 */
	@Deprecated
	public void setParam(String name, Object[] value) {
		paramsMap.put(ValidParameterReader.getParameterName(name), value);
	}
	
	/**
	 * @deprecated Use {@link #setGlobalParam(java.lang.String, java.lang.Object) } to ensure 
	 * correct execution of code.
	 */
	@Deprecated
	public void setParam(String name, Object value) {
		paramsMap.put(ValidParameterReader.getParameterName(name),
                new Object[]{value});
	}	
	
	// **************************************************************
	// *  S E S S I O N                                             *
	// **************************************************************

	/**
	 * Create session for current and return ID of session
	 * 
	 * @param user   login user
	 * @return sessionID or null if session don't exist
	 */
	public Long createSession(PUser user) throws PalioException {
		return createSession(user, sessionMap);
	}
	
	/**
	 * Create session for current and return ID of session
	 * 
	 * @param user   login user
	 * @param sessionConnector connector with session
	 * @return sessionID or null if session don't exist
	 */
	public Long createSession(PUser user, String sessionConnector) throws PalioException {
		if (user != null) {
			session = user.login(clientIP, null, headers, session, sessionConnector);
		} else if (session == null) {
			session = new PSession(instance, null, clientIP, null, headers, sessionConnector);	
		}		
		if (response != null) {
			instance.addCookieSession(response, this, session);
		}
		return session.getID();
	}

    
	/**
	 * Create new session for given user on the current session connector
	 * 
	 * @param newUser   login user
	 * @return sessionID or null if session don't exist
	 */    
	public Long createSessionAdmin(PUser newUser) throws PalioException {
		session = new PSession(instance, newUser, clientIP, null, headers, sessionMap);
		instance.addCookieSession(response, this, session);
		return session.getID();
	}
    
		/**
	 * Create session for current and return ID of session
	 * 
	 * @param user   login user
	 * @param sessionConnector connector with session
	 * @return sessionID or null if session don't exist
	 */
    
	public Long createSessionAdmin(PUser user, String sessionConnector) throws PalioException {
		session = new PSession(instance, user, clientIP, null, headers, sessionConnector);
		instance.addCookieSession(response, this, session);
		return session.getID();
	}
    
	/**
	 * Remove session for request
     *
	 * @param sessionToCompare session to compare
	 */    
	public void clearSession(PSession sessionToCompare) {
		if (sessionToCompare != null) {
			if (session != null) {
				if (session.getID().equals(sessionToCompare.getID())) {
					session = null;
				}
			} else {
				session = null;
			}
		}
	}
	
	/**
	 * Get session for request
	 */    
	public PSession getSession() {
		return session;
	}

	/**
	 * Get session param for request
	 */    
	public Object getSessionParam(String name) {
		PSession session = getSession();
	        if (session != null) {
	           return session.getParam(name);
	        } else {
	           return null;
	        } 
	}
  
	/**
	 * Set session param for request
	 */    
	public void setSessionParam(String name, Object value) throws PalioException {
		if (session == null){
			createSession(null, sessionMap);
		}
		session.setParam(name, value);
	}
	
    public void setSession(PSession session) throws PalioException {
		if (session != null) {
			this.session = session;
            final Locale sessionLocale = session.getLocale();
            if (sessionLocale != null) {
                locale = sessionLocale;
            }
			session.activate();
		}
	}
	
	// **************************************************************
	// *  I N P U T  &  O U T P U T                                 *
	// **************************************************************
	
	/**
	 * Print value to the stream without new line
	 *
	 * @param val  print value
	 */    
	public void print(Object val) {
		if (writer != null) {
	    	writer.print(val);
		}
	}
	
	/**
	 * Print value to the stream with new line
	 *
	 * @param val  print value
	 */    
	public void printlnln(Object val) {
		if (writer != null) {
			writer.println(val);
		}
	}
	
	/**
	 * Print value to the stream without new line
	 *
	 * @param val  print value
	 */    
	public void print(String val) {
		if (writer != null) {
			writer.print(val);
		}
	}
	
	/**
	 * Print value to the stream with new line
	 *
	 * @param val  print value
	 */    
	public void printlnln(String val) {
		if (writer != null) {
			writer.println(val);
		}
	}
	
	// **************************************************************
	// *  E R R O R S   &   L O G G E R                             *
	// **************************************************************

    /**
     * Return last Exception
     */
    public Throwable getLastException() {
		return lastException;
    }

    /*
     * Return last message
     */
    public StringBuilder getLastMessage() {
        return lastMessage;
    }	

	/**
     * Clear last exception and last message
     */
    public void clearLastException() {
		lastException = null;
		lastMessage = null;
	}

	/**
	 * Set last exception
	 */
	public void setLastException(Throwable e) {
		lastException = (e instanceof MethodInvocationException) ? 
				((MethodInvocationException)e).getCause() : e;
		lastMessage = null;
	}
	
	/**
	 * Set last exception with last message
	 */
	public void setLastException(Throwable exception, String message, String messageExt) {
		lastException = (exception instanceof MethodInvocationException) ?
				((MethodInvocationException)exception).getCause() : exception;
		lastMessage = getErrorMessage(message, messageExt, lastException.toString(), null);
	}
		
	/**
	 * Write last error
	 */		
	public void writeLastError() {
		if (lastException != null) {
			if (lastException instanceof InvocationTargetException) {
				lastException = ((InvocationTargetException)lastException).getTargetException();
			}
			if(lastMessage != null){
				writeError(lastMessage, lastException, "jpalio.error", true, true);
			}else{
				String errorMsg = lastException.getMessage();
				writeError(Messages.getLabel("Error.LastError"), errorMsg, null,
					null, lastException, "jpalio.error", true, true);
			}
			
		}
	}
	
	/**
	 * Write error (without detail description and exception)
	 */    
	public void writeError(String message, Object details) {
		writeError(message, details, null, null, null, false);
	}
	
	/**
	 * Write error with detail description, but without exception
	 */    
	public void writeError(String message, Object details, String mess, Object mess_det) {
		writeError(message, details, mess, mess_det, null, false);
	}
	
    private StringBuilder getErrorMessage(String labelMessage, 
			Object labelExtension, 
			String message, 
			Object extension) 
	{
		int stringCount = 2048;
        final PSession session = getSession();
		final StringBuilder buf = new StringBuilder(stringCount);			
		buf.append("Instance ").append(instance.getName()).append(" | ");
		if (session != null) {
			session.toString(buf).append(" | ");
        }
		if (page != null) {
			buf.append("Page: ").append(page.getID()).
                    append(" (").append(page.getCode()).append(") | ");
		}
		if (object != null) {
			buf.append("Object: ").append(object.getID()).
                    append(" (").append(object.getCode()).append(')');
			ParamsContainer actual = object.getActual();
				if (actual != null) {
                    buf.append(" Line: ").append(actual.getLine()).
                            append(", Col: ").append(actual.getColumn());
                }
			buf.append(" | Stack ");	
			for(ObjectExecutionContext curr : stack) {
				buf.append("->").append(curr.getID());
				actual = curr.getActual();
				if (actual != null) {
                    buf.append('[').append(actual.getLine()).append(',').
                            append(actual.getColumn()).append(']');
                }
			}
		}
		buf.append(" | ").append(labelMessage);
		if (labelExtension != null) {
			buf.append(labelExtension);
        }
		if (message != null) {
			buf.append(" | ").append(message);
			if (extension != null) {
				buf.append(extension);
            }
		}
		if (buf.length() > stringCount) {
			Logger.fatal(instance, "Current log count: " + buf.length() + ", reserved: " + stringCount);
		}
	return buf;
    }
    
    public static String getLogger(Throwable ex, boolean tryB) {
        if (tryB) {
            return getLogger(ex);
		} else {
            final String WARN_LOGGER = "jpalio.warn";
			return WARN_LOGGER;
		}
    }

	private static String getLogger(Throwable ex)
	{
		final String ERROR_LOGGER = "jpalio.error";
		if (ex instanceof PalioException) {
                    final String tmp = ((PalioException)ex).getLogger();
                    if (tmp != null) {
                        return tmp;
                    } 
		} 
		return ERROR_LOGGER;
	}

	public void writeError(String message, Object details, String mess, Object mess_det, 
		Throwable exception, boolean debug) 
	{
		writeError(message, details, mess, mess_det, exception, getLogger(exception), debug, true);
	}
	
    public void writeError(String message, Object details, String mess, Object mess_det, 
		Throwable exception, boolean debug, boolean write) 
	{
		writeError(message, details, mess, mess_det, exception, getLogger(exception), debug, write);
    }
    
	public void writeError(String message, Object details, String mess, Object mess_det, 
		Throwable exception, String logger, boolean debug)
	{
		writeError(message, details, mess, mess_det, exception, logger, debug, true);
	}
	
	/**
	 * Write error info with complex format: 
	 * message mess: mess_det exception ... logs message as jpalio.error, 
	 * jpalio.warn or jpalio.fatal in log file, and print message to
	 * generated page (depending on environment)
	 */    
	public void writeError(String message, Object details, 
		String mess, Object mess_det, Throwable exception, String logger, boolean debug, boolean write) 
	{
		final StringBuilder result = getErrorMessage(message, details, mess, mess_det);			
		writeError(result, exception, logger, debug, write);
	}

	public void writeError(StringBuilder result, Throwable exception, String logger, boolean debug, boolean write) 
	{
		boolean debugFormater = Palio.getBooleanParam("__ShowStackTrace");
		if (exception != null) {
			if ((!(exception instanceof SQLException)) && 
					!((exception instanceof PalioException) && ((PalioException)exception).getCode() > 0)) 
			{
					Logger.error(instance, logger, result.toString(), exception);
			} else {
				Logger.error(instance, logger, result.
					append(" (").append(exception.toString()).
					append(')').toString(), debugFormater ? exception : null, true);
			}
		} else {
				Logger.error(instance, logger, result.toString(), null, true);
		}		
			
		try {
			if (write && (writer != null && errorFormatter != null)) {
				if (debug || debugFormater) {
						errorFormatter.writeError(writer, result.toString(), exception);
				} else {
                        errorFormatter.writeError(writer, result.toString(),
                                exception != null ? exception.toString() : null);
                }
			}
		} catch (Throwable e) {
			Logger.error(instance, "Can't write Error:", e);
		}
	}
	
	// **************************************************************************	
	// *  C U R R E N T   O B J E C T  &  P A G E                               *
	// **************************************************************************
	
	/**
	 * Set current Page
	 *
	 * @param page page under execution
	 */    
	public void setPage(PPage page) {
		this.page = page;
	}	
	
	/**
	 * Return the current page
	 */
    public PPage getPage() {
		return page;	
	}
	
	/**
	 * Return ID of current page
	 */
	public Long getPageID() {
		return (page != null ? page.getID(): null);
    }
	
	/**
	 * Return code of current page
	 */
    public String getPageCode() {
		return (page != null ? page.getCode(): null);
	}
	
	/**
	 * Return ID of current object 
	 */
	public Long getObjectID() {   
		return (object == null ? null: object.getID());
	}
	
	/**
	 * Return line number of execution in current object
	 */
	
	public Long getObjectLine() {
		return (object == null || object.getActual() == null ? null: new Long(object.getActual().getLine()));
    }
    
	/**
	 * Return complex stack trace in single string
	 */
	public String getStackTrace() {
		final StringBuilder buf = new StringBuilder(512);			
	    ParamsContainer actual = null;
		for(ObjectExecutionContext curr : stack) {
			buf.append("->").append(curr.getID());
			actual = curr.getActual();
			if (actual != null) {
                buf.append('[').append(actual.getLine()).append(',').
                        append(actual.getColumn()).append(']');
            }
		}
		return buf.toString();
	}
	
    /**
	 * Return current object context
	 */
    public ObjectExecutionContext getObjectExecutionContext() {
		return object;
    }
    
    /**
     * Check current version of engine which is used for execution code
     * 
     * @return compatibility of current object, or of the instance if not set
     */
    public int getCompatible() {
        if (object != null) {
            final int compatible = object.getCompatible();
            if (compatible != -1) {
                return compatible;
            }
        }
		return instance.getCompatible();
    }
	
	/**
	 * Return current object param
	 * 
	 * @param nr number of field in ordered set of params
	 *
	 * @return Object param
	 */
	public final Object getObjectParam(Long nr) {
		if (object == null) {
			return null;
		}
		final Object[] objectParams = object.getParams();
        final int index = nr.intValue();
		if (objectParams != null && objectParams.length > index) {
			return objectParams[index];
		} else {
			return null;
        }
	}

	/**
	 * Get current object params count
	 * 
	 * @return count
	 */
	public final long getObjectParamsCount() {
		if (object == null) {
			return 0;
		}
		return object.getParamsCount();
	}

	public void addObjectExecutionContext(ObjectExecutionContext object) {
		this.object = object;
		fireWillExecuteObject(object.getObject());
		stack.addLast(object);
	}

	public void removeObjectExecutionContext() {
		if (stack.size() > 0) {
			stack.removeLast();
			object = (stack.size() > 0 ? stack.getLast() : null);
		}
	}
	
	public final String getClientType() {
		return clientType;
	}

	public final String getClientIP() {
		return clientIP;
	}
	
	public final String getQueryProtocol() {
		return queryProtocol;
	}
	
	public final String getQueryHost() {
		return queryHost;
	}
	
	public final String getQueryURI() {
		return queryURI;
	}
	
	public final String getQueryParams() {
		return queryParams;
	}
	
	public boolean getThrowCompileException() {
		return throwCompileException;
	}

	public void setThrowCompileException(boolean throwException) {
		this.throwCompileException = throwException;
	}
	
	/**
	 * Number of iteration which will be counted security agains loops
	 */		
	private static final int ITERATOR_COUNT = 100000;
	
	public final void counterCheck() throws PalioException {
		iteratorCounter++;
		if (iteratorCounter < ITERATOR_COUNT) {
			return;
        } else {
                throw new PalioException(Messages.getLabel("Error.ObjectKink")); 
        }
	}
	
	public final Object getModuleData(String key) {
		return moduleData != null ? moduleData.get(key) : null;
	}

	public final void setModuleData(String key, Object data) {
		if (moduleData == null) {
			moduleData = new HashMap<String, Object>(32);
		}
		moduleData.put(key, data);
	}	
	
	/**
	 * Get Connection from the transaction.
	 * 
	 * @return  Transaction associaded with the current request.
	 * @throws  PalioException Exception thrown by getting transaction
	 */
	@Deprecated
	public SQLTransaction transactionGet()	throws PalioException {
		return SQLTransaction.get();
	}
	
	/**
	 * Start new transaction.
	 * MUST be called before any SQL operation, and MUST be closed after using.
	 * Transactions can be nested.
	 */
	@Deprecated
	public SQLTransaction transactionStart() {
		return SQLTransaction.start();
	}
	
	/** 
	 * Stop last transaction from the stack of transaction.
	 */
	@Deprecated
	public void transactionStop() throws PalioException {
		SQLTransaction.stop();
	}
	
	// **************************************************************
	// *  C U R R E N T   L I S T E N E R                           *
	// **************************************************************
	
	/** 
	 * Add current listener
	 * 
	 * @param listener CurrentListener object
	 */    
	public void addCurrentListener(CurrentListener listener)
	{
		listeners.add(listener);
	}
	
	/** 
	 * Add static current listener for specified instance
	 * 
	 * @param listener CurrentListener object
	 */   
	public void addCurrentStaticListener(CurrentListener listener)
	{	
		synchronized (staticListenersMap) {
			if( staticListenersMap.get(instance) != null){
				staticListenersMap.get(instance).add(listener);
			}else{
				staticListenersMap.put(instance, new CopyOnWriteArrayList<CurrentListener>());
				staticListenersMap.get(instance).add(listener);
			}
		}
	}
	
	/**
	 * Remove current listener
	 * 
	 * @param listener CurrentListener object
	 */    
	public void removeCurrentListener(CurrentListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Remove static current listener
	 * 
	 * @param listener CurrentListener object
	 */
	public void removeCurrentStaticListener(CurrentListener listener)
	{
		if(staticListenersMap.get(instance) != null){
			staticListenersMap.get(instance).remove(listener);
		}
	}	
	
	/**
	 * Send event when object execution is finished.
	 */    
	public void fireExecutionFinished() {
		for (CurrentListener currentListener : listeners)
		{
			currentListener.executionFinished();
		}
		if( staticListenersMap.get(instance) != null){
			for (CurrentListener currentListener : staticListenersMap.get(instance))
			{
				currentListener.executionFinished();
			}
		}
	}
	
	/**
	 * Send event when object will be executed
	 * @param object object to be executed 
	 */    
	public void fireWillExecuteObject(PObject object) {
		for (CurrentListener currentListener : listeners)
		{
			currentListener.willExecuteObject(object);
		}
		if( staticListenersMap.get(instance) != null){
			for (CurrentListener currentListener : staticListenersMap.get(instance))
			{        
				currentListener.willExecuteObject(object);
			}
		}
	}
	
	/**
	 * Send event when object execution is started.
	 */    
	public void fireExecutionStarted() {
		for (CurrentListener currentListener : listeners)
		{
			currentListener.executionStarted(); 
		}
		if( staticListenersMap.get(instance) != null){
			for (CurrentListener currentListener : staticListenersMap.get(instance))
			{
				currentListener.executionStarted();
			}
		}		
	}
	
	/**
	 * Generates cyclical unique ID. In first call of the method returns (positive) millis, 
	 * in subsequent calls the method returns a negative value of ID (opposite to the first call).
	 */
	private long uniqueID = 0;
	
	public long getUniqueID() {
		if (uniqueID == 0) {
			uniqueID = System.currentTimeMillis();
			return uniqueID;
		} else {
			return -uniqueID;
		}
	}
	
	public final String getSessionMap() {
		return sessionMap;
	}
	
	public final String getUserMap() {
		return userMap;
	}
	
	public final String getRoleMap() {
		return roleMap;
	}
	
	public final String getRegionMap() {
		return regionMap;
	}
	
	public final String getDataMap() {
		return dataMap;
	}
	
	public final PalioConnectable getPusersConnector() {
		return (PalioConnectable) pusersConnector.getConnector();
	}
	
	public final PalioConnectable getPsessionsConnector() {
		return (PalioConnectable) psessionsConnector.getConnector();
	}	
	
	public final PalioConnectable getPregionsConnector() {
		return (PalioConnectable) pregionsConnector.getConnector();
	}

	public final PalioConnectable getProlesConnector() {
		return (PalioConnectable) prolesConnector.getConnector();
	}

	public final PalioConnectable getDataConnector() {
		return (PalioConnectable) dataConnector.getConnector();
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
	
	public final void setUserMap(String userConnector) {
		this.isAllMap = false;
		this.userMap = userConnector;
		if (userMap != null) {
			pusersConnector = instance.getOrgConnector(userConnector);
		} else {
			this.userMap = null;
			pusersConnector = instance.getPusersOrgConnector();
		}
	}
	
	public final void setSessionMap(String sessionConnector) {
		this.isAllMap = false;
		this.sessionMap = sessionConnector;
		if (sessionConnector != null) {
			psessionsConnector = instance.getOrgConnector(sessionConnector);
		} else {
			psessionsConnector = instance.getPsessionsOrgConnector();
		}
	}	
	
	public final void setRoleMap(String roleConnector) {
		this.isAllMap = false;
		this.roleMap = roleConnector;
		if (roleConnector != null) {
			prolesConnector = instance.getOrgConnector(roleConnector);
		} else {
			prolesConnector = instance.getProlesOrgConnector();
		}
	}
		
	public final void setRegionMap(String regionConnector) {
		this.isAllMap = false;
		this.regionMap = regionConnector;
		if (regionConnector != null) {
			pregionsConnector = instance.getOrgConnector(regionConnector);
		} else {
			pregionsConnector = instance.getPregionsOrgConnector();
		}
	}
	
	public final void setDataMap(String dataConnector) {
		this.isAllMap = false;
		this.dataMap = dataConnector;
		if (dataConnector != null) {
			this.dataConnector = instance.getOrgConnector(dataConnector);
		} else {
			this.dataConnector = instance.getDataOrgConnector();
		}
	}
	
	private boolean isAllMap = false;
	
	public final String getAllMap() {
		return this.isAllMap ? dataMap : null;
	}
	
	public final void setAllMap(String connector) {		
		if (connector != null) {
			this.dataMap = connector;
			this.userMap = connector;
			this.sessionMap = connector;
			this.roleMap = connector;
			this.regionMap = connector;
			dataConnector = instance.getOrgConnector(connector);
			pusersConnector = dataConnector;
			psessionsConnector = dataConnector;
			prolesConnector = dataConnector;
			pregionsConnector = dataConnector;
		} else {
			dataConnector = instance.getDataOrgConnector();
			pusersConnector = instance.getPusersOrgConnector();
			psessionsConnector = instance.getPsessionsOrgConnector();
			prolesConnector = instance.getProlesOrgConnector();
			pregionsConnector = instance.getPregionsOrgConnector();
		}
		isAllMap = true;
	}
}
