package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Ordered list of SQL statements making up a database script. Each statement is kept without its
 * terminating semicolon, so it can be passed to the JDBC driver as it is.
 * </p>
 * <hr>
 */
public class SQLBatch {
	/**
	 * Statements in execution order.
	 */
	private final List<String> sqls = new ArrayList<String>();

	/**
	 * Appends a statement to the script.
	 * @param sql SQL statement.
	 */
	public void add(String sql) {
		sqls.add(sql);
	}

	/**
	 * Removes every statement.
	 */
	public void clear() {
		sqls.clear();
	}

	/**
	 * Statements in execution order.
	 * @return Read-only list of statements.
	 */
	public List<String> getSqls() {
		return Collections.unmodifiableList(sqls);
	}

	/**
	 * The script as text, each statement ended with a semicolon and a line break.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (String sql : sqls) {
			builder.append(sql).append(";\n");
		}
		return builder.toString();
	}
}
