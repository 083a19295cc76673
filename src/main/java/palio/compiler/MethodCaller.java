/*
 * Wraps one reflective method call (target, Method, arguments and their classes) and keeps a
 * per-thread count of open try blocks that decides how failures are reported. invoke registers the
 * call as the actual one, then prepares the arguments with the inherited prepareParams. It hands
 * them to invoke0, which dispatches through Groovy or plain reflection and re-matches the overload
 * when the arguments do not fit. On failure invoke unwraps the exception and records or writes an
 * error depending on the try depth, then rethrows. enableTryHandling and disableTryHandling must
 * be called in pairs on the same thread.
 */
package palio.compiler;

import groovy.lang.GroovyObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.codehaus.groovy.runtime.InvokerHelper;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioException;
import palio.modules.Palio;
import palio.modules.core.Module;

/**
 * Container for real method call
 * 
 * Warning: Can execute code without any restriction
 */
public class MethodCaller extends ParamsContainer {
	
	/**
	 * Set on every invoke0 from module; getMethodSpec reads it, so details built before the first
	 * call carry no target prefix.
	 */
	private Object object;	// prepared call target
	private final Object module;	// raw call target
	/**
	 * Not final because invoke0 replaces it with the re-matched method after an argument mismatch,
	 * so later calls use the new overload directly.
	 */
	private Method method;
	
	private final Object[] params;	// array of parameters (normalized before executing)
	/**
	 * Overwritten in place during re-matching, so error details after a mismatch show runtime
	 * classes.
	 */
	private final Class[] classes;	// array of parameters (class for each params)
	
	public Method getMethod() {
		return method;
	}
	
	public Object[] getParams() {
		return params;
	}
	
	public Object getTarget() {
		return module;
	}
	
	public MethodCaller(Object module, Method method, Object[] params, Class[] classes, int pos) {
		super(pos);
		this.module = module;
		this.method = method;
		this.params = params;
		this.classes = classes;
	}
	
	public Class getReturnType() {
		return method.getReturnType();
	}
	
	
	
	// ------------------------ TRY/CATCH --------------------------
	
	private final static ThreadLocal<MyInt> tryHeapCounter = new ThreadLocal<MyInt>();
	
	/**
	 * The first call on a thread creates the counter at 1, and each later call adds one nesting
	 * level.
	 */
	public static void enableTryHandling() {
		MyInt counter = tryHeapCounter.get();
		if (counter == null) {
			tryHeapCounter.set(new MyInt(1));
		} else {
			if (counter.value < 0)
				Logger.fatal("For jPALIO developer: TryCounter1 in MethodCaller is < 0");
			counter.value++;
		}
	}
	
	/**
	 * Must follow enableTryHandling on the same thread, since only that method creates the
	 * counter.
	 */
	public static void disableTryHandling() {
		MyInt counter = tryHeapCounter.get();
		counter.value--;
		if (counter.value < 0)
			Logger.fatal("For jPALIO developer: TryCounter2 in MethodCaller is < 0");
	}
	
	/**
	 * True when at least one try level is open on this thread; used to suppress error display.
	 */
	private static boolean isTryHandled() {
		MyInt counter = tryHeapCounter.get();
		if (counter != null) {
			 if (counter.value < 0)
				Logger.fatal("For jPALIO developer: TryCounter3 in MethodCaller is < 0");
			return counter.value > 0;
		} else
			return false;
	}
	
	/**
	 * Returns 0 when try handling was never enabled on this thread.
	 */
	private static int getTryLevel() {
		MyInt counter = tryHeapCounter.get();
		if (counter != null) {
			 if (counter.value < 0)
				Logger.fatal("For jPALIO developer: TryCounter4 in MethodCaller is < 0");
			return counter.value;
		} else
			return 0;
	}
	// ------------------------ TRY/CATCH --------------------------
	

