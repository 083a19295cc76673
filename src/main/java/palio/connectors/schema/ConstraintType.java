package palio.connectors.schema;

/**
 * <p>
 * Kind of a table constraint added by the SQL generators.
 * </p>
 * <hr>
 */
public enum ConstraintType {
	/**
	 * Primary key of a table.
	 */
	PrimaryKey,

	/**
	 * Foreign key referring to a key of another table (the name keeps its historical spelling).
	 */
	ForeingKey,

	/**
	 * Unique key.
	 */
	UniqueKey
}
