/*
 * Pairs argument values with their classes by index; toString needs a classes array at least as
 * long as objects whenever objects is non-null.
 */
package palio.compiler;

public class MethodParams {
	public final Object[] objects;
	public final Class[] classes;

	public MethodParams(Object[] objects, Class[] classes) {
		this.objects = objects;
		this.classes = classes;
	}

	@Override
	public String toString() {
		if (objects != null) {
			StringBuffer buf = new StringBuffer(1024);
			buf.append("PARAMS: (");
			for (int i=0; i < objects.length; i++) {
				buf.append(classes[i]);
				buf.append("::");
				buf.append(objects[i]);
				buf.append(" | ");
			}
			buf.append(")");
			return buf.toString();
		} else
			return "PARAMS: ()";
	}
}
