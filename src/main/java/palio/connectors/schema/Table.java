package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Table of a {@link DatabaseSchema}: its columns, primary key, unique keys, foreign keys and
 * indexes. Column names are looked up case-insensitively.
 * </p>
 * <hr>
 */
public class Table {

	/**
	 * Named key or index over one or more columns of the table.
	 */
	public static class Key {
		private final String name;
		private final List<TableColumn> columns;

		Key(String name, List<TableColumn> columns) {
			this.name = name;
			this.columns = Collections.unmodifiableList(new ArrayList<TableColumn>(columns));
		}

		/**
		 * Key name.
		 * @return Key name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Columns in key order.
		 * @return Columns in key order.
		 */
		public List<TableColumn> getColumns() {
			return columns;
		}

		/**
		 * Column names joined with ", ", as they appear in a column list of SQL.
		 * @return Column list.
		 */
		public String getColumnList() {
			StringBuilder builder = new StringBuilder();
			for (TableColumn column : columns) {
				if (builder.length() > 0)
					builder.append(", ");
				builder.append(column.getName());
			}
			return builder.toString();
		}

		/**
		 * Returns true if the key has the given columns in any order (names compared
		 * case-insensitively).
		 * @param other Columns.
		 * @return True if the key has the same columns.
		 */
		public boolean hasSameColumns(List<TableColumn> other) {
			if (other.size() != columns.size())
				return false;
			for (TableColumn column : other) {
				if (indexOf(columns, column.getName()) < 0)
					return false;
			}
			return true;
		}

		/**
		 * Returns true if the key starts with the given columns in their order.
		 * @param other Columns.
		 * @return True if the given columns lead the key.
		 */
		public boolean startsWith(List<TableColumn> other) {
			if (other.size() > columns.size())
				return false;
			for (int i = 0; i < other.size(); i++) {
				if (!columns.get(i).getName().equalsIgnoreCase(other.get(i).getName()))
					return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return name + " (" + getColumnList() + ')';
		}
	}

	/**
	 * Foreign key: columns of this table referring to columns of another (or the same) table.
	 */
	public static class ForeignKey extends Key {
		private String referencedTableName;
		private Table referencedTable;
		private final List<String> referencedColumns;
		private final boolean cascade;

		ForeignKey(String name, List<TableColumn> columns, String referencedTableName, Table referencedTable,
				List<String> referencedColumns, boolean cascade) {
			super(name, columns);
			this.referencedTableName = referencedTableName;
			this.referencedTable = referencedTable;
			this.referencedColumns = Collections.unmodifiableList(new ArrayList<String>(referencedColumns));
			this.cascade = cascade;
		}

		/**
		 * Name of the referenced table.
		 * @return Name of the referenced table.
		 */
		public String getReferencedTableName() {
			return referencedTable != null ? referencedTable.getName() : referencedTableName;
		}

		/**
		 * Referenced table when it belongs to the same schema (see
		 * {@link DatabaseSchema#updateReferences()}), otherwise null.
		 * @return Referenced table or null.
		 */
		public Table getReferencedTable() {
			return referencedTable;
		}

		/**
		 * Referenced column names in key order.
		 * @return Referenced column names.
		 */
		public List<String> getReferencedColumns() {
			return referencedColumns;
		}

		/**
		 * The reference as written after REFERENCES in SQL, e.g. {@code P_USERS (ID)}.
		 * @return Referenced table with its column list.
		 */
		public String getReference() {
			StringBuilder builder = new StringBuilder(getReferencedTableName()).append(" (");
			for (int i = 0; i < referencedColumns.size(); i++) {
				if (i > 0)
					builder.append(", ");
				builder.append(referencedColumns.get(i));
			}
			return builder.append(')').toString();
		}

		/**
		 * Returns true if deleting a referenced row deletes the referring rows (ON DELETE CASCADE).
		 * @return True for ON DELETE CASCADE.
		 */
		public boolean isCascade() {
			return cascade;
		}

		void resolve(Table table) {
			referencedTable = table;
			referencedTableName = table.getName();
		}
	}

	/**
	 * Table name.
	 */
	private final String name;
	/**
	 * Name of the table's sequence, or null when the table has none.
	 */
	private final String sequenceName;
	private final List<TableColumn> columns = new ArrayList<TableColumn>();
	private Key primaryKey;
	private final List<Key> uniqueKeys = new ArrayList<Key>();
	private final List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
	private final List<Key> indexes = new ArrayList<Key>();

	Table(String name, String sequenceName) {
		this.name = name;
		this.sequenceName = sequenceName;
	}

	/**
	 * Table name.
	 * @return Table name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Name of the sequence giving the table's ids, or null when it has none.
	 * @return Sequence name or null.
	 */
	public String getSequenceName() {
		return sequenceName;
	}

