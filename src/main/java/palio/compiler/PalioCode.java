/*
 * Wraps a compiled code list as Serializable; when a nested PalioCode is executed, its list is
 * run.
 */
package palio.compiler;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Container for parsed byte code.
 */
public final class PalioCode implements Serializable {
	private static final long serialVersionUID = -6624537096609255787L;
	
	public final LinkedList code;
	
	public PalioCode(LinkedList code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return code.toString();
	}
}
