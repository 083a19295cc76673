package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description of a database schema: its tables in creation order and its sequences. Script
 * factories build the schema they need; generators scan a live database into one. Names are
 * looked up case-insensitively.
 * </p>
 * <hr>
 */
public class DatabaseSchema {
	/**
	 * Suffix of the name of a table's sequence.
	 */
	public static final String SEQUENCE_SUFFIX = "_S";

	/**
	 * Tables by name, in the order they were added.
	 */
	private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
	/**
	 * Sequence names.
	 */
	private final List<String> sequences = new ArrayList<String>();

	/**
	 * Adds a table without a sequence.
	 * @param name Table name.
	 * @return The new table.
	 */
	public Table createTable(String name) {
		Table table = new Table(name, null);
		tables.put(name, table);
		return table;
	}

	/**
	 * Adds a table with a sequence for its ids, named after the table in upper case plus "_S"
	 * (P_USERS gives P_USERS_S).
	 * @param name Table name.
	 * @return The new table.
	 */
	public Table createTableAndSequence(String name) {
		String sequenceName = Table.upper(name) + SEQUENCE_SUFFIX;
		Table table = new Table(name, sequenceName);
		tables.put(name, table);
		addSequence(sequenceName);
		return table;
	}

	/**
	 * Adds a sequence of its own (not tied to a table).
	 * @param name Sequence name.
	 */
	public void addSequence(String name) {
		if (!hasSequence(name))
			sequences.add(name);
	}

	/**
	 * Tables by name, in the order they were added.
	 * @return Read-only map of tables.
	 */
	public Map<String, Table> getTables() {
		return Collections.unmodifiableMap(tables);
	}

	/**
	 * Table with the given name (compared case-insensitively).
	 * @param name Table name.
	 * @return The table or null.
	 */
	public Table getTable(String name) {
		Table table = tables.get(name);
		if (table != null)
			return table;
		for (Table candidate : tables.values()) {
			if (candidate.getName().equalsIgnoreCase(name))
				return candidate;
		}
		return null;
	}

	/**
	 * Sequence names.
	 * @return Read-only list of sequence names.
	 */
	public List<String> getSequences() {
		return Collections.unmodifiableList(sequences);
	}

	/**
	 * Returns true if the schema has the sequence (compared case-insensitively).
	 * @param name Sequence name.
	 * @return True if the sequence exists.
	 */
	public boolean hasSequence(String name) {
		for (String sequence : sequences) {
			if (sequence.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * Links each foreign key that names its referenced table to that table when the table belongs
	 * to this schema, whatever the order the tables were added in. Keys naming a table outside the
	 * schema keep the name.
	 */
	public void updateReferences() {
		for (Table table : tables.values()) {
			for (Table.ForeignKey foreignKey : table.getForeignKeys()) {
				if (foreignKey.getReferencedTable() == null) {
					Table referenced = getTable(foreignKey.getReferencedTableName());
					if (referenced != null)
						foreignKey.resolve(referenced);
				}
			}
		}
	}
}