	/**
	 * Adds a column.
	 * @param name Column name.
	 * @param type Data type.
	 * @param notNull True for a NOT NULL column.
	 * @param defaultValue Default value: null or {@link AutomaticScriptFactory#NO_DEFAULT} for none,
	 *        {@link AutomaticScriptFactory#NOW}, an SQL expression or a number.
	 * @return The column.
	 */
	public TableColumn addColumn(String name, TableColumnDataType type, boolean notNull, Object defaultValue) {
		TableColumn column = new TableColumn(this, name, type, notNull, defaultValue);
		columns.add(column);
		return column;
	}

	/**
	 * Adds a NOT NULL column making up the primary key.
	 * @param name Column name.
	 * @param type Data type.
	 * @param primaryKeyName Name of the primary key constraint.
	 * @return The column.
	 */
	public TableColumn addPrimaryColumn(String name, TableColumnDataType type, String primaryKeyName) {
		TableColumn column = addColumn(name, type, true, null);
		setPrimaryMultiKey(primaryKeyName, column);
		return column;
	}

	/**
	 * Adds a NOT NULL column with a unique key of its own.
	 * @param name Column name.
	 * @param type Data type.
	 * @param uniqueKeyName Name of the unique key constraint.
	 * @return The column.
	 */
	public TableColumn addUniqueColumn(String name, TableColumnDataType type, String uniqueKeyName) {
		TableColumn column = addColumn(name, type, true, null);
		addUniqueMultiKey(uniqueKeyName, column);
		return column;
	}

	/**
	 * Adds a nullable column referring to the primary key of this table (the parent row).
	 * @param name Column name.
	 * @param type Data type.
	 * @param foreignKeyName Name of the foreign key constraint.
	 * @return The column.
	 */
	public TableColumn addParentColumn(String name, TableColumnDataType type, String foreignKeyName) {
		TableColumn column = addColumn(name, type, false, null);
		foreignKeys.add(new ForeignKey(foreignKeyName, Collections.singletonList(column), this.name, this,
				primaryKeyColumnNames(this), false));
		return column;
	}

	/**
	 * Adds a column referring to a column of a table given by name.
	 * @param name Column name.
	 * @param type Data type.
	 * @param foreignKeyName Name of the foreign key constraint.
	 * @param referencedTable Name of the referenced table.
	 * @param referencedColumn Referenced column.
	 * @param notNull True for a NOT NULL column.
	 * @param cascade True if deleting the referenced row deletes this row.
	 * @return The column.
	 */
	public TableColumn addForeignColumn(String name, TableColumnDataType type, String foreignKeyName,
			String referencedTable, String referencedColumn, boolean notNull, boolean cascade) {
		return addForeignColumn(name, type, foreignKeyName, referencedTable, referencedColumn, notNull, cascade, null);
	}

	/**
	 * Adds a column with a default value referring to a column of a table given by name.
	 * @param name Column name.
	 * @param type Data type.
	 * @param foreignKeyName Name of the foreign key constraint.
	 * @param referencedTable Name of the referenced table.
	 * @param referencedColumn Referenced column.
	 * @param notNull True for a NOT NULL column.
	 * @param defaultValue Default value (as in {@link #addColumn}).
	 * @return The column.
	 */
	public TableColumn addForeignColumn(String name, TableColumnDataType type, String foreignKeyName,
			String referencedTable, String referencedColumn, boolean notNull, Object defaultValue) {
		return addForeignColumn(name, type, foreignKeyName, referencedTable, referencedColumn, notNull, false, defaultValue);
	}

	/**
	 * Adds a column referring to the primary key of the given table.
	 * @param name Column name.
	 * @param type Data type.
	 * @param foreignKeyName Name of the foreign key constraint.
	 * @param referencedTable Referenced table.
	 * @param notNull True for a NOT NULL column.
	 * @param cascade True if deleting the referenced row deletes this row.
	 * @return The column.
	 */
	public TableColumn addForeignColumn(String name, TableColumnDataType type, String foreignKeyName,
			Table referencedTable, boolean notNull, boolean cascade) {
		TableColumn column = addColumn(name, type, notNull, null);
		foreignKeys.add(new ForeignKey(foreignKeyName, Collections.singletonList(column), referencedTable.getName(),
				referencedTable, primaryKeyColumnNames(referencedTable), cascade));
		return column;
	}

	private TableColumn addForeignColumn(String name, TableColumnDataType type, String foreignKeyName,
			String referencedTable, String referencedColumn, boolean notNull, boolean cascade, Object defaultValue) {
		TableColumn column = addColumn(name, type, notNull, defaultValue);
		foreignKeys.add(new ForeignKey(foreignKeyName, Collections.singletonList(column), referencedTable, null,
				Collections.singletonList(referencedColumn), cascade));
		return column;
	}

