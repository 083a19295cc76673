package palio.connectors.schema.generators;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * SQL generator for Sybase ASE. Columns state their nullability, since ASE makes them NOT NULL by
 * default. ASE has no ON DELETE CASCADE, so foreign keys are plain. Sequences are rows of
 * {@value AbstractSQLGenerator#SEQUENCES_TABLE}, as the connector reads them.
 * </p>
 * <hr>
 */
public class SybaseSQLGenerator extends TransactSQLGenerator {

	public SybaseSQLGenerator() {
	}

	@Override
	protected String getTypeSQL(TableColumnDataType type) {
		switch (type.getDataType()) {
		case TEXT_VARIABLE:
			return "VARCHAR(" + type.getSize() + ")";
		case TEXT_FIXED:
			return "CHAR(" + type.getSize() + ")";
		case TEXT_LARGE:
			return "TEXT";
		case NUMBER:
			return "NUMERIC(" + type.getSize() + ", " + type.getScale() + ")";
		case DATE:
			return "DATETIME";
		case BOOLEAN:
			// BIT columns cannot be nullable in ASE.
			return "TINYINT";
		case BINARY_LARGE:
			return "IMAGE";
		case BINARY_VARIABLE:
			return "VARBINARY(" + type.getSize() + ")";
		case TIMETZ:
			return "DATETIME";
		default:
			throw new IllegalArgumentException("Unsupported column type: " + type.getDataType());
		}
	}

	@Override
	protected String getNullClause(boolean notNull) {
		return notNull ? " not null" : " null";
	}

	@Override
	protected String getCascadeClause() {
		return "";
	}

	@Override
	public void alterTableDropColumn(SQLBatch batch, String table, String column) {
		batch.add("alter table " + table + " drop " + column);
	}

	@Override
	public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		String defaultSQL = getDefaultSQL(defaultValue);
		if (defaultSQL != null)
			batch.add("alter table " + table + " replace " + column + " default " + defaultSQL);
		alterTableModifyType(batch, table, column, type, notNull);
	}

	@Override
	public void alterTableModifyType(SQLBatch batch, String table, String column, TableColumnDataType type,
			boolean notNull) {
		batch.add("alter table " + table + " modify " + column + " " + getTypeSQL(type) + (notNull ? " not null" : " null"));
	}
}
