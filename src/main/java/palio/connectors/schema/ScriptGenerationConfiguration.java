package palio.connectors.schema;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * Settings of script generation: the tables and sequences that scripts leave untouched (from the
 * instance's {@code <autoupdate>} element). Names are compared case-insensitively.
 * </p>
 * <hr>
 */
public class ScriptGenerationConfiguration {
	/**
	 * Skipped table names in upper case.
	 */
	private final Set<String> skippedTables = new HashSet<String>();
	/**
	 * Skipped sequence names in upper case.
	 */
	private final Set<String> skippedSequences = new HashSet<String>();

	/**
	 * Marks a table as skipped (or not) by generated scripts.
	 * @param tableName Table name.
	 * @param skipped True to skip the table.
	 */
	public void setTableSkipped(String tableName, boolean skipped) {
		set(skippedTables, tableName, skipped);
	}

	/**
	 * Marks a sequence as skipped (or not) by generated scripts.
	 * @param sequenceName Sequence name.
	 * @param skipped True to skip the sequence.
	 */
	public void setSequenceSkipped(String sequenceName, boolean skipped) {
		set(skippedSequences, sequenceName, skipped);
	}

	/**
	 * Returns true if scripts leave the table untouched.
	 * @param tableName Table name.
	 * @return True if the table is skipped.
	 */
	public boolean isTableSkipped(String tableName) {
		return skippedTables.contains(tableName.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Returns true if scripts leave the sequence untouched.
	 * @param sequenceName Sequence name.
	 * @return True if the sequence is skipped.
	 */
	public boolean isSequenceSkipped(String sequenceName) {
		return skippedSequences.contains(sequenceName.toUpperCase(Locale.ENGLISH));
	}

	private static void set(Set<String> names, String name, boolean skipped) {
		if (skipped)
			names.add(name.toUpperCase(Locale.ENGLISH));
		else
			names.remove(name.toUpperCase(Locale.ENGLISH));
	}
}
