package palio.connectors.schema.generators;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * What the Transact-SQL databases (Microsoft SQL Server, Sybase ASE) spell alike: the current
 * time is getdate(), and ALTER TABLE adds a column without the word COLUMN.
 * </p>
 * <hr>
 */
public abstract class TransactSQLGenerator extends AbstractSQLGenerator {

	@Override
	protected String getCurrentTimestampSQL() {
		return "getdate()";
	}

	@Override
	public void alterTableAddColumn(SQLBatch batch, String table, String column, TableColumnDataType type,
			Object defaultValue, boolean notNull) {
		batch.add("alter table " + table + " add " + getColumnDefinition(column, type, defaultValue, notNull));
	}
}
