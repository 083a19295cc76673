package palio.compiler;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Compiled call of another object by its ID, with compiled arguments; its result is printed by
 * PalioCompiler.execute.
 */
public class PObjectByIdCaller extends ParamsContainer {

	private final Long id;
	private final Object[] params;	// compiled arguments, or null when the call gives none

	public PObjectByIdCaller(Long id, Object[] params, int pos) {
		super(pos);
		this.id = id;
		this.params = params;
	}

	public Long getID() {
		return id;
	}

	public Object[] getParams() {
		return params;
	}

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
		PObject object = current.getInstance().getObject(id);
		if (object == null)
			throw new PalioException(Messages.getLabel("Error.NoObject"), id);
		return object.execute(args);
	}

	@Override
	public String toString() {
		return "#" + id;
	}
}
