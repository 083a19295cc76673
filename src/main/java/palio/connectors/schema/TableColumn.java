package palio.connectors.schema;

/**
 * <p>
 * Column of a {@link Table}: name, data type, nullability and default value.
 * </p>
 * <hr>
 */
public class TableColumn {
	/**
	 * Table owning the column.
	 */
	private final Table table;
	/**
	 * Column name.
	 */
	private final String name;
	/**
	 * Data type.
	 */
	private final TableColumnDataType dataType;
	/**
	 * True if the column is NOT NULL.
	 */
	private final boolean notNull;
	/**
	 * Default value: null or {@link AutomaticScriptFactory#NO_DEFAULT} for none,
	 * {@link AutomaticScriptFactory#NOW} for the current time, a String holding an SQL expression or a
	 * number.
	 */
	private final Object defaultValue;

	TableColumn(Table table, String name, TableColumnDataType dataType, boolean notNull, Object defaultValue) {
		this.table = table;
		this.name = name;
		this.dataType = dataType;
		this.notNull = notNull;
		this.defaultValue = defaultValue;
	}

	/**
	 * Table owning the column.
	 * @return Table owning the column.
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * Column name.
	 * @return Column name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Data type.
	 * @return Data type.
	 */
	public TableColumnDataType getDataType() {
		return dataType;
	}

	/**
	 * Returns true if the column is NOT NULL.
	 * @return True if the column is NOT NULL.
	 */
	public boolean isNotNull() {
		return notNull;
	}

	/**
	 * Default value (see the field description).
	 * @return Default value or null.
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Puts the column into an index of its own.
	 * @param indexName Index name.
	 */
	public void setIndexName(String indexName) {
		table.addIndex(indexName, this);
	}

	@Override
	public String toString() {
		return table.getName() + '.' + name;
	}
}
