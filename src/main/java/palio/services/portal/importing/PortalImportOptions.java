package palio.services.portal.importing;

import java.util.HashMap;
import java.util.Map;

import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaPool;

/**
 * How PortalImport merges each pool of an archive into the instance's database: one MergeOption
 * per designer pool, kept by pool id. A pool with no option set gets the default of the
 * synchronization configuration: INSERT for tasks, task groups and global parameters,
 * UPDATE_ALL_INSERT for every other pool. Both work on an empty database.
 */
public class PortalImportOptions {

	/**
	 * What the import does with the rows of one pool.
	 */
	public enum MergeOption {
		/** Rows of the archive that exist are updated, the others inserted; other rows are kept. */
		UPDATE_ALL_INSERT,
		/** Only rows of the archive that do not exist yet are inserted; existing rows are kept. */
		INSERT,
		/** Every row of the pool is deleted and nothing of the archive is imported. */
		DROP,
		/** Every row of the pool is deleted, then every row of the archive inserted. */
		DROP_INSERT
	}

	private final Map<String, MergeOption> options = new HashMap<String, MergeOption>();

	public PortalImportOptions() {
	}

	/**
	 * Sets the option for the pool; null brings back the default.
	 */
	public void setOptionsFor(OmeaPool pool, MergeOption option) {
		if (option == null) {
			options.remove(pool.getId());
		} else {
			options.put(pool.getId(), option);
		}
	}

	/**
	 * The option set for the pool, else its default.
	 */
	public MergeOption getOptionsFor(OmeaPool pool) {
		MergeOption option = options.get(pool.getId());
		if (option != null) {
			return option;
		}
		String id = pool.getId();
		if (id.equals(PalioMetaData.tasks().getId()) || id.equals(PalioMetaData.tasksGroups().getId())
				|| id.equals(PalioMetaData.globals().getId())) {
			return MergeOption.INSERT;
		}
		return MergeOption.UPDATE_ALL_INSERT;
	}

	/**
	 * Takes options in the flat form that patch installation passes: pairs of a pool (its id as a
	 * String, or the OmeaPool) and an option (a MergeOption, or its name as a String), e.g.
	 * {"pages", "UPDATE_ALL_INSERT", "roles", "INSERT"}. A null array or a null option leaves the
	 * default.
	 *
	 * @throws IllegalArgumentException if the array has an odd length or an unknown option name
	 */
	public void importCompatibleOptions(Object[] patchingOptions) {
		if (patchingOptions == null) {
			return;
		}
		if (patchingOptions.length % 2 != 0) {
			throw new IllegalArgumentException("Patching options must be pairs of a pool and an option, got "
					+ patchingOptions.length + " values");
		}
		for (int i = 0; i < patchingOptions.length; i += 2) {
			Object pool = patchingOptions[i];
			Object option = patchingOptions[i + 1];
			String poolId = pool instanceof OmeaPool ? ((OmeaPool) pool).getId() : (String) pool;
			if (option == null) {
				options.remove(poolId);
			} else {
				options.put(poolId, option instanceof MergeOption ? (MergeOption) option : MergeOption.valueOf(option.toString()));
			}
		}
	}
}
