package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

/**
 * <p>
 * Script factory handling update of database tables for JPalioDesigner component
 * </p>
 * <hr>
 */
public final class DesignerScriptFactory extends AutomaticScriptFactory {

	/**
	 * Returns {@code null} as no hints are needed by this class.
	 *
	 * @return null
	 */
	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return null;
	}

	@Override
	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
		// This migration runs only for databases older than 70330. Versions from 70330 on insert
		// nothing.
		if (fromVersion < 70330) {
			migrateFromContent(connector, "objects", "object tags");
			migrateFromContent(connector, "media", "media contents");
		}
	}

	/**
	 * Removes DS_HISTORY records of the content pool that share operation date and object id with a record
	 * of the main pool, then moves the remaining content pool records to the main pool.
	 *
	 * @param connector Database connector.
	 * @param mainPool  Object pool of main entity.
	 * @param contentPool Object pool of entity's contents (like name and description).
	 * @throws PalioException If a database write fails.
	 */
	private void migrateFromContent(SQLConnector connector, String mainPool, String contentPool) throws PalioException {
		// The placeholder order is the main pool first, then the content pool. That order fits
		// both statements, so one array serves both.
		Object[] params = new Object[]{mainPool, contentPool};
		// The delete has to run before the update. Once content rows carry the main pool name,
		// they can no longer be told apart from main rows with the same date and object id.
		connector.write(
				"delete from DS_HISTORY where ID in (" +
					"select CONTENT.ID from DS_HISTORY CONTENT " +
					"join DS_HISTORY MAIN on MAIN.OPERATION_DATE = CONTENT.OPERATION_DATE " +
										"and MAIN.OBJECT_ID = CONTENT.OBJECT_ID " +
					"where MAIN.OBJECT_POOL = ? and CONTENT.OBJECT_POOL = ?)",
				params);

		// The content rows left over, those with no main row sharing their date and object id, are
		// relabelled to the main pool.
		connector.write("update DS_HISTORY set OBJECT_POOL = ? where OBJECT_POOL = ?", params);
	}

	/**
	 * Creates the designer schema.
	 */
	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		return new DesignerSchema(utf8DB, toVersion);
	}

	/**
	 * Database schema for JPalio Designer.
	 */
	private class DesignerSchema extends DatabaseSchema {

		/**
		 * Version of the database.
		 */
		private final int version;

		/**
		 * Constructor.
		 *
		 * @param utf8DB  Whether the database uses UTF-8.
		 * @param version Version of the database.
		 */
		private DesignerSchema(boolean utf8DB, int version) {

			// This must be set before the table methods run, because dsHistory reads it.
			this.version = version;

			// Every foreign key below names a table added earlier in this list, except
			// P_TREE_TYPES, which this schema does not create.
			dsPatches(utf8DB);

			dsUsers(utf8DB);

			dsRoles();

			dsUsersTypes();

			dsHistory(utf8DB);

			dsVersions(utf8DB);

			dsVersionFiles();

			/* Updating references after all tables are created */
			updateReferences();
		}

		/**
		 * Adds settings of designer versions files table to schema.
		 */
		private void dsVersionFiles() {
			// Both foreign keys point to DS_VERSIONS. Only VERSION_ID is required.
			Table table = createTableAndSequence("DS_VERSION_FILES");
			table.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsVerFil_Id_PK");
			table.addForeignColumn("VERSION_ID", TableColumnDataType.n(6), "DsVerFil_Ver_FK", "DS_VERSIONS", "ID", true, false);
			table.addForeignColumn("DIFF_VERSION_ID", TableColumnDataType.n(6), "DsVerFil_DifVer_FK", "DS_VERSIONS", "ID", false, false);
			table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
			table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
		}

		/**
		 * Adds settings of designer versions table to schema.
		 */
		private void dsVersions(boolean utf8DB) {
			Table table = createTableAndSequence("DS_VERSIONS");
			table.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsVer_Id_PK");
			table.addParentColumn("PARENT_ID", TableColumnDataType.n(6), "DsVer_ParId_FK");
			table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
			// Text widths depend on utf8DB, for example NAME is 50 with UTF-8 and 30 without.
			table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 50 : 30), true, null);
			table.addColumn("DESCRIPTION", TableColumnDataType.v(utf8DB ? 250 : 200), false, null);
		}

		/**
		 * Adds settings of designer history table to schema.
		 */
		private void dsHistory(boolean utf8DB) {
			Table history = createTableAndSequence("DS_HISTORY");
			history.addPrimaryColumn("ID", TableColumnDataType.n(12), "DsHis_Id_PK");
			history.addForeignColumn("PATCH_ID", TableColumnDataType.n(8), "DsHis_PatId_FK", "DS_PATCHES", "ID", false, false);
			history.addForeignColumn("USER_ID", TableColumnDataType.n(8), "DsHis_UseId_FK", "DS_USERS", "ID", false, false);
			history.addColumn("OPERATION_TYPE", TableColumnDataType.c(1), true, null);
			history.addColumn("OPERATION_DATE", TableColumnDataType.d(), true, null).setIndexName("DsHis_OpeDat_IND");
			history.addColumn("OBJECT_POOL", TableColumnDataType.v(20), true, null).setIndexName("DsHis_OpePoo_IND");
			// From version 70236, OBJECT_ID is v(256) regardless of utf8DB. Older versions use 75
			// with UTF-8 and 50 without.
			history.addColumn("OBJECT_ID", version >= 70236 ? TableColumnDataType.v(256) : TableColumnDataType.v(utf8DB ? 75 : 50), true, null).setIndexName("DsHis_OpeId_IND");

			// DS_REVISIONS is created inside this method because REVISION_ID references it through
			// the Table object, not by name.
			if (version >= 70320) {
				Table revisions = createTableAndSequence("DS_REVISIONS");
				revisions.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsRev_Id_PK");
				revisions.addForeignColumn("USER_ID", TableColumnDataType.n(8), "DsRev_UseId_FK", "DS_USERS", "ID", true, false);
				revisions.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
				revisions.addColumn("DESCRIPTION", TableColumnDataType.v(3500), true, null);

				history.addColumn("OBJECT_CODE", TableColumnDataType.v(256), false, null);
				history.addColumn("OBJECT_PARENT_ID", TableColumnDataType.n(6), false, null);
				history.addColumn("OBJECT_PROPERTIES", TableColumnDataType.clob(), false, AutomaticScriptFactory.NO_DEFAULT);
				history.addColumn("OBJECT_CONTENT", TableColumnDataType.blob(), false, AutomaticScriptFactory.NO_DEFAULT);
				history.addForeignColumn("REVISION_ID", TableColumnDataType.n(6), "DsHis_RevId_FK", revisions, false, false);
			}
		}

		/**
		 * Adds settings of designer users types table to schema.
		 */
		private void dsUsersTypes() {
			// Plain createTable with no sequence. The key is the pair of foreign ids.
			Table table = createTable("DS_USERS_TYPES");
			TableColumn dsUserId = table.addForeignColumn("DS_USER_ID", TableColumnDataType.n(8), "DsUseTyp_DsUse_FK", "DS_USERS", "ID", true, true);
			TableColumn pTreeTypeId = table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(6), "DsUseTyp_TreTyp_FK", "P_TREE_TYPES", "ID", true, true);
			// Each pair of user and tree type can appear only once.
			table.setPrimaryMultiKey("DsUseTyp_DU_PTT_PK", dsUserId, pTreeTypeId);
		}

		/**
		 * Adds settings of designer roles table to schema.
		 */
		private void dsRoles() {
			Table table = createTableAndSequence("DS_ROLES");
			table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsRol_Id_PK");
			TableColumn user = table.addForeignColumn("DS_USER_ID", TableColumnDataType.n(8), "DsRol_DsUseId_FK", "DS_USERS", "ID", true, false);
			TableColumn role = table.addColumn("SYSTEM_ID", TableColumnDataType.v(20), true, null);
			// A user can hold each SYSTEM_ID only once.
			table.addUniqueMultiKey("DS_ROL_UK", user, role);
		}

		/**
		 * Adds settings of designer users table to schema.
		 */
		private void dsUsers(boolean utf8DB) {
			Table table = createTableAndSequence("DS_USERS");
			table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsUse_Id_PK");
			table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
			table.addColumn("DELETE_DATE", TableColumnDataType.d(), false, null);
			table.addColumn("LOCKED", TableColumnDataType.c(1), false, null);
			table.addForeignColumn("CURRENT_PATCH_ID", TableColumnDataType.n(8), "DsUse_PatId_FK", "DS_PATCHES", "ID", false, false);
			table.addColumn("LAST_NAME", TableColumnDataType.v(utf8DB ? 90 : 60), false, null);
			table.addColumn("FIRST_NAME", TableColumnDataType.v(utf8DB ? 60 : 30), false, null);
			// LOGIN is always 30 wide, unlike the name columns, which grow with utf8DB.
			table.addUniqueColumn("LOGIN", TableColumnDataType.v(30), "DsUse_Log_U");
			// Binary column limited to 32 bytes.
			table.addColumn("PASSWORD", TableColumnDataType.r(32), false, null);
			table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
		}


		/**
		 * Adds settings of designer patches to schema.
		 */
		private void dsPatches(boolean utf8DB) {
			Table table = createTableAndSequence("DS_PATCHES");
			table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsPat_Id_PK");
			table.addParentColumn("PARENT_ID", TableColumnDataType.n(8), "DsPat_ParId_FK");
			table.addColumn("START_DATE", TableColumnDataType.d(), true, null);
			table.addColumn("END_DATE", TableColumnDataType.d(), false, null);
			table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 125 : 100), false, null);
			table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
			table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
		}
	}
}