	/**
	 * Adds a foreign key over any number of columns (used by the database scanner).
	 * @param name Constraint name.
	 * @param keyColumns Columns of this table.
	 * @param referencedTable Name of the referenced table.
	 * @param referencedColumns Referenced columns in key order.
	 * @param cascade True for ON DELETE CASCADE.
	 */
	public void addForeignKey(String name, List<TableColumn> keyColumns, String referencedTable,
			List<String> referencedColumns, boolean cascade) {
		foreignKeys.add(new ForeignKey(name, keyColumns, referencedTable, null, referencedColumns, cascade));
	}

	/**
	 * Sets the primary key over the given columns.
	 * @param name Constraint name.
	 * @param keyColumns Columns in key order.
	 */
	public void setPrimaryMultiKey(String name, TableColumn... keyColumns) {
		primaryKey = new Key(name, Arrays.asList(keyColumns));
	}

	/**
	 * Adds a unique key over the given columns.
	 * @param name Constraint name.
	 * @param keyColumns Columns in key order.
	 */
	public void addUniqueMultiKey(String name, TableColumn... keyColumns) {
		uniqueKeys.add(new Key(name, Arrays.asList(keyColumns)));
	}

	/**
	 * Adds a (non-unique) index over the given columns.
	 * @param name Index name.
	 * @param indexColumns Columns in index order.
	 */
	public void addIndex(String name, TableColumn... indexColumns) {
		indexes.add(new Key(name, Arrays.asList(indexColumns)));
	}

	/**
	 * Columns in the order they were added.
	 * @return Columns.
	 */
	public List<TableColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	/**
	 * Column with the given name (compared case-insensitively).
	 * @param columnName Column name.
	 * @return The column or null.
	 */
	public TableColumn getColumn(String columnName) {
		int index = indexOf(columns, columnName);
		return index < 0 ? null : columns.get(index);
	}

	/**
	 * Primary key or null.
	 * @return Primary key or null.
	 */
	public Key getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Returns true if the column belongs to the primary key.
	 * @param columnName Column name.
	 * @return True for a primary key column.
	 */
	public boolean isPrimaryKeyColumn(String columnName) {
		return primaryKey != null && indexOf(primaryKey.getColumns(), columnName) >= 0;
	}

	/**
	 * Unique keys.
	 * @return Unique keys.
	 */
	public List<Key> getUniqueKeys() {
		return Collections.unmodifiableList(uniqueKeys);
	}

	/**
	 * Foreign keys.
	 * @return Foreign keys.
	 */
	public List<ForeignKey> getForeignKeys() {
		return Collections.unmodifiableList(foreignKeys);
	}

	/**
	 * Non-unique indexes.
	 * @return Indexes.
	 */
	public List<Key> getIndexes() {
		return Collections.unmodifiableList(indexes);
	}

	/**
	 * Returns true if the primary key or a unique key has exactly the given columns.
	 * @param keyColumns Columns.
	 * @return True if the columns are unique through a key.
	 */
	public boolean hasUniqueKeyOn(List<TableColumn> keyColumns) {
		if (primaryKey != null && primaryKey.hasSameColumns(keyColumns))
			return true;
		for (Key key : uniqueKeys) {
			if (key.hasSameColumns(keyColumns))
				return true;
		}
		return false;
	}

	/**
	 * Returns true if the primary key, a unique key or an index starts with the given columns, so an
	 * index on them exists.
	 * @param indexColumns Columns.
	 * @return True if the columns lead a key or index.
	 */
	public boolean hasIndexOn(List<TableColumn> indexColumns) {
		if (primaryKey != null && primaryKey.startsWith(indexColumns))
			return true;
		for (Key key : uniqueKeys) {
			if (key.startsWith(indexColumns))
				return true;
		}
		for (Key key : indexes) {
			if (key.startsWith(indexColumns))
				return true;
		}
		return false;
	}

	/**
	 * Returns true if the table has a foreign key over the same columns to the same table.
	 * @param foreignKey Foreign key of another description of this table.
	 * @return True if such a foreign key exists.
	 */
	public boolean hasForeignKey(ForeignKey foreignKey) {
		for (ForeignKey key : foreignKeys) {
			if (key.hasSameColumns(foreignKey.getColumns())
					&& key.getReferencedTableName().equalsIgnoreCase(foreignKey.getReferencedTableName()))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	static int indexOf(List<TableColumn> list, String columnName) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getName().equalsIgnoreCase(columnName))
				return i;
		}
		return -1;
	}

	private static List<String> primaryKeyColumnNames(Table table) {
		List<String> result = new ArrayList<String>();
		if (table.primaryKey != null) {
			for (TableColumn column : table.primaryKey.getColumns())
				result.add(column.getName());
		}
		return result;
	}

	static String upper(String name) {
		return name.toUpperCase(Locale.ENGLISH);
	}
}
