package palio.compiler.groovy;

import groovy.lang.Binding;

import java.util.HashMap;
import java.util.Map;

import palio.Current;
import palio.Instance;

/**
 * Variables of a Groovy script object run as a page or called as an object: "params" (the
 * request parameters), "args" (the call arguments) and "out" (the writer of the page, so that
 * println in the script writes to the page).
 */
public class GroovyBinding extends Binding {

	/**
	 * @param requestParams request parameters (name to table of values), or null
	 * @param args arguments of the object call, or null
	 */
	public GroovyBinding(Map requestParams, Object[] args) {
		super();
		setVariable("params", requestParams != null ? requestParams : new HashMap());
		setVariable("args", args != null ? args : new Object[0]);
		Current current = Instance.getCurrent();
		// without a writer, println goes to System.out, which SystemOutputDispatcher redirects
		if (current != null && current.getWriter() != null)
			setVariable("out", current.getWriter());
	}
}
