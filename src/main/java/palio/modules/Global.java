/*
 * Serves named global parameters from the p_global_params table through in-memory caches of
 * CacheEntry objects, each holding a value and a default value. Reads check the parsed
 * "parameters" configuration first, then the cache, then a single database row, which is cached
 * once found. Writes go to the database and to the cached entry, and most also send a transaction
 * notice to the designer server. Ids of notices sent from here are kept in transactions so
 * GlobalContextListener can skip them, while other commits evict the affected names from
 * paramsCache. With userSpaces on, UserConn chooses a per-user map and connector from the current
 * request.
 */
package palio.modules;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Global parameters. This module is implemented in Java.
 *
 */
public final class Global extends palio.modules.core.Module {

    private static final String VERSION = "2.0.0";

	/**
	 * Shared cache keyed by parameter name; used when userSpaces is off or the request has no user
	 * map, and the only cache that GlobalContextListener evicts from.
	 */
	private final java.util.concurrent.ConcurrentHashMap<String, CacheEntry> paramsCache = new java.util.concurrent.ConcurrentHashMap<String, CacheEntry>();
    /**
     * Per-user caches keyed by map name, created lazily by getMap and emptied only by clearCache.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Map<String, CacheEntry>> mapCache = new java.util.concurrent.ConcurrentHashMap<String, Map<String, CacheEntry>>();
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> isLoading = new java.util.concurrent.ConcurrentHashMap<String, Boolean>();
	/**
	 * Holds parameters from the "parameters" config text in Properties format; getParamValue
	 * returns these before looking at any cache or the database.
	 */
	private final Properties configParams;
    /**
     * Flag used by the getters that take no flag; Boolean.valueOf gives true only for "true" in
     * any case, so a missing setting means false.
     */
    private final Boolean useDefaultValue;
    private final boolean userSpaces;

    static {
        palio.ModuleManager.registerModule("global", Global.class, 2);
    }

    public Global(Instance instance, Properties parameters){
        super(instance, parameters);

        userSpaces = Boolean.valueOf(getConfigParam("userSpaces"));
        useDefaultValue = Boolean.valueOf(getConfigParam("useDefaultValue"));
        String configParamsNotParsed = getConfigParam("parameters");
        this.configParams = new Properties();
        if(configParamsNotParsed != null) {
            try {
                // A line such as "timeout=30" becomes key "timeout" with value "30"; an
                // IOException is ignored, so the module is still built.
                this.configParams.load(new StringReader(configParamsNotParsed));
            }
            catch(IOException e) { }
        }

        // The listener stays registered with the designer server so commits made elsewhere evict
        // names from paramsCache.
        DesignerServices.getPalioDesignerServer(instance).addContextListener(new GlobalContextListener());
        
    } // end Global

    /**
     * Module version.
     *
     * @return the module version.
     */
    public String getVersion(){

        return VERSION;

    } // end getVersion

    /**
     * Both caches are emptied; later reads refill them one name at a time from the database.
     */
    public void clearCache() {
    	this.paramsCache.clear();
    	this.mapCache.clear();
    }

    /**
     * Force reload global parameters.
     */
    public synchronized void loadParams() throws palio.PalioException {
        // Synchronized so two reloads cannot interleave; the cache is cleared before the bulk read
        // so rows already deleted in the database do not remain cached.
        this.clearCache();
    	this.initLoadParams();
    } // end loadParams
    
    /**
     * Loads parameters to cache.
     */
    private void initLoadParams() throws PalioException {
    	// Uses the instance's main connector, so only the shared paramsCache is filled, never a
    	// per-user map.
    	this.initLoadParams(this.paramsCache, this.instance.getPalioConnector());
    } // end initLoadParams

    private void initLoadParams(final Map<String, CacheEntry> map, PalioConnectable conn) throws PalioException {
    	conn.fastRead(new SQLConnectable.QueryReader() {
            @Override
            public void read(Object[] row) throws PalioException {
                // Columns map as name, value, default_value; if a name appears twice, the later
                // row replaces the earlier entry.
                map.put((String) row[0], new CacheEntry((String) row[1], (String) row[2]));
            }
        }, "select name, value, default_value from p_global_params");
    }