	private Object invoke0(Current current, Object[] params) throws PalioException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		object = prepareParam(module);
		// Groovy objects are dispatched by name through InvokerHelper, so Groovy resolves the
		// method; the Method only supplies the name.
		if (module instanceof GroovyObject) {
			return InvokerHelper.invokeMethod(object, method.getName(), params);
		} else {
			try {
				return method.invoke(object, params); // can throw ClassCastException
			} catch(ClassCastException | IllegalArgumentException e) {

				// nie da sie wykonac metody, bo parametry nie pasuja do definicji metody

				Class clazz;
				// Without a target instance (static call), the declaring class is looked up again
				// by name for matching.
				if (object != null)
					clazz = object.getClass();
				else {
					clazz = method.getDeclaringClass();
					String clazzName = clazz.getName();
					try {
						clazz = Class.forName(clazzName);
					} catch (ClassNotFoundException ex) {
						throw new PalioException("Can't find Class: " + clazzName, ex);
					}
				}
				String name = method.getName();

				// params pozostaja takie same, jednak trzeba znalezc nowa definicje metody

				if (params != null && params.length > 0)
					for (int i = 0; i < params.length; ++i) {
						Object param = params[i];
						if (param != null)
							classes[i] = param.getClass();
						else
							try {
								classes[i] = Class.forName(classes[i].getName());
							} catch (ClassNotFoundException ex) {
								throw new PalioException("Can't find Class: " + classes[i].getCanonicalName(), ex);
							}
					}

				// The new match is stored in the field; if this second invoke also fails, the
				// exception reaches invoke's handler.
				method = PalioCompilerUtils.matchMethod(clazz, name, classes);
				return method.invoke(object, params);
			}
 		}
	}

	public Object invoke() throws PalioException {
		final Current current = Instance.getCurrent();
		// Registered before the call, so error handling can find the current call.
		current.getObjectExecutionContext().setActual(this);
		// Errors are displayed only outside every try block.
		boolean display = !isTryHandled();
		boolean stack = true, withParams = true;
		Object[] params = this.prepareParams(this.params);
		try {
			return invoke0(current, params);
		} catch (Throwable ex) {
			// Unwrapping the reflective wrapper lets the checks below see the real exception.
			if (ex instanceof InvocationTargetException){
				Throwable targetEx = ((InvocationTargetException)ex).getTargetException();
				if (targetEx != null) ex = targetEx;
			}
			// return operator is passed on unchanged
			if (ex instanceof ReturnException) {
				throw (ReturnException)ex;
			}
			// SQL failures are written without a stack trace.
			if (ex instanceof SQLException) stack = false;
			if (ex instanceof PalioException) {
				// Unprintable exceptions skip both recording and logging.
				if (!((PalioException)ex).canPrint()) {
					throw (PalioException)ex;	// wyrzuc dalej - bez logowania
				}
				stack = ((PalioException)ex).enableStackTrace();
				withParams = ((PalioException)ex).printParams();
			}

			// At depth 0 the error is recorded and written; at depth 1 (inside one tryExecute) it
			// is only recorded; deeper levels record nothing here.
			int tryLevel = getTryLevel();
			if (tryLevel <= 1) {
				String details = getMethodDetails(params, withParams);
				String label = Messages.getLabel((ex instanceof IllegalArgumentException) ? "Error.WrongArgumentType" : "Error.MethodException");
				current.setLastException(ex, label, details);
				if (tryLevel == 0) {
					current.writeError(label, details, null, null, ex, null, stack, display);
				}
			}
			throw PalioException.putException(ex, false);
		}
	}

	/**
	 * Appends "{Type::value,...}" after the method spec, using each class's simple name and
	 * Palio.show of each value; the trailing comma is swapped for '}'.
	 */
	private String getMethodDetails(Object[] params, boolean withParams) {
		StringBuilder buf = new StringBuilder(512);
		getMethodSpec(buf);
		if (withParams && params != null && params.length > 0) {
			Object obj = null;
			Class clazz = null;
			buf.append("{");
			for (int i = 0; i < params.length; ++i) {
				obj = params[i];
				// A null or shorter classes array leaves the type prefix off the remaining values.
				if (classes != null && i < classes.length)
					clazz = classes[i];
				else
					clazz = null;
				if (clazz != null)
					buf.append(clazz.getSimpleName()).append("::");
				buf.append(Palio.show(obj));
				buf.append(',');
			}
			buf.setCharAt(buf.length() - 1, '}');
		}
		return buf.toString();
	}
	
	/**
	 * For example, a Module subclass Foo calling bar(String,int) yields
	 * "Foo.bar(java.lang.String,int)"; non-Module targets use the full class name.
	 */
	private void getMethodSpec(StringBuilder buf) {
		if (object != null) {
			if (object instanceof Module)
				buf.append(object.getClass().getSimpleName());
			else
				buf.append(object.getClass().getName());
			buf.append('.');
		}
		buf.append(getMethodName());
		buf.append('(');

		// parameters
		Class[] types = method.getParameterTypes();

		if (types != null && types.length > 0) {
			for (Class cl: types) {
				buf.append(cl.getName());
				buf.append(',');
			}
			buf.setCharAt(buf.length() - 1, ')');
		} else {
			buf.append(')');
		}
	}
	
	/**
	 * Shows the internal names condition and loop as the language's if and for.
	 */
	private String getMethodName() {
		String met = method.getName();
		if (met.equals("condition"))
			return "if";
		else if (met.equals("loop"))
			return "for";
		else
			return met;
	}
	
	@Override
	public String toString() {
		// Uses the stored, unprepared params and always includes values.
		return getMethodDetails(params, true);
	}
}
