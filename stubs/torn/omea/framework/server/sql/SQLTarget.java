/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.server.sql;

/**
 * Receiver of the SQL that writes objects to a database: statements, the parameter values of the
 * next statement, and LOB values written after all statements.
 */
public interface SQLTarget {
	/**
	 * A parameter value of the next statement given to addBatch, in the order of its question
	 * marks.
	 */
	void addQuestionValueToNextBatch(Object value);

	/**
	 * A statement; it takes the parameter values added since the previous statement.
	 */
	void addBatch(String sql);

	/**
	 * Writes data to the BLOB the select chooses, after all statements.
	 */
	void updateBlobAtEnd(String select, byte[] data);

	/**
	 * Writes data to the CLOB the select chooses, after all statements.
	 */
	void updateClobAtEnd(String select, String data);
}
