package palio.connectors.schema;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.SQLScannerFilter;

/**
 * <p>
 * Base of the script factories: a factory describes the schema a part of the system needs in a
 * given version and the rows it has to insert; the live update compares that schema with the
 * database as it is and produces the statements that bring the database up to it.
 * </p>
 * <hr>
 */
public abstract class AutomaticScriptFactory {
	/**
	 * Column default meaning the current date and time.
	 */
	public static final Object NOW = new Object() {
		@Override
		public String toString() {
			return "NOW";
		}
	};

	/**
	 * Column default stating that the column has no default value (the same as null).
	 */
	public static final Object NO_DEFAULT = new Object() {
		@Override
		public String toString() {
			return "NO_DEFAULT";
		}
	};

	/**
	 * Hints for an update from the given version.
	 * @param fromVersion Version of the database before the update.
	 * @return Hints, or null when none are needed.
	 */
	protected abstract SchemaUpdateHints createUpdateHints(int fromVersion);

	/**
	 * Schema of the given version.
	 * @param utf8DB True if the database stores text in UTF-8 (text columns are made wider).
	 * @param toVersion Version of the schema.
	 * @return The schema.
	 */
	protected abstract DatabaseSchema createSchema(boolean utf8DB, int toVersion);

	/**
	 * Inserts or updates the rows the schema needs, after its tables were created or updated.
	 * @param connector Connector of the database.
	 * @param fromVersion Version of the database before the update (-1 for a new database).
	 * @throws PalioException If a write fails.
	 */
	public abstract void insertContent(SQLConnector connector, int fromVersion) throws PalioException;

	/**
	 * Appends to the batch the statements that bring the connector's database to the schema of
	 * {@code toVersion}. The database is scanned and compared with the schema, so whatever is
	 * missing is added even when both versions are equal.
	 * @param connector Connector of the database (its generator writes the statements).
	 * @param batch Batch receiving the statements.
	 * @param utf8DB True if the database stores text in UTF-8.
	 * @param fromVersion Version of the database before the update.
	 * @param toVersion Version to update to.
	 * @param configuration Tables and sequences to leave untouched.
	 * @throws PalioException If the database cannot be scanned.
	 */
	public void generateLiveUpdateScript(SQLPalioConnector connector, SQLBatch batch, boolean utf8DB,
			int fromVersion, int toVersion, ScriptGenerationConfiguration configuration) throws PalioException {
		AbstractSQLGenerator generator = connector.getGenerator();
		final DatabaseSchema targetSchema = createSchema(utf8DB, toVersion);
		DatabaseSchema currentSchema = generator.scanDatabase(connector, new SQLScannerFilter() {
			@Override
			public boolean includeTable(String tableName) {
				return targetSchema.getTable(tableName) != null;
			}

			@Override
			public boolean includeSequence(String sequenceName) {
				return targetSchema.hasSequence(sequenceName);
			}
		});
		AutomaticScriptGenerator.generateUpdateScript(currentSchema, targetSchema, connector, generator, batch,
				createUpdateHints(fromVersion), configuration);
	}

	/**
	 * Sets a column of the row with the given key, inserting the row when there is none. Key and
	 * value are SQL expressions, so text values carry their own quotes.
	 * @param connector Connector of the database.
	 * @param table Table name.
	 * @param keyColumn Key column.
	 * @param keyExpression SQL expression of the key.
	 * @param column Column to set.
	 * @param valueExpression SQL expression of the value.
	 * @throws PalioException If a write fails.
	 */
	protected void insertOrUpdateIfExists(SQLConnector connector, String table, String keyColumn, String keyExpression,
			String column, String valueExpression) throws PalioException {
		Integer updated = connector.write("update " + table + " set " + column + " = " + valueExpression
				+ " where " + keyColumn + " = " + keyExpression);
		if (updated == null || updated.intValue() == 0) {
			connector.write("insert into " + table + " (" + keyColumn + ", " + column + ") values ("
					+ keyExpression + ", " + valueExpression + ")");
		}
	}
}
