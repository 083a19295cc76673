/*
 * Caches the numeric IDs of one instance's Palio elements by their code, with one cache per
 * element type. Type numbers 14, 1, 2, 3 and 7 each select a Cache bound to a table. A lookup
 * queries the database only on a miss. preload fills a cache from its whole table, and the
 * clearCache overloads drop entries. Each Cache keeps a forward and a reverse map in step, so an
 * entry can be removed by ID alone.
 */
package palio;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ElementByCodeCache {

    private final Instance instance;

    public Instance getInstance() {
        return instance;
    }


    public ElementByCodeCache(Instance instance) {
        this.instance = instance;
    }

    /**
     * Non-static so it can reach the outer class's database helpers and instance.
     */
    private class Cache {

        private final int elementType;
        private final String tableName;

        public int getElementType() {
            return elementType;
        }

        private final ConcurrentHashMap<String, Long> codeToId = new ConcurrentHashMap<String, Long>();
        private final ConcurrentHashMap<Long, String> idToCode = new ConcurrentHashMap<Long, String>();
        /**
         * Codes currently being fetched, guarded by its own monitor. Concurrent misses for the
         * same code wait for one database query instead of each issuing their own.
         */
        private final HashSet<String> askingCodes = new HashSet<String>();

        public String getTableName() {
            return tableName;
        }

        public Cache(int elementType, String tableName) {
            this.elementType = elementType;
            this.tableName = tableName;
        }

        public Long getElement(String code) throws PalioException {
            Long id = codeToId.get(code);
            if (id == null) {
                synchronized (askingCodes) {
                    // Waits while another thread loads this code, and an interrupt just resumes
                    // the wait. After waking, the map is checked again. If the other thread failed
                    // and left no entry, this thread claims the code itself.
                    while (askingCodes.contains(code)) {
                        try {
                            askingCodes.wait();
                        } catch (InterruptedException e) {
                            //nothing to do;
                        }
                    }
                    id = codeToId.get(code);
                    if (id == null)
                        askingCodes.add(code);
                }
                if (id == null) {
                    try {
                        // The query runs outside the lock, so lookups of other codes are not
                        // blocked. If it throws, nothing is cached, and the finally still releases
                        // the claim and wakes the waiters, which then try again themselves.
                        id = getElementByCodeFromDatabase(elementType, code);
                        codeToId.put(code, id);
                        idToCode.put(id, code);
                    } finally {
                        synchronized (askingCodes) {
                            askingCodes.remove(code);
                            askingCodes.notifyAll();
                        }
                    }
                }
            }
            return id;
        }

        public void preload() throws PalioException {
            // Each row holds the ID first and the code second, and rows with a null or empty code
            // are skipped. Existing entries are overwritten, but entries absent from the table are
            // not removed.
            List<Object[]> rows = getAllElementFromDatabase(elementType);
            for (Object[] row : rows) {
                Long id = (Long) row[0];
                String code = (String) row[1];
                if (code == null || code.length() == 0)
                    continue;
                codeToId.put(code, id);
                idToCode.put(id, code);
            }
        }

        public void clear(Long id) {
            // The reverse map supplies the code to drop; an ID that is not cached is ignored.
            String code = idToCode.remove(id);
            if (code != null)
                codeToId.remove(code);
        }

        public void clear(Set<Long> iDs) {
            for (Long id : iDs) {
                String code = idToCode.remove(id);
                if (code != null)
                    codeToId.remove(code);
            }
        }

        public void clear() {
            idToCode.clear();
            codeToId.clear();
        }
    }

    private final Cache directoryCache = new Cache(14, "P_TREE_TYPES");
    private final Cache objectCache = new Cache(2, "P_OBJECTS");
    private final Cache pageCache = new Cache(1, "P_PAGES");
    private final Cache mediaCache = new Cache(3, "P_MEDIA");
    private final Cache privCache = new Cache(7, "P_PRIVS");

    /**
     * Unknown types return null, so every public method throws NullPointerException for them. The
     * asserts compare the type only when assertions are enabled.
     */
    private Cache getCacheByElementType(int elemType) {
        switch (elemType) {
            case 14:
                return directoryCache;
            case 1:
                return pageCache;
            case 2:
                return objectCache;
            case 3:
                return mediaCache;
            case 7:
                return privCache;
            default:
                return null;
        }
    }

    public void clearCache(int elemType, Long ID) {
        Cache cache = getCacheByElementType(elemType);
        cache.clear(ID);
    }

    /**
     * The raw Set is passed to a loop typed on Long, so any element that is not a Long throws
     * ClassCastException.
     */
    public void clearCache(int elemType, Set IDs) {
        Cache cache = getCacheByElementType(elemType);
        assert elemType == cache.getElementType();
        cache.clear(IDs);
    }

    public void clearCache(int elemType) {
        Cache cache = getCacheByElementType(elemType);
        assert elemType == cache.getElementType();
        cache.clear();
    }

    public Long getElementByCode(int elemType, String code) throws PalioException {
        Cache cache = getCacheByElementType(elemType);
        assert elemType == cache.getElementType();
        return cache.getElement(code);
    }

    public void preload(int elemType) throws PalioException {
        Cache cache = getCacheByElementType(elemType);
        assert elemType == cache.getElementType();
        cache.preload();
    }

    /**
     * For type 1 this builds "select ID from P_PAGES where CODE = ?" with the code bound as a
     * parameter. A missing row throws, and getElement propagates that without caching, so the next
     * lookup of that code queries again.
     */
    private Long getElementByCodeFromDatabase(int elementType, String code) throws PalioException {
        StringBuilder buffer = new StringBuilder(45);
        buffer.append("select ID from ").append(getCacheByElementType(elementType).getTableName())
                .append(" where CODE = ?");
        Object[] row = instance.getPalioConnector().readLine(buffer.toString(), new Object[]{code});
        if (row == null)
            throw new PalioException("There is no such element: type = " + elementType + ", code = " + code);
        return (Long) row[0];
    }

    private LinkedList<Object[]> getAllElementFromDatabase(int elementType) throws PalioException {
        StringBuilder buffer = new StringBuilder(35);
        buffer.append("select ID, CODE from ");
        buffer.append(getCacheByElementType(elementType).getTableName());
        return instance.getPalioConnector().read(buffer.toString());
    }


    /**
     * Shortcuts exist for types 1, 2, 3 and 7; directories (14) are looked up only through
     * getElementByCode.
     */
    public Long getPage(String code) throws PalioException {
        return getElementByCode(1, code);
    }

    public Long getObject(String code) throws PalioException {
        return getElementByCode(2, code);
    }

    public Long getMedia(String code) throws PalioException {
        return getElementByCode(3, code);
    }

    public Long getPriv(String code) throws PalioException {
        return getElementByCode(7, code);
    }
}
