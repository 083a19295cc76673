/*
 * Holds buffered resources for a short time under sequential string ids. Each entry is removed by
 * its first get or by purge once it is older than five minutes. The constructor registers purge
 * with PalioServer together with the value 60000L. put, get, remove, clear and purge all
 * synchronize on the buffer object.
 */
package palio;

import java.util.Date;
import java.util.HashMap;

import palio.modules.Page;
import palio.pelements.buffered.PBufferedResource;

public class PBuffer {

    public PBuffer() {
        PalioServer.registerMethod(this,"purge",null,60000L);
    }

    public synchronized String put(PBufferedResource resource) {
        // The ids run "0", "1", "2" and so on. Once the counter passes Integer.MAX_VALUE they
        // continue from negative numbers.
        String id = String.valueOf(counter++);
        buffer.put(id,new POWrapper(resource));
        return id;
    }

    public int size() {
        return buffer.size();
    }

    public synchronized Object get(String id) {
        // Reading an entry also removes it, so each id can be read only once and a second get
        // returns null.
        POWrapper w = (POWrapper)buffer.remove(id);
        // wpis mógł już zostać usunięty przez purge()
        return w == null ? null : w.getObj();
    }

    public synchronized void remove(String id) {
        buffer.remove(id);
    }

    public synchronized void clear() {
        buffer.clear();
    }

    public String isEmpty() {
        if (buffer.isEmpty())
            return "Is empty";
        return "Is not empty";
    }

    private static final long decayTime = 300000L; // 5 * 60 * 1000 = 5 minut
    private HashMap buffer = new HashMap();
    private int counter = 0;

    public synchronized void purge() {
        POWrapper po;
        Object keys[];
        long now = System.currentTimeMillis();

        // Copies the keys first so that entries can be removed while looping without a
        // ConcurrentModificationException.
        keys = buffer.keySet().toArray();
        for (Object key:keys) {
            po = (POWrapper)buffer.get(key);
            // An entry is removed only when its age is strictly greater than 300000 ms. For
            // example, one added at time t survives a purge at t+300000 but not one at t+300001.
            if ( (po!=null) && (now-po.getAddTime().getTime()>decayTime) )
                buffer.remove(key);
        }
    }

    @Deprecated
    public static String bufURL (String idData) {
        return Page.bufURL(idData);
    }

    @Deprecated
    public static String bufURL (String idData, boolean forceAbsoluteURL) {
        return Page.bufURL(idData,Boolean.valueOf(forceAbsoluteURL));
    }

    /**
     * Records the time of wrapping, which is the moment put stores the entry; purge measures age
     * from that time.
     */
    class POWrapper {
        Date addTime = new Date();
        Object obj;

        public POWrapper(Object obj) {
            this.obj = obj;
        }

        public Date getAddTime() {
            return addTime;
        }

        public Object getObj() {
            return obj;
        }
    }

}
