package palio.connectors.schema.generators;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * SQL generator for Oracle. Tables go into the data tablespace and indexes (also those of primary
 * and unique keys) into the index tablespace, when these are given. Sequences are Oracle sequences.
 * </p>
 * <hr>
 */
public class OracleSQLGenerator extends AbstractSQLGenerator {
	/**
	 * Longest VARCHAR2 in bytes.
	 */
	private static final int MAX_VARCHAR = 4000;
	/**
	 * Longest RAW in bytes.
	 */
	private static final int MAX_RAW = 2000;
	/**
	 * Oracle's JDBC type of TIMESTAMP WITH TIME ZONE.
	 */
	private static final int ORACLE_TIMESTAMPTZ = -101;

	/**
	 * Tablespace of tables, or null for the user's default.
	 */
	private final String dataTablespace;
	/**
	 * Tablespace of indexes, or null for the user's default.
	 */
	private final String indexTablespace;

	/**
	 * @param dataTablespace Tablespace of tables, or null for the user's default.
	 * @param indexTablespace Tablespace of indexes, or null for the user's default.
	 */
	public OracleSQLGenerator(String dataTablespace, String indexTablespace) {
		this.dataTablespace = dataTablespace;
		this.indexTablespace = indexTablespace;
	}

	@Override
	protected String getTypeSQL(TableColumnDataType type) {
		switch (type.getDataType()) {
		case TEXT_VARIABLE:
			return type.getSize() > MAX_VARCHAR ? "CLOB" : "VARCHAR2(" + type.getSize() + ")";
		case TEXT_FIXED:
			return "CHAR(" + type.getSize() + ")";
		case TEXT_LARGE:
			return "CLOB";
		case NUMBER:
			return type.getScale() > 0 ? "NUMBER(" + type.getSize() + ", " + type.getScale() + ")"
					: "NUMBER(" + type.getSize() + ")";
		case DATE:
			return "DATE";
		case BOOLEAN:
			return "NUMBER(1)";
		case BINARY_LARGE:
			return "BLOB";
		case BINARY_VARIABLE:
			return type.getSize() > MAX_RAW ? "BLOB" : "RAW(" + type.getSize() + ")";
		case TIMETZ:
			return "TIMESTAMP WITH TIME ZONE";
		default:
			throw new IllegalArgumentException("Unsupported column type: " + type.getDataType());
		}
	}

	@Override
	protected String getCurrentTimestampSQL() {
		return "sysdate";
	}

	@Override
	protected String getTableOptions() {
		return dataTablespace != null ? " tablespace " + dataTablespace : "";
	}

	@Override
	protected String getIndexOptions() {
		return indexTablespace != null ? " tablespace " + indexTablespace : "";
	}

	@Override
	protected String getKeyIndexOptions() {
		return indexTablespace != null ? " using index tablespace " + indexTablespace : "";
	}

	@Override
	public void alterTableAddColumn(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		batch.add("alter table " + table + " add (" + getColumnDefinition(column, type, defaultValue, notNull) + ")");
	}

	@Override
	public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		String defaultSQL = getDefaultSQL(defaultValue);
		batch.add("alter table " + table + " modify (" + column + (defaultSQL != null ? " default " + defaultSQL : "")
				+ (notNull ? " not null" : " null") + ")");
	}

	@Override
	public void alterTableModifyType(SQLBatch batch, String table, String column, TableColumnDataType type,
			boolean notNull) {
		batch.add("alter table " + table + " modify (" + column + " " + getTypeSQL(type) + ")");
	}

	@Override
	public void createSequence(SQLBatch batch, String name, long start) {
		batch.add("create sequence " + name + " start with " + start + " increment by 1");
	}

	@Override
	protected String getScanCatalog(Connection connection) {
		return null;
	}

	@Override
	protected TableColumnDataType getScannedType(int sqlType, String typeName, int size, int scale) {
		if (sqlType == ORACLE_TIMESTAMPTZ || (typeName != null
				&& typeName.toUpperCase(Locale.ENGLISH).startsWith("TIMESTAMP") && typeName.toUpperCase(Locale.ENGLISH).contains("TIME ZONE")))
			return TableColumnDataType.ttz();
		return super.getScannedType(sqlType, typeName, size, scale);
	}

	@Override
	protected void scanSequences(Connection connection, String schema, String sequencesTable, SQLScannerFilter filter,
			DatabaseSchema result) throws SQLException {
		if (schema != null)
			readSequenceNames(connection, "select SEQUENCE_NAME from ALL_SEQUENCES where SEQUENCE_OWNER = ?", schema,
					filter, result);
		else
			readSequenceNames(connection, "select SEQUENCE_NAME from USER_SEQUENCES", null, filter, result);
	}
}
