package palio.connectors.schema.generators;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * SQL generator for DB2. Sequences are DB2 sequences. Unique keys are unique indexes, because a
 * DB2 unique constraint needs NOT NULL columns. Statements leaving a table in reorg-pending state
 * are followed by its REORG. On a UTF-8 (z/OS) database tables are created with CCSID UNICODE.
 * Without extended name lengths, constraint and index names longer than 18 characters are shortened.
 * </p>
 * <hr>
 */
public class DB2SQLGenerator extends AbstractSQLGenerator {
	/**
	 * Longest constraint or index name without extended name lengths.
	 */
	private static final int SHORT_NAME_LENGTH = 18;
	/**
	 * Longest VARCHAR in bytes.
	 */
	private static final int MAX_VARCHAR = 32672;

	/**
	 * True if the database accepts long constraint and index names.
	 */
	private final boolean tableLengthExtended;
	/**
	 * True if the database stores text in UTF-8.
	 */
	private final boolean utf8;

	/**
	 * @param tableLengthExtended True if the database accepts constraint and index names longer than 18
	 *        characters.
	 * @param utf8 True if the database stores text in UTF-8 (tables get CCSID UNICODE).
	 */
	public DB2SQLGenerator(boolean tableLengthExtended, boolean utf8) {
		this.tableLengthExtended = tableLengthExtended;
		this.utf8 = utf8;
	}

	@Override
	protected String getTypeSQL(TableColumnDataType type) {
		switch (type.getDataType()) {
		case TEXT_VARIABLE:
			return type.getSize() > MAX_VARCHAR ? "CLOB(1G)" : "VARCHAR(" + type.getSize() + ")";
		case TEXT_FIXED:
			return "CHAR(" + type.getSize() + ")";
		case TEXT_LARGE:
			return "CLOB(1G)";
		case NUMBER:
			return "DECIMAL(" + type.getSize() + ", " + type.getScale() + ")";
		case DATE:
			return "TIMESTAMP";
		case BOOLEAN:
			return "SMALLINT";
		case BINARY_LARGE:
			return "BLOB(1G)";
		case BINARY_VARIABLE:
			return "VARCHAR(" + type.getSize() + ") FOR BIT DATA";
		case TIMETZ:
			return "TIMESTAMP";
		default:
			throw new IllegalArgumentException("Unsupported column type: " + type.getDataType());
		}
	}

	@Override
	protected String getCurrentTimestampSQL() {
		return "CURRENT TIMESTAMP";
	}

	@Override
	protected String getTableOptions() {
		return utf8 ? " CCSID UNICODE" : "";
	}

	@Override
	protected String getObjectName(String name) {
		if (tableLengthExtended || name.length() <= SHORT_NAME_LENGTH)
			return name;
		// Prefix plus a hash of the whole name, so shortened names stay distinct.
		String hash = Integer.toHexString(name.toUpperCase(Locale.ENGLISH).hashCode());
		return name.substring(0, SHORT_NAME_LENGTH - hash.length() - 1) + '_' + hash;
	}

	@Override
	public void alterTableAddUniqueKey(SQLBatch batch, String table, String name, String columns) {
		batch.add("create unique index " + getObjectName(name) + " on " + table + " (" + columns + ")");
	}

	@Override
	public void alterTableDropColumn(SQLBatch batch, String table, String column) {
		super.alterTableDropColumn(batch, table, column);
		reorg(batch, table);
	}

	@Override
	public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		super.alterTableSetNotNull(batch, table, column, type, defaultValue, notNull);
		reorg(batch, table);
	}

	@Override
	public void alterTableModifyType(SQLBatch batch, String table, String column, TableColumnDataType type,
			boolean notNull) {
		super.alterTableModifyType(batch, table, column, type, notNull);
		reorg(batch, table);
	}

	@Override
	public void createSequence(SQLBatch batch, String name, long start) {
		batch.add("create sequence " + name + " as bigint start with " + start + " increment by 1 no cycle");
	}

	@Override
	protected void scanSequences(Connection connection, String schema, String sequencesTable, SQLScannerFilter filter,
			DatabaseSchema result) throws SQLException {
		readSequenceNames(connection, "select SEQNAME from SYSCAT.SEQUENCES where SEQSCHEMA = "
				+ (schema != null ? "?" : "CURRENT SCHEMA") + " and SEQTYPE = 'S'", schema, filter, result);
	}

	/**
	 * Reorganizes a table left in reorg-pending state by an ALTER TABLE.
	 */
	private static void reorg(SQLBatch batch, String table) {
		batch.add("call SYSPROC.ADMIN_CMD('REORG TABLE " + table + "')");
	}
}
