package palio.connectors.schema.generators;

/**
 * <p>
 * Chooses the tables and sequences that {@link AbstractSQLGenerator#scanDatabase} reads from a
 * database.
 * </p>
 * <hr>
 */
public interface SQLScannerFilter {
	/**
	 * Returns true if the table is to be scanned.
	 * @param tableName Table name as the scanner reports it.
	 * @return True to scan the table.
	 */
	boolean includeTable(String tableName);

	/**
	 * Returns true if the sequence is to be scanned.
	 * @param sequenceName Sequence name as the scanner reports it.
	 * @return True to scan the sequence.
	 */
	boolean includeSequence(String sequenceName);
}
