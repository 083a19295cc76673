/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes the classes that one class loader sees, keeping one LocalPalioClassInfo per class.
 * Names are Java names as Class.getName gives them, primitive ones ("int", "void") included.
 * With a parent registry, a name is first looked up there.
 */
public class LocalPalioClassRegistry {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        Class<?>[] primitives = {boolean.class, byte.class, char.class, short.class, int.class, long.class,
                float.class, double.class, void.class};
        for (Class<?> primitive : primitives) {
            PRIMITIVES.put(primitive.getName(), primitive);
        }
    }

    private final ClassLoader classLoader;
    private final LocalPalioClassRegistry parent;
    private final ConcurrentHashMap<Class<?>, LocalPalioClassInfo> classes = new ConcurrentHashMap<Class<?>, LocalPalioClassInfo>();

    public LocalPalioClassRegistry(ClassLoader classLoader, LocalPalioClassRegistry parent) {
        this.classLoader = classLoader;
        this.parent = parent;
    }

    /**
     * The class of that name, or null when it cannot be found and required is false.
     *
     * @throws PalioClassRegistryException if it cannot be found and required is true
     */
    public LocalPalioClassInfo getClass(String name, boolean required) throws PalioClassRegistryException {
        if (parent != null) {
            LocalPalioClassInfo info = parent.getClass(name, false);
            if (info != null) {
                return info;
            }
        }
        Class<?> wrappedClass = PRIMITIVES.get(name);
        if (wrappedClass == null) {
            try {
                wrappedClass = Class.forName(name, false, classLoader);
            } catch (ClassNotFoundException e) {
                if (required) {
                    throw new PalioClassRegistryException("Unknown class: " + name);
                }
                return null;
            } catch (LinkageError e) {
                throw new PalioClassRegistryException("Cannot load class " + name + ": " + e);
            }
        }
        return getClass(wrappedClass);
    }

    public LocalPalioClassInfo getClass(Class<?> wrappedClass) throws PalioClassRegistryException {
        LocalPalioClassInfo info = classes.get(wrappedClass);
        if (info == null) {
            info = new LocalPalioClassInfo(wrappedClass);
            LocalPalioClassInfo known = classes.putIfAbsent(wrappedClass, info);
            if (known != null) {
                info = known;
            }
        }
        return info;
    }

    public List<LocalPalioClassInfo> getClasses(Class<?>[] wrappedClasses) throws PalioClassRegistryException {
        List<LocalPalioClassInfo> result = new ArrayList<LocalPalioClassInfo>(wrappedClasses.length);
        for (Class<?> wrappedClass : wrappedClasses) {
            result.add(getClass(wrappedClass));
        }
        return result;
    }
}
