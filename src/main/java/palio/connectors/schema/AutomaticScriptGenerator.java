package palio.connectors.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.generators.AbstractSQLGenerator;

/**
 * <p>
 * Writes the scripts that create a schema in a database or bring a database up to a schema. The
 * statements come from an {@link AbstractSQLGenerator}, so they are in the database's own dialect.
 * Order: tables (with their primary and unique keys, new columns and indexes), then sequences,
 * then foreign keys, so a key may refer to any table of the script.
 * </p>
 * <hr>
 */
public final class AutomaticScriptGenerator {

	private AutomaticScriptGenerator() {
	}

	/**
	 * Appends the statements creating every table and sequence of the schema that the database does
	 * not have yet. Tables that exist are left as they are.
	 * @param schema Schema to create.
	 * @param generator Generator of the database's dialect.
	 * @param batch Batch receiving the statements.
	 * @param existingSchema What the database already has, or null for an empty database.
	 * @param configuration Tables and sequences to leave untouched, or null.
	 * @throws PalioException Declared as for the update script; a create script reads nothing from the database.
	 */
	public static void generateCreateScript(DatabaseSchema schema, AbstractSQLGenerator generator, SQLBatch batch,
			DatabaseSchema existingSchema, ScriptGenerationConfiguration configuration) throws PalioException {
		generate(existingSchema, schema, null, generator, batch, null, configuration, false);
	}

	/**
	 * Appends the statements bringing the database from its current schema to the target schema:
	 * missing tables, columns, keys, indexes, sequences and foreign keys are added, columns too
	 * narrow are widened and nullability is changed to the target's. Nothing is dropped.
	 * @param currentSchema The database as scanned, or null for an empty database.
	 * @param targetSchema Schema to reach.
	 * @param connector Connector of the database, used to start a sequence added to a table that
	 *        already holds rows after its highest ID; null starts every sequence at 1.
	 * @param generator Generator of the database's dialect.
	 * @param batch Batch receiving the statements.
	 * @param hints Values for null cells of columns made NOT NULL, or null.
	 * @param configuration Tables and sequences to leave untouched, or null.
	 * @throws PalioException If the highest ID of a table cannot be read.
	 */
	public static void generateUpdateScript(DatabaseSchema currentSchema, DatabaseSchema targetSchema,
			SQLConnector connector, AbstractSQLGenerator generator, SQLBatch batch, SchemaUpdateHints hints,
			ScriptGenerationConfiguration configuration) throws PalioException {
		generate(currentSchema, targetSchema, connector, generator, batch, hints, configuration, true);
	}

	private static void generate(DatabaseSchema current, DatabaseSchema target, SQLConnector connector,
			AbstractSQLGenerator generator, SQLBatch batch, SchemaUpdateHints hints,
			ScriptGenerationConfiguration configuration, boolean alter) throws PalioException {
		// Tables taking part in the script, paired with what the database has (null when new).
		List<Table> tables = new ArrayList<Table>();
		List<Table> existing = new ArrayList<Table>();

		for (Table table : target.getTables().values()) {
			if (configuration != null && configuration.isTableSkipped(table.getName()))
				continue;
			Table currentTable = current != null ? current.getTable(table.getName()) : null;
			if (currentTable == null) {
				generator.createTable(batch, table);
			} else if (alter) {
				updateTable(table, currentTable, generator, batch, hints);
			} else {
				continue;
			}
			createIndexes(table, currentTable, generator, batch);
			tables.add(table);
			existing.add(currentTable);
		}

		for (String sequence : target.getSequences()) {
			// A sequence name may also be listed among the skipped tables.
			if (configuration != null
					&& (configuration.isSequenceSkipped(sequence) || configuration.isTableSkipped(sequence)))
				continue;
			if (current != null && current.hasSequence(sequence))
				continue;
			generator.createSequence(batch, sequence, sequenceStart(sequence, current, target, connector));
		}

		for (int i = 0; i < tables.size(); i++) {
			Table table = tables.get(i);
			Table currentTable = existing.get(i);
			for (Table.ForeignKey foreignKey : table.getForeignKeys()) {
				if (currentTable == null || !currentTable.hasForeignKey(foreignKey)) {
					generator.alterTableAddForeignKey(batch, table.getName(), foreignKey.getName(),
							foreignKey.getColumnList(), foreignKey.getReference(), foreignKey.isCascade());
				}
			}
		}
	}

