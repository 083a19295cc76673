/*
 * Stand-in for the maker's torn.dynamic library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls a public method of an object by its name. The method is chosen among those with the
 * name and as many parameters as there are arguments, whose parameters accept the arguments
 * (a null fits any object type, a wrapper fits its primitive); of several, the most specific
 * one is taken.
 */
public final class Dynamic {

    private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

    static {
        WRAPPERS.put(boolean.class, Boolean.class);
        WRAPPERS.put(byte.class, Byte.class);
        WRAPPERS.put(char.class, Character.class);
        WRAPPERS.put(short.class, Short.class);
        WRAPPERS.put(int.class, Integer.class);
        WRAPPERS.put(long.class, Long.class);
        WRAPPERS.put(float.class, Float.class);
        WRAPPERS.put(double.class, Double.class);
    }

    private Dynamic() {
    }

    public static Object invoke(Object target, String method) throws DynamicInvocationException {
        return invoke(target, method, new Object[0]);
    }

    public static Object invoke(Object target, String method, Object[] args) throws DynamicInvocationException {
        if (target == null) {
            throw new DynamicInvocationException("No target object for method " + method);
        }
        if (args == null) {
            args = new Object[0];
        }
        Method found = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && accepts(candidate.getParameterTypes(), args)
                    && (found == null || isMoreSpecific(candidate.getParameterTypes(), found.getParameterTypes()))) {
                found = candidate;
            }
        }
        if (found == null) {
            throw new DynamicInvocationException("No method " + target.getClass().getName() + '.' + method
                    + " for " + args.length + " argument(s) of the given types");
        }
        try {
            return found.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new DynamicInvocationException("Method " + method + " failed", e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new DynamicInvocationException("Cannot access method " + method, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !boxed(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> type) {
        return type.isPrimitive() ? WRAPPERS.get(type) : type;
    }

    private static boolean isMoreSpecific(Class<?>[] first, Class<?>[] second) {
        for (int i = 0; i < first.length; i++) {
            if (!boxed(second[i]).isAssignableFrom(boxed(first[i]))) {
                return false;
            }
        }
        return true;
    }
}
