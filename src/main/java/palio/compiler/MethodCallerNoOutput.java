package palio.compiler;

import java.lang.reflect.Method;

/**
 * Extension for MethodCaller with no output.
 * This class is used as a flag to eliminate execute to output stream
 */
public class MethodCallerNoOutput extends MethodCaller  {

	/**
	 * Adds no behaviour; PalioCompiler.execute checks this type to skip printing the call's
	 * result.
	 */
	public MethodCallerNoOutput(Object module, Method method, Object[] params, Class[] classes, int pos) {
		super(module, method, params, classes, pos);
	}
}
