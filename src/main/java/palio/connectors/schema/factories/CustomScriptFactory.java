package palio.connectors.schema.factories;

import java.util.Map;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.Table;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.SQLScannerFilter;

/**
 * <p>
 * Factory generating database updates from automatically scanned database.
 * Scans the database of the {@link SQLPalioConnector} passed in constructor and uses it as the schema.
 * </p>
 * <hr>
 */
public class CustomScriptFactory extends AutomaticScriptFactory {

	/**
	 * Prefix of palio tables.
	 */
	private final String PALIO_TABLES_PREFIX = "P_";

	/**
	 * Prefix of designer tables.
	 */
	private final String DESIGNER_TABLES_PREFIX = "DS_";

	/**
	 * Schema automatically scanned from SQLConnector passed to the constructor.
	 */
	private final DatabaseSchema sourceSchema;

	/**
	 * Creates new instance of CustomScriptFactory.
	 * @param sourceConnector Source connector which database is scanned to extract its schema.
	 */
	public CustomScriptFactory(SQLPalioConnector sourceConnector) throws PalioException {
		// The database is scanned once, here. Later changes to the source database are not seen by
		// this factory.
		AbstractSQLGenerator generator = sourceConnector.getGenerator();
		// The filter includes every table and sequence, so the scanned schema also contains P_ and
		// DS_ objects. Excluding them is left to getSystemTableSkipScriptGenerationConfiguration.
		sourceSchema = generator.scanDatabase(sourceConnector, new SQLScannerFilter() {
			@Override
			public boolean includeTable(String tableName) {
				return true;
			}

			@Override
			public boolean includeSequence(String sequenceName) {
				return true;
			}
		});
	}

	/**
	 * Returns configuration skipping tables and sequences with Palio and Designer prefixes.
	 * @return Configuration skipping tables and sequences with Palio and Designer prefixes.
	 */
	public ScriptGenerationConfiguration getSystemTableSkipScriptGenerationConfiguration() {
		ScriptGenerationConfiguration result = new ScriptGenerationConfiguration();
		for (Map.Entry<String, Table> entry : sourceSchema.getTables().entrySet()) {
			String tableName = entry.getKey();
			// The prefix match is case-sensitive, so a name such as "p_items" is not skipped.
			if (tableName.startsWith(PALIO_TABLES_PREFIX) || tableName.startsWith(DESIGNER_TABLES_PREFIX)) {
				result.setTableSkipped(tableName, true);
			}
		}
		for (String sequenceName : sourceSchema.getSequences()) {
			if (sequenceName.startsWith(PALIO_TABLES_PREFIX) || sequenceName.startsWith(DESIGNER_TABLES_PREFIX)) {
				// Sequence names are recorded through the same table-skip setting, keyed by the
				// sequence name.
				result.setTableSkipped(sequenceName, true);
			}
		}
		return result;
	}

	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return new SchemaUpdateHints();
	}

	@Override
	protected DatabaseSchema createSchema(boolean utf8db, int toVersion) {
		// Every call returns the same scanned schema, whatever utf8db and toVersion are.
		return sourceSchema;
	}

	@Override
	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
		/* No content is inserted by this factory */
	}
}
