/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes classes for remote users by name. Subclasses say how a class's description is
 * read; each one is read once and then kept.
 */
public abstract class RemotePalioClassRegistry {

    private final ConcurrentHashMap<String, RemotePalioClassInternalData> classes = new ConcurrentHashMap<String, RemotePalioClassInternalData>();

    protected abstract RemotePalioClassInternalData readClassInternalData(String className) throws PalioClassRegistryException;

    public RemotePalioClassInternalData getClassInternalData(String className) throws PalioClassRegistryException {
        RemotePalioClassInternalData data = classes.get(className);
        if (data == null) {
            data = readClassInternalData(className);
            RemotePalioClassInternalData known = classes.putIfAbsent(className, data);
            if (known != null) {
                data = known;
            }
        }
        return data;
    }
}
