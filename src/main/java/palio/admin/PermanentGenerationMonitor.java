package palio.admin;

import java.util.Map;
import java.util.WeakHashMap;

import palio.Logger;

/**
 * Keeps track of the classes the server generates at run time (compiled Groovy objects), which
 * stay in the JVM's class area until their class loader is collected. Each traced class is held
 * weakly, so the count logged shows how many generated classes are still alive.
 */
public class PermanentGenerationMonitor {

    /** Name of the log the traces go to. */
    public static final String LOG_NAME = "permGenMonitor";

    private static final Map<Class<?>, Long> tracedClasses = new WeakHashMap<Class<?>, Long>();
    private static long tracedCount = 0;

    private PermanentGenerationMonitor() {
    }

    /**
     * Records a newly generated class and logs it (at debug level) with the number of generated
     * classes still loaded.
     */
    public static void traceClass(Class<?> generatedClass) {
        if (generatedClass == null) {
            return;
        }
        int alive;
        long traced;
        synchronized (tracedClasses) {
            tracedClasses.put(generatedClass, Long.valueOf(System.currentTimeMillis()));
            traced = ++tracedCount;
            alive = tracedClasses.size();
        }
        org.apache.log4j.Logger logger = Logger.getLogger(LOG_NAME);
        if (logger.isDebugEnabled()) {
            logger.debug("Generated class " + generatedClass.getName() + " (generated: " + traced + ", still loaded: " + alive + ")");
        }
    }
}
