package palio.compiler;

import java.util.LinkedList;

import palio.PalioException;

/**
 * Base of the compiled items that take arguments (module calls, object calls): keeps the line and
 * column of the item in its source for error messages and evaluates the compiled arguments before
 * a call.
 */
public class ParamsContainer {

	private final int line;
	private final int column;

	/**
	 * @param pos offset of the item in the text being compiled, or -1 when it comes from no text;
	 *        the line and column are taken from the line breaks PalioCompiler.compileTag records
	 */
	public ParamsContainer(int pos) {
		if (pos < 0) {
			line = 0;
			column = 0;
		} else {
			LinkedList<Integer> lines = PalioCompiler._lines.get();
			int l = 1;
			int lastBreak = -1;
			if (lines != null)
				for (Integer brk : lines) {
					if (brk.intValue() >= pos)
						break;
					l++;
					lastBreak = brk.intValue();
				}
			line = l;
			column = pos - lastBreak;
		}
	}

	/** @return line of the item, counted from 1 (0 when it comes from no text) */
	public int getLine() {
		return line;
	}

	/** @return column of the item, counted from 1 (0 when it comes from no text) */
	public int getColumn() {
		return column;
	}

	/**
	 * Evaluates one compiled argument: a call gives its result, an array is evaluated element by
	 * element into a new array, anything else is a value already.
	 */
	protected Object prepareParam(Object param) throws PalioException {
		if (param instanceof MethodCaller)
			return ((MethodCaller) param).invoke();
		if (param instanceof PObjectCaller)
			return ((PObjectCaller) param).execute();
		if (param instanceof Object[])
			return prepareParams((Object[]) param);
		return param;
	}

	/** Evaluates the compiled arguments into a new array; null gives null. */
	protected Object[] prepareParams(Object[] params) throws PalioException {
		if (params == null)
			return null;
		Object[] prepared = new Object[params.length];
		for (int i = 0; i < params.length; i++)
			prepared[i] = prepareParam(params[i]);
		return prepared;
	}
}
