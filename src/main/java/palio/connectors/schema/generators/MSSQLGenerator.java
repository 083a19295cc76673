package palio.connectors.schema.generators;

import java.util.Locale;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * SQL generator for Microsoft SQL Server (2005 and later). Text is stored as Unicode (NVARCHAR).
 * Sequences are rows of {@value AbstractSQLGenerator#SEQUENCES_TABLE}, as the connector reads them.
 * </p>
 * <hr>
 */
public class MSSQLGenerator extends TransactSQLGenerator {
	/**
	 * Longest NVARCHAR in characters before NVARCHAR(MAX).
	 */
	private static final int MAX_NVARCHAR = 4000;
	/**
	 * Longest VARBINARY in bytes before VARBINARY(MAX).
	 */
	private static final int MAX_VARBINARY = 8000;

	public MSSQLGenerator() {
	}

	@Override
	protected String getTypeSQL(TableColumnDataType type) {
		switch (type.getDataType()) {
		case TEXT_VARIABLE:
			return type.getSize() > MAX_NVARCHAR ? "NVARCHAR(MAX)" : "NVARCHAR(" + type.getSize() + ")";
		case TEXT_FIXED:
			return "NCHAR(" + type.getSize() + ")";
		case TEXT_LARGE:
			return "NVARCHAR(MAX)";
		case NUMBER:
			return "NUMERIC(" + type.getSize() + ", " + type.getScale() + ")";
		case DATE:
			return "DATETIME";
		case BOOLEAN:
			return "BIT";
		case BINARY_LARGE:
			return "VARBINARY(MAX)";
		case BINARY_VARIABLE:
			return type.getSize() > MAX_VARBINARY ? "VARBINARY(MAX)" : "VARBINARY(" + type.getSize() + ")";
		case TIMETZ:
			return "DATETIMEOFFSET";
		default:
			throw new IllegalArgumentException("Unsupported column type: " + type.getDataType());
		}
	}

	@Override
	public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		String defaultSQL = getDefaultSQL(defaultValue);
		if (defaultSQL != null)
			batch.add("alter table " + table + " add default " + defaultSQL + " for " + column);
		alterTableModifyType(batch, table, column, type, notNull);
	}

	@Override
	public void alterTableModifyType(SQLBatch batch, String table, String column, TableColumnDataType type,
			boolean notNull) {
		// ALTER COLUMN restates the nullability, which would otherwise turn to NULL.
		batch.add("alter table " + table + " alter column " + column + " " + getTypeSQL(type)
				+ (notNull ? " not null" : " null"));
	}

	@Override
	protected TableColumnDataType getScannedType(int sqlType, String typeName, int size, int scale) {
		if (typeName != null && typeName.toLowerCase(Locale.ENGLISH).startsWith("datetimeoffset"))
			return TableColumnDataType.ttz();
		return super.getScannedType(sqlType, typeName, size, scale);
	}
}
