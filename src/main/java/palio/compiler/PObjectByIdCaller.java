package palio.compiler;

import palio.Instance;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Compiled call of another object by its ID, with compiled arguments; its result is printed by
 * PalioCompiler.execute.
 */
public class PObjectByIdCaller extends PObjectCaller {

	private final Long id;

	public PObjectByIdCaller(Long id, Object[] params, int pos) {
		super(params, pos);
		this.id = id;
	}

	public Long getID() {
		return id;
	}

	@Override
	protected PObject findObject(Instance instance) throws PalioException {
		return instance.getObject(id);
	}

	@Override
	protected Object getKey() {
		return id;
	}

	@Override
	public String toString() {
		return "#" + id;
	}
}