    /**
     * Double-checked creation: the unlocked get is the fast path, and the second get under the
     * mapCache lock makes two threads asking for the same new name, for example "u1", receive one
     * shared map instead of two.
     */
    private Map<String, CacheEntry> getMap(String mapName) {
    	Map<String, CacheEntry> map = this.mapCache.get(mapName);
    	if(map == null) {
    		synchronized(this.mapCache) {
    			map = this.mapCache.get(mapName);
    			if(map == null) {
    				map = new java.util.concurrent.ConcurrentHashMap<String, CacheEntry>();
    				this.mapCache.put(mapName, map);
    			}
    		}
    	}
    	return map;
    }

    private Map<String, CacheEntry> loadParams(String mapName, PalioConnectable conn) throws PalioException {
    	final Map<String, CacheEntry> map = getMap(mapName);
    	// Locking on the map itself keeps two reloads of the same user map from mixing their rows;
    	// the map is emptied before the table is read again.
    	synchronized(map) {
	    	if(map.size() > 0) {
	    		map.clear();
	    	}

	    	if(map.size() == 0) {
	    		conn.fastRead(new SQLConnectable.QueryReader() {
					@Override
					public void read(Object[] row) throws PalioException {
						map.put((String) row[0], new CacheEntry((String) row[1], (String) row[2]));
					}
	    		}, "select name, value, default_value from p_global_params");
	    	}
    	}
    	return map;
    }

    /**
     * A null or empty name is ignored. The entry is put into the caller's cache first, then the
     * row is written and the designer is told of the new name.
     */
    public void addParam(String paramName, String value, String defaultValue, String description) throws palio.PalioException {
        if(paramName == null || paramName.isEmpty()) { return; }
    	UserConn conn = new UserConn();
    	conn.map.put(paramName, new CacheEntry(value, defaultValue));
    	
        Object[] row = null;
        boolean update = false;
        CacheEntry entry = conn.map.get(paramName);
        if(entry == null) {
            row = conn.palioConn.readLine("select name from p_global_params where name=?",
                                       new Object[] {paramName},
                                       new Object[] {"String"});
            update = row != null;
        }

        if(update) {
        	conn.palioConn.write("update p_global_params set value=?, default_value=?, description=? where name=?",
                    new Object[] {value, defaultValue, description, paramName});
        	this.jDesignerUpdate(paramName);
        }
        else {
            // If the insert throws PalioException, the same values are written with an update
            // instead and the designer receives an update notice rather than a create notice.
            try {
            	conn.palioConn.write("insert into p_global_params (name,value,default_value,description) values (?,?,?,?)",
                                new Object[] {paramName, value, defaultValue, description});
                this.jDesignerCreate(paramName);
            }
            catch(PalioException e) {
            	conn.palioConn.write("update p_global_params set value=?, default_value=?, description=? where name=?",
                        new Object[] {value, defaultValue, description, paramName});
                this.jDesignerUpdate(paramName);
            }
        }
    } // end addParam
    
    public void addParam(String name, String value, String defaultValue) throws PalioException {
        // The description is stored as an empty string.
        this.addParam(name, value, defaultValue, "");
    }
    
    public void addParam(String name, String value) throws PalioException {
        // The value doubles as the default value.
        this.addParam(name, value, value, "");
    }
    
    public void addParam(String name) throws PalioException {
        // Value, default value and description are all stored as empty strings.
        this.addParam(name, "", "", "");
    }

    /**
     * Only the cache chosen by UserConn loses the name; the row delete and the designer delete
     * notice follow.
     */
    public void removeParam(String paramName) throws palio.PalioException {
        if(paramName == null || paramName.isEmpty()) { return; }
        UserConn conn = new UserConn();
        conn.map.remove(paramName);
        conn.palioConn.write("delete from p_global_params where name=?",
                        new Object[] {paramName});
        this.jDesignerDelete(paramName);
    } // end removeParam

