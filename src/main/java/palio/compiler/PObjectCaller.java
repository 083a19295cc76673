package palio.compiler;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Compiled call of another object, with compiled arguments; its result is printed by
 * PalioCompiler.execute. The subclasses name the object by its ID or by its code.
 */
public abstract class PObjectCaller extends ParamsContainer {

	private final Object[] params;	// compiled arguments, or null when the call gives none

	protected PObjectCaller(Object[] params, int pos) {
		super(pos);
		this.params = params;
	}

	public Object[] getParams() {
		return params;
	}

	/** The called object, or null when the instance has none. */
	protected abstract PObject findObject(Instance instance) throws PalioException;

	/** The ID or code the call names, for the error when there is no such object. */
	protected abstract Object getKey();

	/**
	 * Runs the object with the evaluated arguments and returns its returned value. An exit of the
	 * called object is thrown on as a ReturnException.
	 */
	public Object execute() throws PalioException {
		Current current = Instance.getCurrent();
		current.counterCheck();
		Object[] args = prepareParams(params);
		// set after the arguments ran, so the stack of an error in the called object points here
		ObjectExecutionContext context = current.getObjectExecutionContext();
		if (context != null)
			context.setActual(this);
		PObject object = findObject(current.getInstance());
		if (object == null)
			throw new PalioException(Messages.getLabel("Error.NoObject"), getKey());
		return object.execute(args);
	}
}
