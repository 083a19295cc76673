package palio.connectors.schema.generators;

import java.util.Locale;

import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * SQL generator for PostgreSQL. Sequences are rows of {@value AbstractSQLGenerator#SEQUENCES_TABLE},
 * as the connector reads them. Names created without quotes are stored in lower case; the scan
 * reports them in upper case, as the schemas write them.
 * </p>
 * <hr>
 */
public class PostgreSQLGenerator extends AbstractSQLGenerator {

	public PostgreSQLGenerator() {
	}

	@Override
	protected String getTypeSQL(TableColumnDataType type) {
		switch (type.getDataType()) {
		case TEXT_VARIABLE:
			return "varchar(" + type.getSize() + ")";
		case TEXT_FIXED:
			return "char(" + type.getSize() + ")";
		case TEXT_LARGE:
			return "text";
		case NUMBER:
			return type.getScale() > 0 ? "numeric(" + type.getSize() + ", " + type.getScale() + ")"
					: "numeric(" + type.getSize() + ")";
		case DATE:
			return "timestamp";
		case BOOLEAN:
			return "boolean";
		case BINARY_LARGE:
		case BINARY_VARIABLE:
			return "bytea";
		case TIMETZ:
			return "time with time zone";
		default:
			throw new IllegalArgumentException("Unsupported column type: " + type.getDataType());
		}
	}

	@Override
	protected String getCurrentTimestampSQL() {
		return "current_timestamp";
	}

	@Override
	protected String normalizeName(String storedName) {
		return storedName.equals(storedName.toLowerCase(Locale.ENGLISH)) ? storedName.toUpperCase(Locale.ENGLISH)
				: storedName;
	}
}
