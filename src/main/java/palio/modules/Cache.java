package palio.modules;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/** Moduł <code>cache</code> oferuje obsługę struktury pamięci podręcznej obiektów do programów Palio.<br/>
 */
public class Cache extends Module {
  // version info
  private static final String VERSION = "1.4.0";

  static {
    ModuleManager.registerModule("cache", Cache.class, 2);
  } //static

  public Cache(Instance instance, Properties parameters) {
    super(instance, parameters);
  } //<init>

  @Override
  public String getVersion() {
    return VERSION;
  } //getVersion

  /**
   * Globalne pamięci podręczne obiektów przypisane do UserMap
   * (klucz to UserMap)
   */
  private final ConcurrentHashMap<String, Map<Object, Object>> mapGlobalCache = new ConcurrentHashMap<String, Map<Object, Object>>();

  /**
   * Mapa z mapami zawierającymi pamięć podręczną obiektów przypisanych do użytkowników
   * (klucz to UserMap)
   */
  private final ConcurrentHashMap<String, Map<String, Map<Object, Object>>> mapUserCache = new ConcurrentHashMap<String, Map<String, Map<Object, Object>>>();

  /**
   * Globalna pamięć podręczna obiektów używana, gdy w aktualnym kontekście brak UserMap
   */
  private final ConcurrentHashMap<Object, Object> globalCache = new ConcurrentHashMap<Object, Object>();

  /**
   * Mapa zawierająca nazwane pamięci podręczne obiektów używana, gdy w aktualnym
   * kontekście brak UserMap
   */
  private final ConcurrentHashMap<String, Map<Object, Object>> userCache = new ConcurrentHashMap<String, Map<Object, Object>>();

  /**
   * zwraca globalną pamięć podręczną dla UserMap z aktualnego kontekstu
   * @return
   */
  private Map<Object, Object> getGlobalCache() {
    // Without a current context or without a UserMap, all callers share the single globalCache.
    // Each UserMap otherwise gets its own map, created on first use.
    Current current = Instance.getCurrent();
    String userMap = null;
    if (current != null) {
      userMap = current.getUserMap();
      if (userMap != null) {
        Map<Object, Object> cache = mapGlobalCache.get(userMap);
        // Most calls find the map without locking. The second lookup inside the lock keeps two
        // threads from each installing a new map, which would make one of them lose its entries.
        if (cache == null) {
            // niechaj jeden wątek inicjalizuje stworzenie
            // pamięci podręcznej obiektów dla aktualnego użytkownika
            // innym oszczędzimy tym samym synchronizacji
            synchronized(mapGlobalCache){
                cache = mapGlobalCache.get(userMap);
                if (cache == null) {
                    cache = new ConcurrentHashMap<Object, Object>();
                    mapGlobalCache.put(userMap, cache);
                } //if
            }//synchronized
        } //if
        return cache;
      } // if
    } //if
    return globalCache;
  } //getGlobalCache

  /**
   * zwraca pamięć podręczną dla aktualnego kontekstu
   * @return
   */
  private Map<String, Map<Object, Object>> getUserCache() {
    Current current = Instance.getCurrent();
    String userMap = null;
    if (current != null) {
      userMap = current.getUserMap();
      if (userMap != null) {
        Map<String, Map<Object, Object>> cache = mapUserCache.get(userMap);
        if (cache == null) {
            // niechaj jeden wątek inicjalizuje stworzenie
            // pamięci podręcznej obiektów dla aktualnego użytkownika
            // innym oszczędzimy tym samym synchronizacji
            synchronized(mapUserCache){
                cache = mapUserCache.get(userMap);
                if (cache == null) {
                    cache = new ConcurrentHashMap<String, Map<Object, Object>>();
                    mapUserCache.put(userMap, cache);
                } //if
            }//synchronized
        } //if
        return cache;
      } // if
    } //if
    return userCache;
  } //getUserCache

  /**
   * zwraca nazwaną pamięć podręczną dla aktualnego kontekstu
   * @param cacheName
   * @return
   */
  private Map<Object, Object> getUserCache(String cacheName, boolean createIfNull) {
    // ConcurrentHashMap rejects null keys anyway. Checking here fails before any per-user map is
    // created, with the argument name in the message.
    if (cacheName == null) {
        throw new NullPointerException("cacheName");
    } //if
    Current current =  Instance.getCurrent();
    String userMap = null;
    // The fallback for calls made outside a UserMap context.
    Map<String, Map<Object, Object>> tmpCache = userCache;
    if (current != null) {
        userMap = current.getUserMap();
        if (userMap != null) {
            tmpCache = mapUserCache.get(userMap);
            if (tmpCache == null) {
                // niechaj jeden wątek inicjalizuje stworzenie
                // pamięci podręcznej obiektów dla aktualnego użytkownika
                // innym oszczędzimy tym samym synchronizacji
                synchronized(mapUserCache){
                    tmpCache = mapUserCache.get(userMap);
                    if (tmpCache == null) {
                        tmpCache = new ConcurrentHashMap<String, Map<Object, Object>>();
                        mapUserCache.put(userMap, tmpCache);
                    } //if
                }//synchronized
            } //if
        } //if
    } //if
    Map<Object, Object> cache = tmpCache.get(cacheName);
    if (cache == null) {
        // With createIfNull false, the result may be null. Only put and putAll pass true, so
        // reading, removing or clearing a missing cache never creates it.
        if (createIfNull == true) {
            // niechaj jeden wątek inicjalizuje stworzenie
            // pamięci podręcznej obiektów dla aktualnego użytkownika
            // innym oszczędzimy tym samym synchronizacji
            synchronized(tmpCache){
                cache = tmpCache.get(cacheName);
                if (cache == null) {
                    cache = new ConcurrentHashMap<Object, Object>();
                    tmpCache.put(cacheName, cache);
                } //if
            }//synchronized
        } //if
    } //if
    return cache;
  } //getUserCache


