package palio.compiler;

import palio.Instance;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Compiled call of another object by its code, with compiled arguments; its result is printed by
 * PalioCompiler.execute. The code is looked up on every call, so the object may be created after
 * the caller was compiled.
 */
public class PObjectByCodeCaller extends PObjectCaller {

	private final String code;

	public PObjectByCodeCaller(String code, Object[] params, int pos) {
		super(params, pos);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	protected PObject findObject(Instance instance) throws PalioException {
		return instance.getObject(code);
	}

	@Override
	protected Object getKey() {
		return code;
	}

	@Override
	public String toString() {
		return "#\"" + code + '"';
	}
}
