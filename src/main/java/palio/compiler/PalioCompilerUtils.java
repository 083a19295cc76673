package palio.compiler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import palio.Messages;
import palio.PalioException;

/**
 * Overload resolution for compiled calls: picks the public method of a class that fits the
 * classes of the arguments, with boxing and primitive widening as Method.invoke applies them.
 */
public final class PalioCompilerUtils {

	/** Primitive type of each wrapper class. */
	private static final Map<Class<?>, Class<?>> PRIMITIVES = new HashMap<Class<?>, Class<?>>();
	/** Wrapper class of each primitive type. */
	private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

	static {
		Class<?>[][] pairs = {
			{Boolean.class, boolean.class}, {Byte.class, byte.class}, {Short.class, short.class},
			{Character.class, char.class}, {Integer.class, int.class}, {Long.class, long.class},
			{Float.class, float.class}, {Double.class, double.class}, {Void.class, void.class}
		};
		for (Class<?>[] pair : pairs) {
			PRIMITIVES.put(pair[0], pair[1]);
			WRAPPERS.put(pair[1], pair[0]);
		}
	}

	/** Orders equally fitting methods the same way on every run. */
	private static final Comparator<Method> ORDER = new Comparator<Method>() {
		public int compare(Method m1, Method m2) {
			return m1.toString().compareTo(m2.toString());
		}
	};

	private PalioCompilerUtils() {
	}

	/**
	 * Finds the most specific public method of the class with the given name whose parameters
	 * accept the given argument classes. A null class stands for a null argument, which fits any
	 * parameter that is not primitive.
	 *
	 * @throws PalioException when no method fits
	 */
	public static Method matchMethod(Class clazz, String name, Class[] classes) throws PalioException {
		Method method = findMethod(clazz, name, classes, false, false);
		if (method == null)
			throw new PalioException(Messages.getLabel("Compiler.MethodInvocation") + describe(clazz, name, classes));
		return method;
	}

	/**
	 * Finds the method like matchMethod but returns null when none fits.
	 *
	 * @param loose when true, a parameter also fits an argument class that is one of its
	 *        supertypes, so that a value whose class is known only at run time (Object) may still
	 *        fit; MethodCaller then re-matches the overload with the run-time classes
	 * @param onlyStatic when true, instance methods are left out
	 */
	public static Method findMethod(Class clazz, String name, Class[] classes, boolean loose, boolean onlyStatic) {
		final int arity = classes != null ? classes.length : 0;
		List<Method> fitting = new ArrayList<Method>();
		for (Method method : clazz.getMethods()) {
			if (!method.getName().equals(name) || method.isBridge() || method.getDeclaringClass() == Object.class)
				continue;
			if (onlyStatic && !Modifier.isStatic(method.getModifiers()))
				continue;
			Class<?>[] params = method.getParameterTypes();
			if (params.length != arity)
				continue;
			boolean fits = true;
			for (int i = 0; i < arity && fits; i++)
				fits = fits(params[i], classes[i], loose);
			if (fits)
				fitting.add(method);
		}
		if (fitting.isEmpty())
			return null;
		Collections.sort(fitting, ORDER);
		// the method at least as specific as every other one
		for (Method candidate : fitting) {
			boolean best = true;
			for (Method other : fitting)
				if (!isAsSpecific(candidate, other)) {
					best = false;
					break;
				}
			if (best)
				return candidate;
		}
		// no single best one (e.g. null arguments): the one that accepts what every other accepts
		for (Method candidate : fitting) {
			boolean widest = true;
			for (Method other : fitting)
				if (!isAsSpecific(other, candidate)) {
					widest = false;
					break;
				}
			if (widest)
				return candidate;
		}
		return fitting.get(0);
	}

	/**
	 * Tells whether a value of class from may be passed to a parameter of class to by
	 * Method.invoke (assignment, unboxing, boxing or primitive widening).
	 */
	public static boolean isAssignable(Class<?> to, Class<?> from) {
		if (to.isAssignableFrom(from))
			return true;
		Class<?> toPrimitive = to.isPrimitive() ? to : null;
		Class<?> fromPrimitive = from.isPrimitive() ? from : PRIMITIVES.get(from);
		if (toPrimitive == null) {
			// a primitive value boxes to its wrapper only
			return from.isPrimitive() && to.isAssignableFrom(WRAPPERS.get(from));
		}
		if (fromPrimitive == null)
			return false;
		return widens(fromPrimitive, toPrimitive);
	}

	/** Wrapper class for a primitive type, the class itself otherwise. */
	public static Class<?> boxed(Class<?> clazz) {
		Class<?> wrapper = clazz.isPrimitive() ? WRAPPERS.get(clazz) : null;
		return wrapper != null ? wrapper : clazz;
	}

	private static boolean fits(Class<?> param, Class<?> arg, boolean loose) {
		if (arg == null)
			return !param.isPrimitive();
		if (isAssignable(param, arg))
			return true;
		// a value known only by a supertype may turn out to fit at run time
		return loose && !arg.isPrimitive() && arg.isAssignableFrom(boxed(param));
	}

	private static boolean isAsSpecific(Method m1, Method m2) {
		Class<?>[] p1 = m1.getParameterTypes();
		Class<?>[] p2 = m2.getParameterTypes();
		for (int i = 0; i < p1.length; i++)
			if (!isAssignable(p2[i], p1[i]))
				return false;
		return true;
	}

	private static boolean widens(Class<?> from, Class<?> to) {
		if (from == to)
			return true;
		if (from == byte.class)
			return to == short.class || to == int.class || to == long.class || to == float.class || to == double.class;
		if (from == short.class || from == char.class)
			return to == int.class || to == long.class || to == float.class || to == double.class;
		if (from == int.class)
			return to == long.class || to == float.class || to == double.class;
		if (from == long.class)
			return to == float.class || to == double.class;
		if (from == float.class)
			return to == double.class;
		return false;
	}

	/** Text such as "Logic.lesser(String,Long)" for messages. */
	public static String describe(Class clazz, String name, Class[] classes) {
		StringBuilder buf = new StringBuilder(64);
		if (clazz != null)
			buf.append(clazz.getSimpleName()).append('.');
		buf.append(name).append('(');
		if (classes != null)
			for (int i = 0; i < classes.length; i++) {
				if (i > 0)
					buf.append(',');
				buf.append(classes[i] != null ? classes[i].getSimpleName() : "null");
			}
		return buf.append(')').toString();
	}
}
