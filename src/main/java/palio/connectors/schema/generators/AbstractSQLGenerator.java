package palio.connectors.schema.generators;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import palio.PalioException;
import palio.connectors.ConnectorExtractor;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * Writes the DDL of one database product into an {@link SQLBatch} and reads the schema of a live
 * database through JDBC metadata. The statements here follow standard SQL; each product's
 * generator supplies its column types and overrides the statements it spells differently.
 * </p>
 * <p>
 * Databases without sequences of their own keep them as rows of {@value #SEQUENCES_TABLE}
 * (NAME, VALUE holding the next value), which is what {@link SQLPalioConnector#getSequence} reads.
 * </p>
 * <hr>
 */
public abstract class AbstractSQLGenerator {
	/**
	 * Table holding the sequences of databases that have none of their own.
	 */
	public static final String SEQUENCES_TABLE = "P_SEQUENCES";

	/**
	 * SQL type of a column type.
	 * @param type Column type.
	 * @return SQL type, e.g. {@code varchar(50)}.
	 */
	protected abstract String getTypeSQL(TableColumnDataType type);

	/**
	 * SQL expression giving the current date and time.
	 * @return SQL expression.
	 */
	protected abstract String getCurrentTimestampSQL();


	/**
	 * Returns true if the database indexes the columns of every foreign key by itself, so no index
	 * has to be created for them.
	 * @return True if foreign keys are indexed by the database.
	 */
	public boolean indexesForeignKeys() {
		return false;
	}

	/**
	 * Clause ending CREATE TABLE (e.g. a tablespace).
	 * @return Clause, starting with a space, or an empty string.
	 */
	protected String getTableOptions() {
		return "";
	}

	/**
	 * Clause ending CREATE INDEX.
	 * @return Clause, starting with a space, or an empty string.
	 */
	protected String getIndexOptions() {
		return "";
	}

	/**
	 * Clause ending a primary or unique key constraint (for the index behind it).
	 * @return Clause, starting with a space, or an empty string.
	 */
	protected String getKeyIndexOptions() {
		return "";
	}

	/**
	 * Clause making a foreign key delete the referring rows with the referenced one.
	 * @return Clause, starting with a space.
	 */
	protected String getCascadeClause() {
		return " on delete cascade";
	}

	/**
	 * Name of a constraint or index as the database accepts it.
	 * @param name Name given by the schema.
	 * @return Name to use.
	 */
	protected String getObjectName(String name) {
		return name;
	}

	/**
	 * Nullability clause of a column definition.
	 * @param notNull True for a NOT NULL column.
	 * @return Clause, starting with a space, or an empty string.
	 */
	protected String getNullClause(boolean notNull) {
		return notNull ? " not null" : "";
	}

	/**
	 * SQL of a default value.
	 * @param defaultValue Default value (see {@link TableColumn#getDefaultValue()}).
	 * @return SQL expression or null for no default.
	 */
	protected String getDefaultSQL(Object defaultValue) {
		if (defaultValue == null || defaultValue == AutomaticScriptFactory.NO_DEFAULT)
			return null;
		if (defaultValue == AutomaticScriptFactory.NOW)
			return getCurrentTimestampSQL();
		return defaultValue.toString();
	}

	/**
	 * Column definition as in CREATE TABLE: name, type, default and nullability.
	 * @param column Column name.
	 * @param type Column type.
	 * @param defaultValue Default value.
	 * @param notNull True for a NOT NULL column.
	 * @return Column definition.
	 */
	protected String getColumnDefinition(String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
		StringBuilder definition = new StringBuilder(column).append(' ').append(getTypeSQL(type));
		String defaultSQL = getDefaultSQL(defaultValue);
		if (defaultSQL != null)
			definition.append(" default ").append(defaultSQL);
		return definition.append(getNullClause(notNull)).toString();
	}

	/**
	 * Creates a table with its columns and primary key, then adds its unique keys.
	 * @param batch Batch receiving the statements.
	 * @param table Table to create.
	 */
	public void createTable(SQLBatch batch, Table table) {
		StringBuilder sql = new StringBuilder("create table ").append(table.getName()).append(" (");
		boolean first = true;
		for (TableColumn column : table.getColumns()) {
			sql.append(first ? "\n\t" : ",\n\t");
			first = false;
			boolean notNull = column.isNotNull() || table.isPrimaryKeyColumn(column.getName());
			sql.append(getColumnDefinition(column.getName(), column.getDataType(), column.getDefaultValue(), notNull));
		}
		Table.Key primaryKey = table.getPrimaryKey();
		if (primaryKey != null) {
			sql.append(",\n\tconstraint ").append(getObjectName(primaryKey.getName())).append(" primary key (")
					.append(primaryKey.getColumnList()).append(')').append(getKeyIndexOptions());
		}
		sql.append("\n)").append(getTableOptions());
		batch.add(sql.toString());

		for (Table.Key uniqueKey : table.getUniqueKeys())
			alterTableAddUniqueKey(batch, table.getName(), uniqueKey.getName(), uniqueKey.getColumnList());
	}

	/**
	 * Adds a column to a table.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param column Column name.
	 * @param type Column type.
	 * @param defaultValue Default value.
	 * @param notNull True for a NOT NULL column.
	 */
	public void alterTableAddColumn(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		batch.add("alter table " + table + " add column " + getColumnDefinition(column, type, defaultValue, notNull));
	}

	/**
	 * Drops a column of a table.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param column Column name.
	 */
	public void alterTableDropColumn(SQLBatch batch, String table, String column) {
		batch.add("alter table " + table + " drop column " + column);
	}

	/**
	 * Makes a column NOT NULL or nullable, setting its default first when one is given.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param column Column name.
	 * @param type Column type (some databases restate it).
	 * @param defaultValue New default value, or null to leave the default as it is.
	 * @param notNull True for NOT NULL, false for nullable.
	 */
	public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		String defaultSQL = getDefaultSQL(defaultValue);
		if (defaultSQL != null)
			batch.add("alter table " + table + " alter column " + column + " set default " + defaultSQL);
		batch.add("alter table " + table + " alter column " + column + (notNull ? " set not null" : " drop not null"));
	}

	/**
	 * Changes the type of a column (used to widen it).
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param column Column name.
	 * @param type New column type.
	 * @param notNull Current nullability of the column, which is kept.
	 */
	public void alterTableModifyType(SQLBatch batch, String table, String column, TableColumnDataType type,
			boolean notNull) {
		batch.add("alter table " + table + " alter column " + column + " set data type " + getTypeSQL(type));
	}

	/**
	 * Adds a constraint to a table.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param type Kind of constraint.
	 * @param name Constraint name.
	 * @param columns Column list, e.g. {@code "A, B"}.
	 * @param reference For a foreign key the referenced table and columns, e.g. {@code "P_USERS (ID)"}.
	 */
	public void alterTableAddKey(SQLBatch batch, String table, ConstraintType type, String name, String columns,
			String reference) {
		switch (type) {
		case PrimaryKey:
			batch.add("alter table " + table + " add constraint " + getObjectName(name) + " primary key (" + columns + ")"
					+ getKeyIndexOptions());
			break;
		case UniqueKey:
			alterTableAddUniqueKey(batch, table, name, columns);
			break;
		case ForeingKey:
			alterTableAddForeignKey(batch, table, name, columns, reference, false);
			break;
		}
	}

	/**
	 * Adds a foreign key to a table.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param name Constraint name.
	 * @param columns Column list.
	 * @param reference Referenced table and columns, e.g. {@code "P_USERS (ID)"}.
	 */
	public void alterTableAddForeignKey(SQLBatch batch, String table, String name, String columns, String reference) {
		alterTableAddForeignKey(batch, table, name, columns, reference, false);
	}

	/**
	 * Adds a foreign key to a table.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param name Constraint name.
	 * @param columns Column list.
	 * @param reference Referenced table and columns, e.g. {@code "P_USERS (ID)"}.
	 * @param cascade True if deleting the referenced row deletes the referring rows.
	 */
	public void alterTableAddForeignKey(SQLBatch batch, String table, String name, String columns, String reference,
			boolean cascade) {
		batch.add("alter table " + table + " add constraint " + getObjectName(name) + " foreign key (" + columns
				+ ") references " + reference + (cascade ? getCascadeClause() : ""));
	}

	/**
	 * Adds a unique key to a table.
	 * @param batch Batch receiving the statements.
	 * @param table Table name.
	 * @param name Constraint name.
	 * @param columns Column list.
	 */
	public void alterTableAddUniqueKey(SQLBatch batch, String table, String name, String columns) {
		batch.add("alter table " + table + " add constraint " + getObjectName(name) + " unique (" + columns + ")"
				+ getKeyIndexOptions());
	}

	/**
	 * Creates an index.
	 * @param batch Batch receiving the statements.
	 * @param name Index name.
	 * @param table Table name.
	 * @param columns Column list.
	 */
	public void createIndex(SQLBatch batch, String name, String table, String columns) {
		batch.add("create index " + getObjectName(name) + " on " + table + " (" + columns + ")" + getIndexOptions());
	}

	/**
	 * Creates a sequence; without sequences of the database's own, its row in
	 * {@value #SEQUENCES_TABLE}.
	 * @param batch Batch receiving the statements.
	 * @param name Sequence name.
	 * @param start First value the sequence gives.
	 */
	public void createSequence(SQLBatch batch, String name, long start) {
		batch.add("insert into " + SEQUENCES_TABLE + " (NAME, VALUE) values ('" + name.replace("'", "''") + "', "
				+ start + ")");
	}

	/**
	 * Reads the schema of the connector's database: tables with their columns, keys and indexes,
	 * and sequences, as far as the filter includes them.
	 * @param connector Connector of the database.
	 * @param filter Tables and sequences to read.
	 * @return The schema as found.
	 * @throws PalioException If the database cannot be read.
	 */
	public DatabaseSchema scanDatabase(SQLPalioConnector connector, SQLScannerFilter filter) throws PalioException {
		Object pooled = ConnectorExtractor.getConnection(connector);
		try {
			return scanDatabase(ConnectorExtractor.getConnection(pooled), filter);
		} catch (SQLException ex) {
			throw new PalioException("Unable to scan the database: " + ex.getMessage(), ex);
		} finally {
			ConnectorExtractor.putConnection(pooled);
		}
	}

	/**
	 * Reads the schema of a database through JDBC metadata.
	 * @param connection Open connection.
	 * @param filter Tables and sequences to read.
	 * @return The schema as found.
	 * @throws SQLException If the database cannot be read.
	 */
	protected DatabaseSchema scanDatabase(Connection connection, SQLScannerFilter filter) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		String catalog = getScanCatalog(connection);
		String schema = getScanSchema(connection);
		String schemaPattern = schema != null ? escape(metaData, schema) : null;

		DatabaseSchema result = new DatabaseSchema();
		// Scanned tables with the names the database stores them under.
		Map<Table, String> storedNames = new LinkedHashMap<Table, String>();
		String sequencesTable = null;

		ResultSet tables = metaData.getTables(catalog, schemaPattern, "%", new String[]{"TABLE"});
		try {
			while (tables.next()) {
				String storedName = tables.getString("TABLE_NAME");
				String name = normalizeName(storedName);
				if (SEQUENCES_TABLE.equalsIgnoreCase(name))
					sequencesTable = storedName;
				if (filter.includeTable(name) && result.getTable(name) == null)
					storedNames.put(result.createTable(name), storedName);
			}
		} finally {
			tables.close();
		}

		for (Map.Entry<Table, String> entry : storedNames.entrySet()) {
			scanColumns(metaData, catalog, schemaPattern, entry.getValue(), entry.getKey());
			scanPrimaryKey(metaData, catalog, schema, entry.getValue(), entry.getKey());
			scanForeignKeys(metaData, catalog, schema, entry.getValue(), entry.getKey());
			scanIndexes(metaData, catalog, schema, entry.getValue(), entry.getKey());
		}
		scanSequences(connection, schema, sequencesTable, filter, result);
		result.updateReferences();
		return result;
	}

	/**
	 * Catalog scanned: the connection's current one.
	 * @param connection Open connection.
	 * @return Catalog or null for any.
	 */
	protected String getScanCatalog(Connection connection) {
		try {
			return connection.getCatalog();
		} catch (SQLException ex) {
			return null;
		}
	}

	/**
	 * Schema scanned: the connection's current one.
	 * @param connection Open connection.
	 * @return Schema or null for any.
	 */
	protected String getScanSchema(Connection connection) {
		try {
			return connection.getSchema();
		} catch (SQLException | AbstractMethodError ex) {
			// Drivers older than JDBC 4.1 have no getSchema().
			return null;
		}
	}

	/**
	 * Name of a table, column or key as reported by the scan.
	 * @param storedName Name stored by the database.
	 * @return Name to report.
	 */
	protected String normalizeName(String storedName) {
		return storedName;
	}

	/**
	 * Column type of a scanned column.
	 * @param sqlType JDBC type ({@link Types}).
	 * @param typeName Database type name.
	 * @param size Column size (length or precision).
	 * @param scale Decimal digits.
	 * @return Column type, or null for a type the schema cannot describe (the column is left out).
	 */
	protected TableColumnDataType getScannedType(int sqlType, String typeName, int size, int scale) {
		switch (sqlType) {
		case Types.VARCHAR:
		case Types.NVARCHAR:
			return size <= 0 || size >= 1000000 ? TableColumnDataType.clob() : TableColumnDataType.v(size);
		case Types.CHAR:
		case Types.NCHAR:
			return TableColumnDataType.c(size);
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return TableColumnDataType.clob();
		case Types.NUMERIC:
		case Types.DECIMAL:
			return TableColumnDataType.n(size > 0 ? size : 38, scale > 0 ? scale : 0);
		case Types.TINYINT:
			return TableColumnDataType.n(3);
		case Types.SMALLINT:
			return TableColumnDataType.n(5);
		case Types.INTEGER:
			return TableColumnDataType.n(10);
		case Types.BIGINT:
			return TableColumnDataType.n(19);
		case Types.DATE:
		case Types.TIMESTAMP:
			return TableColumnDataType.d();
		case Types.TIME:
			String lowerName = typeName != null ? typeName.toLowerCase(Locale.ENGLISH) : "";
			return lowerName.contains("tz") || lowerName.contains("time zone") ? TableColumnDataType.ttz() : TableColumnDataType.d();
		case Types.TIME_WITH_TIMEZONE:
			return TableColumnDataType.ttz();
		case Types.BOOLEAN:
		case Types.BIT:
			return TableColumnDataType.b();
		case Types.BINARY:
		case Types.VARBINARY:
			return size <= 0 || size >= 1000000 ? TableColumnDataType.blob() : TableColumnDataType.r(size);
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return TableColumnDataType.blob();
		default:
			return null;
		}
	}

	private void scanColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String storedName,
			Table table) throws SQLException {
		ResultSet columns = metaData.getColumns(catalog, schemaPattern, escape(metaData, storedName), "%");
		try {
			while (columns.next()) {
				// Read left to right: some drivers return COLUMN_DEF as a stream column.
				String tableName = columns.getString(3);
				String columnName = columns.getString(4);
				int sqlType = columns.getInt(5);
				String typeName = columns.getString(6);
				int size = columns.getInt(7);
				int scale = columns.getInt(9);
				int nullable = columns.getInt(11);
				String defaultValue = columns.getString(13);
				if (!storedName.equals(tableName))
					continue;
				TableColumnDataType type = getScannedType(sqlType, typeName, size, scale);
				if (type == null)
					continue;
				if (defaultValue != null) {
					defaultValue = defaultValue.trim();
					if (defaultValue.length() == 0 || "NULL".equalsIgnoreCase(defaultValue))
						defaultValue = null;
				}
				table.addColumn(normalizeName(columnName), type, nullable == DatabaseMetaData.columnNoNulls, defaultValue);
			}
		} finally {
			columns.close();
		}
	}

	private void scanPrimaryKey(DatabaseMetaData metaData, String catalog, String schema, String storedName,
			Table table) throws SQLException {
		TreeMap<Integer, String> keyColumns = new TreeMap<Integer, String>();
		String keyName = null;
		ResultSet keys = metaData.getPrimaryKeys(catalog, schema, storedName);
		try {
			while (keys.next()) {
				keyColumns.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
				keyName = keys.getString("PK_NAME");
			}
		} finally {
			keys.close();
		}
		List<TableColumn> columns = columns(table, keyColumns.values());
		if (columns != null && !columns.isEmpty())
			table.setPrimaryMultiKey(keyName != null ? normalizeName(keyName) : "PK_" + table.getName(),
					columns.toArray(new TableColumn[columns.size()]));
	}

	private void scanIndexes(DatabaseMetaData metaData, String catalog, String schema, String storedName,
			Table table) throws SQLException {
		Map<String, TreeMap<Integer, String>> indexColumns = new LinkedHashMap<String, TreeMap<Integer, String>>();
		Map<String, Boolean> unique = new LinkedHashMap<String, Boolean>();
		ResultSet indexes = metaData.getIndexInfo(catalog, schema, storedName, false, true);
		try {
			while (indexes.next()) {
				boolean nonUnique = indexes.getBoolean(4);
				String indexName = indexes.getString(6);
				short type = indexes.getShort(7);
				int position = indexes.getInt(8);
				String columnName = indexes.getString(9);
				if (indexName == null || type == DatabaseMetaData.tableIndexStatistic || columnName == null)
					continue;
				if (putAtPosition(indexColumns, indexName, position, columnName))
					unique.put(indexName, !nonUnique);
			}
		} finally {
			indexes.close();
		}
		for (Map.Entry<String, TreeMap<Integer, String>> entry : indexColumns.entrySet()) {
			List<TableColumn> columns = columns(table, entry.getValue().values());
			if (columns == null)
				continue;
			TableColumn[] array = columns.toArray(new TableColumn[columns.size()]);
			String name = normalizeName(entry.getKey());
			if (!unique.get(entry.getKey())) {
				// Indexes the database makes for its foreign keys are its own business.
				if (!indexesForeignKeys() || !isForeignKeyIndex(table, columns))
					table.addIndex(name, array);
			}
			else if (table.getPrimaryKey() == null || !table.getPrimaryKey().hasSameColumns(columns))
				table.addUniqueMultiKey(name, array);
		}
	}

	private void scanForeignKeys(DatabaseMetaData metaData, String catalog, String schema, String storedName,
			Table table) throws SQLException {
		Map<String, TreeMap<Integer, String[]>> keys = new LinkedHashMap<String, TreeMap<Integer, String[]>>();
		Map<String, Boolean> cascade = new LinkedHashMap<String, Boolean>();
		int unnamed = 0;
		String lastKey = null;
		ResultSet imported = metaData.getImportedKeys(catalog, schema, storedName);
		try {
			while (imported.next()) {
				String referencedTable = imported.getString(3);
				String referencedColumn = imported.getString(4);
				String column = imported.getString(8);
				int position = imported.getInt(9);
				int deleteRule = imported.getInt(11);
				String keyName = imported.getString(12);
				if (keyName == null) {
					// Unnamed keys: a new key starts at position 1.
					if (position == 1 || lastKey == null)
						unnamed++;
					keyName = "FK_" + table.getName() + '_' + unnamed;
				}
				lastKey = keyName;
				if (putAtPosition(keys, keyName, position, new String[]{column, referencedTable, referencedColumn}))
					cascade.put(keyName, deleteRule == DatabaseMetaData.importedKeyCascade);
			}
		} finally {
			imported.close();
		}
		for (Map.Entry<String, TreeMap<Integer, String[]>> entry : keys.entrySet()) {
			List<String> columnNames = new ArrayList<String>();
			List<String> referencedColumns = new ArrayList<String>();
			String referencedTable = null;
			for (String[] row : entry.getValue().values()) {
				columnNames.add(row[0]);
				referencedTable = normalizeName(row[1]);
				referencedColumns.add(normalizeName(row[2]));
			}
			List<TableColumn> columns = columns(table, columnNames);
			if (columns != null)
				table.addForeignKey(normalizeName(entry.getKey()), columns, referencedTable, referencedColumns,
						cascade.get(entry.getKey()));
		}
	}

	/**
	 * Reads the sequences: without sequences of the database's own, the rows of
	 * {@value #SEQUENCES_TABLE} when that table exists.
	 * @param connection Open connection.
	 * @param schema Schema scanned (null for any).
	 * @param sequencesTable Stored name of {@value #SEQUENCES_TABLE}, or null when it does not exist.
	 * @param filter Sequences to read.
	 * @param result Schema receiving the sequences.
	 * @throws SQLException If the database cannot be read.
	 */
	protected void scanSequences(Connection connection, String schema, String sequencesTable, SQLScannerFilter filter,
			DatabaseSchema result) throws SQLException {
		if (sequencesTable != null)
			readSequenceNames(connection, "select NAME from " + sequencesTable, null, filter, result);
	}

	/**
	 * Adds to the schema the sequence names a query returns in its first column.
	 * @param connection Open connection.
	 * @param query Query.
	 * @param parameter Value of the query's single parameter, or null when it has none.
	 * @param filter Sequences to read.
	 * @param result Schema receiving the sequences.
	 * @throws SQLException If the query fails.
	 */
	protected void readSequenceNames(Connection connection, String query, String parameter, SQLScannerFilter filter,
			DatabaseSchema result) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		try {
			if (parameter != null)
				statement.setString(1, parameter);
			ResultSet names = statement.executeQuery();
			try {
				while (names.next()) {
					String name = names.getString(1);
					if (name == null)
						continue;
					name = normalizeName(name.trim());
					if (filter.includeSequence(name))
						result.addSequence(name);
				}
			} finally {
				names.close();
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Puts a column of a key or index at its position among those of the key's name.
	 * @return True if it is the first column of that name.
	 */
	private static <T> boolean putAtPosition(Map<String, TreeMap<Integer, T>> groups, String name, int position, T value) {
		TreeMap<Integer, T> positions = groups.get(name);
		boolean first = positions == null;
		if (first) {
			positions = new TreeMap<Integer, T>();
			groups.put(name, positions);
		}
		positions.put(position, value);
		return first;
	}

	private static boolean isForeignKeyIndex(Table table, List<TableColumn> columns) {
		for (Table.ForeignKey foreignKey : table.getForeignKeys()) {
			if (foreignKey.getColumns().size() == columns.size() && foreignKey.startsWith(columns))
				return true;
		}
		return false;
	}

	/**
	 * Columns of the table with the given stored names, or null when one is missing.
	 */
	private List<TableColumn> columns(Table table, Iterable<String> storedNames) {
		List<TableColumn> result = new ArrayList<TableColumn>();
		for (String storedName : storedNames) {
			TableColumn column = table.getColumn(normalizeName(storedName));
			if (column == null)
				return null;
			result.add(column);
		}
		return result;
	}

	/**
	 * Escapes the wildcards of a name used as a metadata search pattern.
	 */
	private static String escape(DatabaseMetaData metaData, String name) throws SQLException {
		String escape = metaData.getSearchStringEscape();
		if (escape == null || escape.length() == 0)
			return name;
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}
}
