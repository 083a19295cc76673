package palio.connectors.schema;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * Hints used when a database is updated to a newer schema: what to write into the null values of
 * a column before it is made NOT NULL. Table and column names are compared case-insensitively.
 * </p>
 * <hr>
 */
public class SchemaUpdateHints {
	/**
	 * SQL expressions filling null values, by "TABLE.COLUMN" in upper case.
	 */
	private final Map<String, String> nullValueExpressions = new HashMap<String, String>();

	/**
	 * Before the column is altered to NOT NULL, its null values are set to the given expression.
	 * @param table Table name.
	 * @param column Column name.
	 * @param expression SQL expression (a literal such as 'N', or another column of the same row).
	 */
	public void updateNullValuesIfAlteringToNotNull(String table, String column, String expression) {
		nullValueExpressions.put(key(table, column), expression);
	}

	/**
	 * Expression filling the null values of a column made NOT NULL.
	 * @param table Table name.
	 * @param column Column name.
	 * @return SQL expression or null when there is no hint.
	 */
	public String getNullValuesExpression(String table, String column) {
		return nullValueExpressions.get(key(table, column));
	}

	private static String key(String table, String column) {
		return (table + '.' + column).toUpperCase(Locale.ENGLISH);
	}
}
