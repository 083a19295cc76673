/*
 * Maps the portable column types to HSQLDB type names and builds HSQLDB statements for changing a
 * column's default and nullability. The other statements come from AbstractSQLGenerator, so only
 * these dialect details differ.
 */
package palio.connectors.schema.generators;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * SQL generator for HSQLDB 2. Sequences are rows of {@value AbstractSQLGenerator#SEQUENCES_TABLE},
 * as the connector reads them; foreign keys are indexed by the database itself.
 * </p>
 * <hr>
 */
public class HSQLDBGenerator extends AbstractSQLGenerator {

	public HSQLDBGenerator() {
	}

	@Override
	protected String getTypeSQL(TableColumnDataType type) {
		switch (type.getDataType()) {
		case TEXT_VARIABLE:
			return "varchar(" + type.getSize() + ")";
		case TEXT_FIXED:
			return "char(" + type.getSize() + ")";
		case TEXT_LARGE:
			return "clob";
		case NUMBER:
			// A zero scale leaves out the scale part: size 10 with scale 0 gives numeric(10), and
			// size 10 with scale 2 gives numeric(10, 2).
			return type.getScale() > 0 ? "numeric(" + type.getSize() + ", " + type.getScale() + ")"
					: "numeric(" + type.getSize() + ")";
		case DATE:
			return "timestamp";
		case BOOLEAN:
			return "boolean";
		case BINARY_LARGE:
			return "blob";
		case BINARY_VARIABLE:
			return "varbinary(" + type.getSize() + ")";
		case TIMETZ:
			return "time with time zone";
		default:
			// Any data type without a mapping fails here instead of producing incomplete SQL.
			throw new IllegalArgumentException("Unsupported column type: " + type.getDataType());
		}
	}

	@Override
	protected String getCurrentTimestampSQL() {
		return "current_timestamp";
	}

	@Override
	public boolean indexesForeignKeys() {
		return true;
	}

	@Override
	public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		String defaultSQL = getDefaultSQL(defaultValue);
		// The default statement is added only when getDefaultSQL returns a non-null value, and it
		// always comes before the nullability change.
		if (defaultSQL != null)
			batch.add("alter table " + table + " alter column " + column + " set default " + defaultSQL);
		// When notNull is false, "set null" removes the NOT NULL constraint from the column.
		batch.add("alter table " + table + " alter column " + column + (notNull ? " set not null" : " set null"));
	}
}