    /**
     * Returns FALSE for a blank name or when any PalioException occurs, including while building
     * UserConn; the database is updated before the cache, so a failed write leaves the cached
     * entry under the old name.
     */
    public Boolean setParamName(String paramName, String newParamName) {
        if(paramName == null || paramName.isEmpty() || newParamName == null || newParamName.isEmpty()) {
            return Boolean.FALSE;
        }
        try {
            UserConn conn = new UserConn();
            conn.palioConn.write("update p_global_params set name=? where name=?",
                            new Object[] {newParamName, paramName});
            CacheEntry entry = conn.map.remove(paramName);
            if(entry != null) {
            	conn.map.put(newParamName, entry);
            }
            // Both names get update notices so the designer refreshes the old and the new entry.
            this.jDesignerUpdate(paramName);
        	this.jDesignerUpdate(newParamName);
            return Boolean.TRUE;
        }
        catch(palio.PalioException ex) {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Lookup order is configParams, then the cache, then the database. A name with no row is not
     * cached, so every lookup of it queries the database again and returns null.
     */
    public String getParamValue(String paramName, Boolean useDefaultValue) throws palio.PalioException {
        if(paramName == null || paramName.isEmpty()) { return null; }
        String result;
        result = this.configParams.getProperty(paramName);
        if(result != null) {
            return result;
        }

        UserConn conn = new UserConn();
        CacheEntry entry = conn.map.get(paramName);
        if(entry == null) {
            Object[] row = conn.palioConn.readLine("select value, default_value from p_global_params where name=?",
                                     new Object[] {paramName},
                                     new Object[] {"String", "String"});
            if(row != null) {
            	entry = new CacheEntry((String) row[0], (String) row[1]);
            	conn.map.put(paramName, entry);
            }
        }
        if(entry != null) {
            // Example: value null and default "10" with the flag true gives "10"; with the flag
            // false the stored value, even null, is returned.
            if(Palio.isNotNull(entry.getValue()) || !useDefaultValue) {
                return entry.getValue();
            }
            else {
                return entry.getDefaultValue();
            }
        }

        return null;
    }

    public String getParamValue(String paramName) throws palio.PalioException {
    	return this.getParamValue(paramName, this.useDefaultValue);
    } // end getParamValue

    /**
     * Returns parameter value.
     */
    public String get(String paramName, Boolean useDefaultValue) throws palio.PalioException {

        return this.getParamValue(paramName, useDefaultValue);

    } // end get

    public String get(String paramName) throws palio.PalioException {

        return this.get(paramName, this.useDefaultValue);

    } // end get

    public Long getLong(String paramName, Boolean useDefaultValue) throws palio.PalioException {

    	// Long.valueOf turns "42" into 42 and throws NumberFormatException for text such as "abc";
    	// a missing parameter gives null.
    	String value = getParamValue(paramName, useDefaultValue);
        if(value == null) { return null; }
        return Long.valueOf(value);

    } // end getLong

    public Long getLong(String paramName) throws palio.PalioException {
    	
        return this.getLong(paramName, this.useDefaultValue);
        
    } // end getLong
    
    public Boolean getBoolean(String paramName, Boolean useDefaultValue) throws palio.PalioException {

    	String value = this.getParamValue(paramName, useDefaultValue);
        // The Boolean(String) constructor gives TRUE only for "true" in any case, so a missing
        // parameter gives FALSE, not null.
        return new Boolean(value);

    } // end getBoolean

    public Boolean getBoolean(String paramName) throws palio.PalioException {

        return this.getBoolean(paramName, this.useDefaultValue);

    } // end getBoolean

    /**
     * Returns parameter value.
     *
     * @param connectorName database connector name
     * @param paramName parameter name
     * @return parameter value
     */
    public String get(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName,
                      String paramName) throws PalioException {
        // Reads through the named connector and skips configParams, the caches and the default
        // value; a missing row gives null.
        SQLConnectable conn = (SQLConnectable)instance.getConnector(connectorName);
        Object[] rslt = conn.readLine("select VALUE from P_GLOBAL_PARAMS where NAME=?", new Object[] {paramName});
        return (String)(String)(rslt != null ? rslt[0] : null);
    } // end get
    
    /**
     * Sets parameter value.
     */
    public void setParamValue(String paramName, String value) throws palio.PalioException {
        // A blank name is ignored. The cached entry, if any, is changed in place before the
        // update, and no designer notice is sent here.
        if(paramName == null || paramName.isEmpty()) { return; }
        UserConn conn = new UserConn();
        CacheEntry entry = conn.map.get(paramName);
        if(entry != null) {
        	entry.value = value;
        }
    	conn.palioConn.write("update p_global_params set value=? where name=?",
                        new Object[] {value, paramName});
    } // end setParamValue

    /**
     * Sets parameter value.
     */
    public void set(String paramName, String value) throws palio.PalioException {

        setParamValue(paramName, value);

    } // end set

    /**
     * Returns parameter default value.
     */
    public String getParamDefaultValue(String paramName) throws palio.PalioException {
        // A cache hit answers without a query; on a miss the whole row is read and cached, so a
        // later getParamValue for the same name needs no query.
        if(paramName == null || paramName.isEmpty()) { return null; }
        UserConn conn = new UserConn();
        CacheEntry entry = conn.map.get(paramName);
        if(entry != null) {
            return entry.defaultValue;
        }
        else {
            Object[] row = conn.palioConn.readLine("select value, default_value from p_global_params where name=? ",
            				new Object[] {paramName},
            				new Object[] {"String"});
            if(row != null) {
            	entry = new CacheEntry((String) row[0], (String) row[1]);
            	conn.map.put(paramName, entry);
            	return entry.defaultValue;
            }
            else {
            	return null;
            }
        }
    } // end getParamDefaultValue

    /**
     * Sets parameter default value.
     */
    public void setParamDefaultValue(String paramName, String defaultValue) throws palio.PalioException {
        // Works like setParamValue for the default column, but also sends a designer update
        // notice.
        if(paramName == null || paramName.isEmpty()) { return; }
        UserConn conn = new UserConn();
        CacheEntry entry = conn.map.get(paramName);
        if(entry != null) {
        	entry.defaultValue = defaultValue;
        }
    	conn.palioConn.write("update p_global_params set default_value=? where name=?",
                        new Object[] {defaultValue, paramName});
    	this.jDesignerUpdate(paramName);
    } // end setParamDefaultValue

    /**
     * Returns parameter description.
     */
    public String getParamDescription(String paramName) throws palio.PalioException {
        // The description is never cached, so each call queries the database; a blank name returns
        // null without a query.
        UserConn conn = new UserConn();
        String result = null;
        if(paramName != null && !paramName.isEmpty()) {
            Object[] row = conn.palioConn.readLine("select description from p_global_params where name=? ",
                                    new Object[] {paramName},
                                    new Object[] {"String"});
            if(row != null){
                result = (String)row[0];
            }
        }
        return result;
    } // end getParamDescription

    /**
     * Sets parameter description.
     */
    public void setParamDescription(String paramName, String description) throws palio.PalioException {
        UserConn conn = new UserConn();
        // There is no blank-name check here; the designer receives an update notice after the
        // write.
        conn.palioConn.write("update p_global_params set description=? where name=?",
                        new Object[] {description, paramName});
        this.jDesignerUpdate(paramName);
    } // end setParamDescription

    /**
     * The id goes into the second argument of createExternalTransactionNotice, the one for created
     * objects.
     */
    private void jDesignerCreate(String paramName){
        ServerContext context = DesignerServices.getPalioDesignerServer(instance);
        TransactionNoticeDeliverConfirmation confirmation =
            context.createExternalTransactionNotice(Collections.singleton(PalioMetaData.globals().getObjectId(paramName)), null, null);

        Object transactionId = confirmation.getNotice().getTransactionId();
        // The id is added before confirmNoticeDelivered so it is already present whenever
        // transactionCommited checks for it.
        transactions.add(transactionId);
        confirmation.confirmNoticeDelivered();
    }

    private void jDesignerUpdate(String paramName){
        ServerContext context = DesignerServices.getPalioDesignerServer(instance);
        TransactionNoticeDeliverConfirmation confirmation =
            context.createExternalTransactionNotice(null, Collections.singleton(PalioMetaData.globals().getObjectId(paramName)), null);

        Object transactionId = confirmation.getNotice().getTransactionId();
        transactions.add(transactionId);
        confirmation.confirmNoticeDelivered();
    }

    private void jDesignerDelete(String paramName){
        ServerContext context = DesignerServices.getPalioDesignerServer(instance);
        TransactionNoticeDeliverConfirmation confirmation =
            context.createExternalTransactionNotice(null, null, Collections.singleton(PalioMetaData.globals().getObjectId(paramName)));

        Object transactionId = confirmation.getNotice().getTransactionId();
        transactions.add(transactionId);
        confirmation.confirmNoticeDelivered();
    }

    /**
     * Synchronized because module methods add ids while the listener removes them; each id is
     * removed the first time its commit is seen.
     */
    private final java.util.Set<Object> transactions =
        java.util.Collections.synchronizedSet(new java.util.HashSet<Object>());

    private class GlobalContextListener implements ContextListener{
        public void transactionCommited(TransactionNotice t){
            // A commit that started here is skipped, since the writing method has already updated
            // its own cache; remove returns true only once per id.
            if(transactions.remove(t.getTransactionId())){
                return;
            }
            // For ids in the "globals" pool the SimplePool key is the parameter name, and evicting
            // it makes the next read reload that row from the database.
            for(OmeaObjectId id : t.getChangedObjects()){
                String poolId = id.getPool().getId();
                if("globals".equals(poolId)){
                	Global.this.paramsCache.remove(((SimplePool.Id)id).getKey());
                }
            }
            // Deleted parameters are evicted the same way as changed ones; created objects are not
            // checked, since they are loaded on first read.
            for(OmeaObjectId id : t.getDeletedObjects()){
                String poolId = id.getPool().getId();
                if("globals".equals(poolId)){
                	Global.this.paramsCache.remove(((SimplePool.Id)id).getKey());
                }
            }
        }//end transactionCommited

        /**
         * Opening and closing the context needs no cache work.
         */
        public void contextOpened(){
        }

        public void contextClosed(){
        }
    }//end GlobalContextListener
    
    /**
     * Mutable so setParamValue and setParamDefaultValue can update a cached entry in place without
     * replacing it in the map.
     */
    private class CacheEntry {
    	private String value;
    	private String defaultValue;
    	public CacheEntry(String value, String defaultValue) {
    		this.value = value;
    		this.defaultValue = defaultValue;
    	}
    	public String getValue() {
    		return this.value;
    	}
    	public String getDefaultValue() {
    		return this.defaultValue;
    	}
    }
    
    /**
     * Built anew on each call so it reflects the current request. With userSpaces on, it uses the
     * request's users connector and the map named by the request's user map, or paramsCache when
     * there is no such name; with userSpaces off, it uses paramsCache and the instance's main
     * connector.
     */
    private class UserConn {
    	private java.util.Map<String, CacheEntry> map;
    	private final PalioConnectable palioConn;
		public UserConn() throws PalioException {
    		if(userSpaces) {
    			Current current = Instance.getCurrent();
    			String mapName = current.getUserMap();
    			this.palioConn = current.getPusersConnector();
    			if(mapName != null) {
    				this.map = Global.this.getMap(mapName);
    			}
    			else {
    				this.map = Global.this.paramsCache;
    			}
    		}
    		else {
    			this.map = Global.this.paramsCache;
    			this.palioConn = instance.getPalioConnector();
    		}
    	}
    }

}