  /**
   * Usuwa wskazaną pamięć podręczną
   * @param cacheName
   */
  private void removeUserCache(String cacheName){
    if (cacheName == null) {
        throw new NullPointerException("cacheName");
    } //if
    Current current =  Instance.getCurrent();
    String userMap = null;
    // No per-user map is created just to remove from it. The return after the user branch leaves
    // the fallback userCache untouched.
    Map<String, Map<Object, Object>> tmpCache = null;
    if (current != null) {
        userMap = current.getUserMap();
        if (userMap != null) {
            tmpCache = mapUserCache.get(userMap);
            if (tmpCache != null) {
                tmpCache.remove(cacheName);
            }  //if
            return;
        } //if
    } //if
    userCache.remove(cacheName);
  } //removeUserCache

  /**
   * Wstawia (inicjuje) pamięć podręczną
   * @param cacheName
   * @param cache
   */
  private void insertUserCache(String cacheName, Map cache){
    if (cacheName == null) {
        throw new NullPointerException("cacheName");
    } //if
    Current current =  Instance.getCurrent();
    String userMap = null;
    Map<String, Map<Object, Object>> tmpCache = null;
    if (current != null) {
        userMap = current.getUserMap();
        if (userMap != null) {
            tmpCache = mapUserCache.get(userMap);
            if (tmpCache == null) {
                // niechaj jeden wątek inicjalizuje stworzenie
                // pamięci podręcznej obiektów dla aktualnego użytkownika
                // innym oszczędzimy tym samym synchronizacji
                synchronized(mapUserCache){
                    tmpCache = mapUserCache.get(userMap);
                    if (tmpCache == null) {
                        tmpCache = new ConcurrentHashMap<String, Map<Object, Object>>();
                        mapUserCache.put(userMap, tmpCache);
                    } //if
                }//synchronized
            } //if tmpCache
        } //if userMap
    } //if current
    // A cache that already exists under the name is kept. Creating a cache again therefore neither
    // clears nor replaces its contents.
    if (tmpCache != null) {
        if (!tmpCache.containsKey(cacheName)) {
            synchronized(tmpCache) {
                if (!tmpCache.containsKey(cacheName)) {
                    tmpCache.put(cacheName, cache);
                }
            } //synchronized
        }  else {
            return;
        }
    } else {
        if (!userCache.containsKey(cacheName)) {
            synchronized(userCache) {
                if (!userCache.containsKey(cacheName)) {
                    userCache.put(cacheName, cache);
                }
            } //synchronized
        } else {
            return;
        }
    } //if
  } //insertUserCache

  /**
   * tworzy cache o nazwie <code>cacheName</code>
   *
   * @param cacheName
   * @throws PalioException
   */
  public void createCache(String cacheName) throws PalioException {
    // All creation variants insert a ConcurrentHashMap, which the null checks in put and get rely
    // on.
    insertUserCache(cacheName, new ConcurrentHashMap<Object, Object>());
  } //createCache

  /**
   * tworzy cache o nazwie <code>cacheName</code>.
   *
   * @param cacheName nazwa cache'a
   * @param type nie ma żadnego znaczenia
   * @param cacheParams nie ma żadnego znaczenia
   * @deprecated please use createCache(String cacheName) instead
   */
  @Deprecated
  public void createCache(String cacheName, String type, Object[] cacheParams) {
    insertUserCache(cacheName, new ConcurrentHashMap<Object, Object>());
  } //createCache

  /**
   * tworzy prosty cache o nazwie <code>cacheName</code>
   * @param cacheName
   * @deprecated please use createCache(String cacheName) instead
   */
  @Deprecated
  public void createSimpleCache(String cacheName) {
    insertUserCache(cacheName, new ConcurrentHashMap<Object,Object>());
  } //createSimpleCache

  /**
   * tworzy szybki cache o nazwie <code>cacheName</code>
   *
   * ostrzeżenie: metoda istnieje z myślą o zachowaniu  wstecznej kompatybilności kodu i nie ma żadnego zastosowania.
    * @deprecated please use createCache(String cacheName) instead
   * @param cacheName
   */
  @Deprecated
  public void createFastCache(String cacheName) {
    insertUserCache(cacheName, new ConcurrentHashMap<Object,Object>());
  } //createFastCache

