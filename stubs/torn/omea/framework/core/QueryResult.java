/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The objects a query chose, read one after another.
 */
public class QueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<OmeaObject> objects;
	private int position = 0;

	public QueryResult(Collection<OmeaObject> objects) {
		this.objects = new ArrayList<OmeaObject>(objects);
	}

	public boolean hasNext() {
		return position < objects.size();
	}

	/**
	 * The next object; NoSuchElementException after the last.
	 */
	public OmeaObject next() {
		if (!hasNext()) throw new NoSuchElementException("No more objects in the query result");
		return objects.get(position++);
	}
}
