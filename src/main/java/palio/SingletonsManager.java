package palio;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one object per class, created on first request by the given factory and reused after.
 */
public class SingletonsManager {

    /**
     * Creates the single object of a class.
     */
    public interface SingletonsFactory {
        Object createInstance(Class<?> instanceClass) throws Exception;
    }

    private final SingletonsFactory factory;
    private final ConcurrentHashMap<Class<?>, Object> singletons = new ConcurrentHashMap<Class<?>, Object>();

    public SingletonsManager(SingletonsFactory factory) {
        this.factory = factory;
    }

    /**
     * Returns the object of the class, creating it on the first call.
     *
     * @throws IllegalStateException when the factory fails to create it
     */
    public <T> T getInstance(Class<T> singletonClass) {
        Object singleton = singletons.get(singletonClass);
        if (singleton == null) {
            // Creation is serialised so that two threads never build the same singleton.
            synchronized (this) {
                singleton = singletons.get(singletonClass);
                if (singleton == null) {
                    try {
                        singleton = factory.createInstance(singletonClass);
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot create singleton of " + singletonClass.getName(), e);
                    }
                    singletons.put(singletonClass, singleton);
                }
            }
        }
        return singletonClass.cast(singleton);
    }
}