  /**
   * tworzy cache wolumenowy o nazwie <code>cacheName</code>
   * @deprecated please use createCache(String cacheName) instead
   * @param cacheName
   * @param capacity
   */
  @Deprecated
  public void createVolumeCache(String cacheName, Long capacity) {
    insertUserCache(cacheName, new ConcurrentHashMap<Object,Object>());
  } //createVolumeCache

  /**
   * Zwraca globalny cache
   */
  public Map getCache() {
    return getGlobalCache();
  } //getCache

  /**
   * zwraca cache o nazwie <code>cacheName</code>
   */
  public Map getCache(String cacheName) {
      return getUserCache(cacheName, false);
  } //getCache

  public void deleteCache(String cacheName) {
      removeUserCache(cacheName);
  } //deleteCache

  /**
   * Sprawdza istnienie wskazanej pamięci podręcznej
   * @param cacheName
   */
  public Boolean isCacheCreated(String cacheName) {
      // Looking up with createIfNull false means that checking does not create the cache.
      Map cache = getUserCache(cacheName, false);
      return cache != null;
  } //isCacheCreated


  public void put(Object key, Object value) {
    // ConcurrentHashMap throws on a null key or value, so these are silently dropped. As a result,
    // get returning null always means the key is absent.
    if (key == null || value == null) {
      return;
    } //if
    getGlobalCache().put(key, value);
  } //put

  public void put(String cacheName, Object key, Object value) {
    if (key == null || value == null) {
      return;
    } //if
    getUserCache(cacheName, true).put(key, value);
  } //put


  public void putAll(Map map) {
    if (map == null) {
      return;
    } //if
    // Entries of the given map are not filtered. A null key or value inside it makes
    // ConcurrentHashMap throw NullPointerException.
    getGlobalCache().putAll(map);
  } //putAll

  public void putAll(String cacheName, Map<Object, Object> map) {
    if (map == null) {
      return;
    } //if
    getUserCache(cacheName, true).putAll(map);
  } //putAll


  public Object get(Object key) {
    if (key == null) {
      return null;
    } //if
    return getGlobalCache().get(key);
  } //get

  public Object get(String cacheName, Object key) {
    if (key == null) {
      return null;
    } //if
    Map cache = getUserCache(cacheName, false);
    return cache != null ? cache.get(key) : null;
  } //get

  public void remove(Object key) {
    if (key == null) {
      return;
    } //if
    getGlobalCache().remove(key);
  } //remove

  public void remove(String cacheName, Object key) {
    if (key == null) {
      return;
    } //if
    Map cache = getUserCache(cacheName, false);
    if (cache != null) {
        cache.remove(key);
    } //if
  } //remove

    /**
     * usuwa wszystkie elementy z globalnej pamięci podręcznej
     */
    public void clear(){
        getGlobalCache().clear();
    } //clear

    /**
     * usuwa wszystkie elementy z mapy znajdującej się pod nazwą <code>cacheName</code>
     */
    public void clear(String cacheName){
        Map cache = getUserCache(cacheName, false);
        if (cache != null) {
            cache.clear();
        } //if
    } //clear

    /**
     * usuwa wszystkie elementy z pamięci podręcznej
     */
    public void clearAll(){
        // This empties the caches of every UserMap, not just the current context.
        globalCache.clear();
        mapGlobalCache.clear();
        userCache.clear();
        mapUserCache.clear();
    } //clearAll


    /**
     * This drops named caches for all UserMaps and the fallback, while global caches stay.
     */
    public void clearUserCaches() {
        userCache.clear();
        mapUserCache.clear();
    } //clearUserCaches


  public Boolean containsKey(Object key) {
    if (key == null) {
      return false;
    } //if
    return getGlobalCache().containsKey(key);
  } //containsKey

  public Boolean containsKey(String cacheName, Object key) {
    if (key == null) {
      return false;
    } //if
    Map cache = getUserCache(cacheName, false);
    return cache != null ? cache.containsKey(key) : false;
  } //containsKey

  /**
   * zwraca liczbę elementów pamięci podręcznej
   */
  public Long getElementCount(){
    return new Long(getGlobalCache().size());
  }

    public Long getElementCount(String cacheName) {
        Map cache = getUserCache(cacheName, false);
        // A missing cache counts as 0, whereas getCacheKeys returns null for it.
        return cache != null ? new Long(cache.size()) : new Long(0L) ;
    } //getElementCount


  public Long getUserCacheCount() {
    // Counting creates the per-user map for the current UserMap if it does not exist yet.
    return new Long(getUserCache().size());
  } //getUserCacheCount


  public Object[] getUserCacheNames() {
      return getUserCache().keySet().toArray();
  } //getUserCacheNames

    /**
     * zwraca zestaw kluczy odkładanych do mapy będącej cache'm
     * @return kolekcja obiektów będących kluczami w globalnej pamięci podręcznej
     *
     */
    public Object[] getCacheKeys(){
        return getGlobalCache().keySet().toArray();
    } //getCacheKeys

    public Object[] getCacheKeys(String cacheName) {
        Map cache = getUserCache(cacheName, false);
        return cache != null ? cache.keySet().toArray() : null;
    } //getCacheKeys

} //class Cache