	/**
	 * Adds the columns and keys the table lacks and adjusts the columns that differ.
	 */
	private static void updateTable(Table table, Table currentTable, AbstractSQLGenerator generator, SQLBatch batch,
			SchemaUpdateHints hints) {
		for (TableColumn column : table.getColumns()) {
			TableColumn currentColumn = currentTable.getColumn(column.getName());
			TableColumnDataType type = column.getDataType();
			boolean notNull = column.isNotNull() || table.isPrimaryKeyColumn(column.getName());
			String nullExpression = hints != null
					? hints.getNullValuesExpression(table.getName(), column.getName()) : null;

			if (currentColumn == null) {
				Object defaultValue = column.getDefaultValue();
				if (notNull && (defaultValue == null || defaultValue == AutomaticScriptFactory.NO_DEFAULT)) {
					// Existing rows get the hint's value before the column turns NOT NULL.
					generator.alterTableAddColumn(batch, table.getName(), column.getName(), type, null, false);
					if (nullExpression != null)
						batch.add(updateNullValues(table, column, nullExpression));
					generator.alterTableSetNotNull(batch, table.getName(), column.getName(), type, null, true);
				} else {
					generator.alterTableAddColumn(batch, table.getName(), column.getName(), type, defaultValue, notNull);
				}
				continue;
			}

			TableColumnDataType currentType = currentColumn.getDataType();
			if (!currentType.isCompatibleWith(type) && type.isCompatibleWith(currentType)) {
				// Widened only; a column of another kind is left as it is.
				generator.alterTableModifyType(batch, table.getName(), column.getName(), type,
						currentColumn.isNotNull());
			}

			if (notNull && !currentColumn.isNotNull()) {
				if (nullExpression != null)
					batch.add(updateNullValues(table, column, nullExpression));
				generator.alterTableSetNotNull(batch, table.getName(), column.getName(), type, null, true);
			} else if (!notNull && currentColumn.isNotNull() && !currentTable.isPrimaryKeyColumn(column.getName())) {
				generator.alterTableSetNotNull(batch, table.getName(), column.getName(), type, null, false);
			}
		}

		Table.Key primaryKey = table.getPrimaryKey();
		if (primaryKey != null && currentTable.getPrimaryKey() == null) {
			generator.alterTableAddKey(batch, table.getName(), ConstraintType.PrimaryKey, primaryKey.getName(),
					primaryKey.getColumnList(), null);
		}
		for (Table.Key uniqueKey : table.getUniqueKeys()) {
			if (!currentTable.hasUniqueKeyOn(uniqueKey.getColumns()))
				generator.alterTableAddUniqueKey(batch, table.getName(), uniqueKey.getName(), uniqueKey.getColumnList());
		}
	}

	/**
	 * Creates the table's indexes that the database lacks: the declared ones, and one per foreign
	 * key (named after it) whose columns lead no key or index, unless the database indexes foreign
	 * keys by itself.
	 */
	private static void createIndexes(Table table, Table currentTable, AbstractSQLGenerator generator, SQLBatch batch) {
		List<Table.Key> wanted = new ArrayList<Table.Key>(table.getIndexes());
		if (!generator.indexesForeignKeys()) {
			for (Table.ForeignKey foreignKey : table.getForeignKeys()) {
				if (!table.hasIndexOn(foreignKey.getColumns()) && !leads(wanted, foreignKey.getColumns()))
					wanted.add(foreignKey);
			}
		}
		for (Table.Key index : wanted) {
			if (currentTable == null || !currentTable.hasIndexOn(index.getColumns()))
				generator.createIndex(batch, index.getName(), table.getName(), index.getColumnList());
		}
	}

	private static boolean leads(List<Table.Key> keys, List<TableColumn> columns) {
		for (Table.Key key : keys) {
			if (key.startsWith(columns))
				return true;
		}
		return false;
	}

	private static String updateNullValues(Table table, TableColumn column, String expression) {
		return "update " + table.getName() + " set " + column.getName() + " = " + expression
				+ " where " + column.getName() + " is null";
	}

	/**
	 * First value of a new sequence: 1, or the highest ID + 1 when the sequence belongs to a table
	 * that already exists.
	 */
	private static long sequenceStart(String sequence, DatabaseSchema current, DatabaseSchema target,
			SQLConnector connector) throws PalioException {
		if (current == null || connector == null)
			return 1;
		Table owner = null;
		for (Table table : target.getTables().values()) {
			if (sequence.equalsIgnoreCase(table.getSequenceName()))
				owner = table;
		}
		if (owner == null && sequence.toUpperCase(Locale.ENGLISH).endsWith(DatabaseSchema.SEQUENCE_SUFFIX))
			owner = target.getTable(sequence.substring(0, sequence.length() - DatabaseSchema.SEQUENCE_SUFFIX.length()));
		Table existingTable = owner != null ? current.getTable(owner.getName()) : null;
		if (existingTable == null || existingTable.getColumn("ID") == null)
			return 1;
		Object[] row = connector.readLine("select max(ID) from " + existingTable.getName());
		if (row == null || row[0] == null)
			return 1;
		return ((Number) row[0]).longValue() + 1;
	}
}
