/*
 * Defines the core P_ database tables and seed rows on top of AutomaticScriptFactory. The
 * createSchema overloads return a PalioSchema whose constructor registers tables through the
 * inherited createTable and createTableAndSequence helpers, with column widths and optional
 * columns picked from the target version and the utf8DB flag. createUpdateHints supplies fill
 * values for nulls when certain columns become required, and insertContent upserts lookup rows
 * chosen by the version being upgraded from. A second PalioSchema constructor builds only the
 * user, role, region, session and global-parameter tables, and turns keys to tables it leaves out
 * into plain columns.
 */
package palio.connectors.schema.factories;

import static palio.connectors.schema.TableColumnDataType.blob;
import static palio.connectors.schema.TableColumnDataType.c;
import static palio.connectors.schema.TableColumnDataType.clob;
import static palio.connectors.schema.TableColumnDataType.d;
import static palio.connectors.schema.TableColumnDataType.n;
import static palio.connectors.schema.TableColumnDataType.r;
import static palio.connectors.schema.TableColumnDataType.v;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;

/**
 * Version thresholds here are compared as plain ints, so 70220 counts as later than 7002 and 80025
 * is later than all of them.
 */
public class PalioScriptFactory extends AutomaticScriptFactory {

	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		SchemaUpdateHints hints = new SchemaUpdateHints();
		
		// The fill value is SQL text, written as in insertContent: 'N' carries its own quotes as a
		// string literal. The unquoted ID and NAME below name other columns, so a null CODE takes
		// that row's ID or NAME, which keeps it unique before its constraint applies.
		hints.updateNullValuesIfAlteringToNotNull("P_MEDIA", "AS_ATTACHMENT", "'N'");
		hints.updateNullValuesIfAlteringToNotNull("P_OBJECTS", "CODE", "ID");
		hints.updateNullValuesIfAlteringToNotNull("P_PAGES", "CODE", "ID");
		hints.updateNullValuesIfAlteringToNotNull("P_TREE_TYPES", "CODE", "ID");
		hints.updateNullValuesIfAlteringToNotNull("P_MEDIA", "CODE", "ID");
		hints.updateNullValuesIfAlteringToNotNull("P_PRIVS", "CODE", "NAME");

		return hints;
	}

	@Override
	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
		if (fromVersion < 6000) {
			insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", 
					"ID", "1",
					"NAME", "'jPalio Classic'");
			insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", 
					"ID", "101", 
					"NAME", "'Groovy'");
		}
		if (fromVersion < 6009)
			insertOrUpdateIfExists(connector, "P_CONFIG", 
					"NAME", "'DEFAULT_PAGE'",
					"VALUE", "'1'");
		if (fromVersion < 6013)
			insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", 
					"ID", "102",
					"NAME", "'Java'");
		if (fromVersion < 7002)
			insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", 
					"ID", "110",
					"NAME", "'JPA Mapping Class'");
		// The compatibility value is read from the connector's instance and concatenated into the
		// statement. Only rows whose COMPATIBLE is null or 0 are overwritten, and any other stored
		// value is kept.
		if (fromVersion < 70220)
			connector.write("update P_OBJECTS set COMPATIBLE = " + connector.getInstance().getCompatible() + 
					" where COMPATIBLE is null or COMPATIBLE = 0");
		if (fromVersion < 70225) {
			insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", 
					"ID", "11",
					"NAME", "'jPALIO Static'");				
			insertOrUpdateIfExists(connector, "P_OBJECT_TYPES", 
					"ID", "201",
					"NAME", "'Static'");
		}

	}
	
	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		return new PalioSchema(utf8DB, toVersion);
	}
	

	/**
	 * Builds only the chosen groups of tables. The resulting schema always uses version 80025, so
	 * every version test inside PalioSchema takes its newer branch.
	 */
	protected DatabaseSchema createSchema(boolean utf8DB, boolean users, boolean sessions, boolean regions, boolean roles, boolean globalParams) {
		return new PalioSchema(utf8DB, users, sessions, regions, roles, globalParams);
	}

	
	/**
	 * Collects the Table definitions during construction. Each private p-method adds one table or,
	 * in pSchema, two, and reads the two fields below for sizes and version-gated columns.
	 */
	protected class PalioSchema extends DatabaseSchema {
		/**
		 * Widens several name and text columns when true, e.g. NAME in P_ROLES is v(200) instead
		 * of v(150).
		 */
		private final boolean utf8DB;
		/**
		 * Version the schema describes. It gates columns such as AS_ATTACHMENT (7002) and
		 * NO_CHECKSUM (70220) in P_MEDIA and decides whether P_SCHEMA tables exist.
		 */
		private final int version;
		
		public PalioSchema(boolean utf8DB, int version) {
			assert version >= 7000;
			
			this.version = version;
			this.utf8DB = utf8DB;
			// Every table named by a foreign column in this list is added earlier than the table
			// pointing at it. For example, P_TREE_TYPES and P_OBJECT_TYPES come before P_OBJECTS,
			// and P_OBJECTS and P_TASK_GROUPS come before P_TASKS. updateReferences runs only
			// after all of them exist.
			pTreeTypes();
			pObjectTypes();
			pObjects();
			pMimeTypes();
			pPages();
			pMedia();
			pPrivs();
			pPagesPrivs();
			pRoles();
			// P_PRIVS is part of the full schema, so P_PRIV_ID is built as a real foreign key
			// here.
			pPrivsRoles(true);
			pUsers();
			pRegions();
			pUsersRolesRegions(true, true, true);
			pSessions(true, true);
			pSessionParams();
			pSessionActivity(true);
			pUniqueKeys();
			pModules();
			pStickyNotes();
			pTaskGroups();
			pTasks();
			pLangs();
			pLangCategories();
			pLangStrings();
			pGlobalParams();
			pHistory();
			pSequences();
			pConnectors();
			pConnectorsProps();
			
			// Below 7002 the schema has no P_SCHEMA_FILES or P_SCHEMA_INSTALLATIONS tables.
			if (version >= 7002)
				pSchema();
			
			updateReferences();
		}
		
		/**
		 * A key to a table that is not built becomes an ordinary required column of the same name
		 * and type. With users true and regions false, P_USERS_ROLES_REGIONS gets a plain
		 * P_REGION_ID n(6) and P_SESSIONS a plain nullable one. P_PRIVS and P_PAGES are never
		 * built here, hence pPrivsRoles(false) and pSessionActivity(false).
		 */
		public PalioSchema(boolean utf8DB, boolean users, boolean sessions, boolean regions, boolean roles, boolean globalParams) {
			version = 80025;
			this.utf8DB = utf8DB;
			if (regions)
				pRegions();
			if (roles) {
				pRoles();
				pPrivsRoles(false);
			}
			if (users) {
				pUsers();
				// The first argument is always true inside this block, so P_USER_ID is always a
				// foreign key to P_USERS here.
				pUsersRolesRegions(users, roles, regions);
			}
			if (sessions) {
				pSessions(users, regions);
				pSessionParams();
				pSessionActivity(false);
			}
			if (globalParams)
				pGlobalParams();
			// Most generators keep sequences as rows of P_SEQUENCES, so the table comes along, as in
			// the full schema.
			pSequences();
		}
		
		/**
		 * Stores file content per CODE and VERSION pair, which the multi-column unique key keeps
		 * distinct. Installations point at a file through the files Table object itself rather
		 * than through a table name.
		 */
		private void pSchema() {
			Table files = createTableAndSequence("P_SCHEMA_FILES");
			files.addPrimaryColumn("ID", n(6), "PScheFil_Id_PK");
			TableColumn code = files.addColumn("CODE", v(200), true, null);
			TableColumn version = files.addColumn("VERSION", v(20), true, null);
			files.addUniqueMultiKey("PScheFil_Cod_Ver_UK", code, version);
			files.addColumn("CREATE_DATE", d(), true, null);
			files.addColumn("CONTENT", clob(), true, null);
			
			Table installations = createTableAndSequence("P_SCHEMA_INSTALLATIONS");
			installations.addPrimaryColumn("ID", n(6), "PScheIns_Id_PK");
			installations.addForeignColumn("FILE_ID", n(6), "PScheIns_FilId_FK", 
					files, true, true);
			installations.addColumn("CONNECTOR", v(20), true, null);
			installations.addColumn("INSTALL_DATE", d(), true, null);
		}
		
		private void pHistory() {
			// Each row records one changed field of one row of a named resource, with old and new
			// values capped at 1900 characters.
			Table table = createTableAndSequence("P_HISTORY");
			table.addPrimaryColumn("ID", n(31), "PHis_Id_pk");
			table.addColumn("CREATION_USER_ID", n(12), true, null);
			table.addColumn("CREATION_TIMESTAMP", d(), true, null);
			table.addColumn("ROW_ID", n(31), true, null);
			table.addColumn("EXTRA_ID", n(31), false, null);
			table.addColumn("TOKEN", n(2), false, null);
			table.addColumn("RESOURCE_NAME", v(40), true, null);
			table.addColumn("FIELD_NAME", v(40), true, null);
			table.addColumn("NEW_VALUE", v(1900), false, null);
			table.addColumn("OLD_VALUE", v(1900), false, null);
		}
		
		private void pGlobalParams() {
			Table table = createTableAndSequence("P_GLOBAL_PARAMS");
			// From 70236 on, the name is v(256) and the description v(3000). Before that, both
			// depend on utf8DB, e.g. a name is v(75) or v(50). The subset schema's 80025 always
			// takes the 256 branch.
			table.addPrimaryColumn("Name", version >= 70236 ? v(256) : v(utf8DB ? 75 : 50), "Glopar_name_pk");
			table.addColumn("Value", v(utf8DB ? 250 : 200), false, null);
			table.addColumn("Default_Value", v(utf8DB ? 250 : 200), false, null);
			table.addColumn("Description", version >= 70236 ? v(3000) : v(utf8DB ? 250 : 200), false, null);
		}

		private void pLangStrings() {
			Table table = createTableAndSequence("P_LANG_STRINGS");
			table.addPrimaryColumn("ID", n(12), "PLanStr_Id_PK");
			// Language is required but category is optional, and the unique key spans language,
			// category and name together.
			TableColumn langId = table.addForeignColumn("Lang_ID", n(6), "PLanStr_ParId_FK", "P_LANGS", "ID", true, false);
			TableColumn categoryId = table.addForeignColumn("Category_ID", n(6), "PLanStr_CatId_FK", "P_LANG_CATEGORIES", "ID", false, false);
			TableColumn name = table.addColumn("Name", v(utf8DB ? 250 : 200), true, null);
			table.addColumn("Value", v(3500), false, null);
			table.addUniqueMultiKey("PLanStr_LaCaNa_UK", langId, categoryId, name);
		}

		private void pLangCategories() {
			Table table = createTableAndSequence("P_LANG_CATEGORIES");
			table.addPrimaryColumn("ID", n(6), "PLanCat_Id_PK");
			table.addParentColumn("Parent_Id", n(6), "PLanCat_ParId_FK");
			table.addUniqueColumn("Code", v(200), "PLanCat_Cod_UK");
			table.addColumn("Name", v(utf8DB ? 250 : 200), false, null);
			// The default is the quoted SQL string '0', not a number.
			table.addColumn("Group_Name", v(200), false, "'0'");
		}

		private void pLangs() {
			Table table = createTableAndSequence("P_LANGS");
			table.addPrimaryColumn("ID", n(6), "P_Lan_ID");
			// Codes are fixed two-character values, unique per language.
			table.addUniqueColumn("Code", c(2), "PLan_Cod_UK");
			table.addColumn("Status", c(1), true, null);
			table.addColumn("Name", v(utf8DB ? 75 : 50), true, null);
		}

		private void pTasks() {
			Table table = createTableAndSequence("P_TASKS");
			table.addPrimaryColumn("ID", n(6), "PTas_Id_PK");
			// Each task must point at a P_OBJECTS row, while its group is optional.
			table.addForeignColumn("Object_ID", n(12), "PTas_ObjId_FK", "P_OBJECTS", "ID", true, false);
			table.addForeignColumn("Group_ID", n(6), "PTas_GroId_FK", "P_TASK_GROUPS", "ID", false, false);
			table.addColumn("Active", c(1), true, "'N'");
			table.addColumn("Global", c(1), true, "'N'");
			table.addColumn("Start_date", d(), true, null);
			table.addColumn("Period", n(12), true, null);
			table.addColumn("Priority", n(1), false, null);
			table.addColumn("Name", v(utf8DB ? 150 : 100), false, null);
			table.addColumn("Description", v(500), false, null);
		}

		private void pTaskGroups() {
			Table table = createTableAndSequence("P_TASK_GROUPS");
			table.addPrimaryColumn("ID", n(6), "PTasGro_Id_PK");
			table.addColumn("Name", v(utf8DB ? 75 : 50), true, null);
			table.addColumn("Description", v(500), false, null);
		}

		private void pStickyNotes() {
			// This table and its columns are given in lower case, unlike the rest of the schema.
			Table table = createTableAndSequence("p_sticky_notes");
			table.addPrimaryColumn("ID", n(12), "PStiNot_Id_PK");
			table.addForeignColumn("p_object_id", n(12), "PStiNot_PObj_FK", "P_OBJECTS", "ID", true, false);
			table.addColumn("note_position", n(8), false, null);
			table.addColumn("note_color", v(12), false, null);
			table.addColumn("note_text", v(500), false, null);
		}

		private void pModules() {
			Table table = createTableAndSequence("P_MODULES");
			table.addPrimaryColumn("ID", n(4), "PMod_Id_PK");
			table.addUniqueColumn("NAME", v(50), "pMod_Nam_UK");
			table.addColumn("VERSION", v(15), true, null);
			table.addColumn("CLASS", blob(), false, null);
		}

		private void pUniqueKeys() {
			// Rows pair a 50-character key with its creation date, numbered by the table's
			// sequence.
			Table table = createTableAndSequence("P_UNIQUE_KEYS");
			table.addPrimaryColumn("ID", n(6), "PUniKey_Id_PK");
			table.addColumn("CREATE_DATE", d(), true, null);
			table.addColumn("UNIQUE_KEY", v(50), true, null);
		}

		/**
		 * addPageKey decides whether P_Page_Id is a foreign key to P_PAGES or a plain required
		 * number. The subset schema passes false because it has no P_PAGES.
		 */
		private void pSessionActivity(boolean addPageKey) {
			// Created without a sequence or primary key, so rows are identified only through their
			// session and page columns.
			Table table = createTable("P_SESSION_ACTIVITY");
			table.addForeignColumn("P_Session_Id", n(12), "PSesAct_PSesId_FK", "P_SESSIONS", "ID", true, true);
			if (addPageKey)
				table.addForeignColumn("P_Page_Id", n(12), "PSesAct_PPagId_FK", "P_PAGES", "ID", true, true);
			else
				table.addColumn("P_Page_Id", n(12), true, null);

			table.addColumn("Create_date", d(), true, null);
			table.addColumn("Params", v(3500), false, null);
		}

		private void pSessionParams() {
			Table table = createTable("P_SESSION_PARAMS");
			table.addForeignColumn("P_SESSION_ID", n(12), "PSesPar_PSesId_FK", "P_SESSIONS", "ID", true, true);
			table.addColumn("NAME", v(256), true, null);
			table.addColumn("VALUE", blob(), false, null);
		}

		/**
		 * The user link is an optional foreign key but a required plain column, while the region
		 * stays optional in both forms.
		 */
		private void pSessions(boolean addUserKey, boolean addRegionKey) {
			Table table = createTableAndSequence("P_SESSIONS");
			table.addPrimaryColumn("ID", n(12), "PSes_Id_PK");
			if (addUserKey)
				table.addForeignColumn("P_USER_ID", n(12), "PSes_PUseId_FK", "P_USERS", "ID", false, true);
			else
				table.addColumn("P_USER_ID", n(12), true, null);
			table.addColumn("LOGIN_DATE", d(), true, null);
			table.addColumn("LAST_ACTIVATED", d(), true, null);
			table.addColumn("LOGOUT_DATE", d(), false, null);
			table.addColumn("SESSION_KEY", v(25), true, null);
			// CLIENT_IP is v(43) from 70407 on and v(15) before.
			table.addColumn("CLIENT_IP", v(version >= 70407 ? 43 : 15), false, null);
			if (addRegionKey)
				table.addForeignColumn("P_REGION_ID", n(6), "PSes_PRegId_FK", "P_REGIONS", "ID", false, true);
			else
				table.addColumn("P_REGION_ID", n(6), false, null);
		}

		/**
		 * Each of the three link columns is either a foreign key or a plain required column of the
		 * same type. The composite primary key then lists them as role, user, region, which
		 * differs from the order they were added.
		 */
		private void pUsersRolesRegions(boolean addUserKey, boolean addRoleKey, boolean addRegionKey) {
			Table table = createTable("P_USERS_ROLES_REGIONS");
			TableColumn pUserId = null, pRoleId = null, pRegionId = null;
			if (addUserKey)
				pUserId = table.addForeignColumn("P_USER_ID", n(12), "PUseRolReg_PUse_FK", "P_USERS", "ID", true, true);
			else
				pUserId = table.addColumn("P_USER_ID", n(12), true, null);

			if (addRegionKey)
				pRegionId = table.addForeignColumn("P_REGION_ID", n(6), "PUseRolReg_PReg_FK", "P_REGIONS", "ID", true, true);
			else
				pRegionId = table.addColumn("P_REGION_ID", n(6), true, null);

			if (addRoleKey)
				pRoleId = table.addForeignColumn("P_ROLE_ID", n(6), "PUseRolReg_PRol_FK", "P_ROLES", "ID", true, true);
			else
				pRoleId = table.addColumn("P_ROLE_ID", n(6), true, null);

			table.addColumn("EXPIRE_DATE", d(), false, null);
			// A user can hold a role once per region, and EXPIRE_DATE is optional on each grant.
			table.setPrimaryMultiKey("PUseRolReg_PK", pRoleId, pUserId, pRegionId);
		}

		private void pRegions() {
			Table table = createTableAndSequence("P_REGIONS");
			table.addPrimaryColumn("ID", n(6), "PReg_Id_PK");
			table.addParentColumn("PARENT_ID", n(6), "PReg_ParId_FK");
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("DISPLAY_NAME", v(150), false, null);
		}

		private void pUsers() {
			Table table = createTableAndSequence("P_USERS");
			// LOGIN is the unique handle, while STATUS is the only other required column. Counters
			// and limits may stay null.
			table.addPrimaryColumn("ID", n(12), "PUse_Id_PK");
			table.addColumn("STATUS", c(1), true, null);
			table.addColumn("LANGUAGE", c(2), false, null);
			table.addColumn("CREATED_DATE", d(), false, null);
			table.addColumn("EXPIRE_DATE", d(), false, null);
			table.addColumn("EXPIRE_SESSIONS", n(3), false, null);
			table.addColumn("MAX_SESSIONS", n(3), false, null);
			table.addColumn("SESSION_TIMEOUT", n(6), false, null);
			table.addColumn("MAX_SESSION_DURAT", n(8), false, null);
			table.addColumn("LAST_LOGIN", d(), false, null);
			table.addColumn("LAST_WRONG_LOGIN", d(), false, null);
			table.addUniqueColumn("LOGIN", v(50), "PUse_Log_UK");
			table.addColumn("PASSWORD", r(32), false, null);
			table.addColumn("LAST_PASSWORD_CHANGE", d(), false, null);
			table.addColumn("FAILED_LOGINS", n(6), false, null);
			table.addColumn("FAILED_LOGINS_IN_ROW", n(6), false, null);
		}

		private void pPrivsRoles(boolean addPrivKey) {
			// Pure link table without its own sequence. The primary key over privilege and role
			// allows each pairing once.
			Table table = createTable("P_PRIVS_ROLES");
			TableColumn pPrivId = null;
			if (addPrivKey)
				pPrivId = table.addForeignColumn("P_PRIV_ID", n(6), "PPriRol_PPriId_FK", "P_PRIVS", "ID", true, true);
			else
				pPrivId = table.addColumn("P_PRIV_ID", n(6), true, null);
			TableColumn pRoleId = table.addForeignColumn("P_ROLE_ID", n(6), "PPriRol_PRolId_FK", "P_ROLES", "ID", true, true);
			table.setPrimaryMultiKey("PPriRol_Pri_Rol_PK", pPrivId, pRoleId);
		}

		private void pRoles() {
			Table table = createTableAndSequence("P_ROLES");
			table.addPrimaryColumn("ID", n(6), "PRol_Id_PK");
			// Roles form a tree through PARENT_ID, and the unique key allows a name only once
			// under the same parent.
			TableColumn parentId = table.addParentColumn("PARENT_ID", n(6), "PRol_ParId_FK");
			TableColumn name = table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("DISPLAY_NAME", v(utf8DB ? 200 : 150), false, null);
			table.addColumn("DESCRIPTION", v(3500), false, null);
			table.addUniqueMultiKey("PRolNamPar", name, parentId);
		}

		private void pPagesPrivs() {
			// Links pages to privileges, with each pair allowed once by the composite primary key.
			Table table = createTable("P_PAGES_PRIVS");
			TableColumn pPrivId = table.addForeignColumn("P_PRIV_ID", n(6), "PPagPri_PPriId_FK", "P_PRIVS", "ID", true, true);
			TableColumn pPageId = table.addForeignColumn("P_PAGE_ID", n(12), "PPagPri_PPagId_FK", "P_PAGES", "ID", true, true);
			table.setPrimaryMultiKey("PPagPri_Pri_Pag_PK", pPrivId, pPageId);
		}

		private void pPrivs() {
			Table table = createTableAndSequence("P_PRIVS");
			table.addPrimaryColumn("ID", n(6), "PPri_Id_PK");
			table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PPri_PTreTypId_FK", "P_TREE_TYPES", "ID", true, false);
			// CODE is unique, and createUpdateHints fills null codes from NAME when the column
			// becomes required.
			table.addUniqueColumn("CODE", v(256), "PPriv_Cod_UK");
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("DESCRIPTION", v(3500), false, null);
		}

		@SuppressWarnings("unused")
		private void pJavaClasses() {
			Table table = createTableAndSequence("P_JAVA_CLASSES");
			table.addPrimaryColumn("ID", n(12), "PJavCla_Id_PK");
			table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PJavCla_PTreTyp_FK", "P_TREE_TYPES", "ID", true, false);
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("SOURCE", clob(), false, null);
			table.addColumn("CLASS", blob(), false, null);
			table.addColumn("DESCRIPTION", v(3500), false, null);
		}

		private void pMedia() {
			Table table = createTableAndSequence("P_MEDIA");
			table.addPrimaryColumn("ID", n(12), "PMed_Id_PK");
			table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PMed_PTreTypId_FK", "P_TREE_TYPES", "ID", true, false);
			table.addForeignColumn("P_MIME_TYPE_ID", n(6), "PMed_PMimTypId_FK", "P_MIME_TYPES", "ID", false, false);
			// NOW is an inherited default used for timestamp columns here and in P_PAGES and
			// P_OBJECTS.
			table.addColumn("LAST_UPDATED", d(), true, NOW);
			table.addColumn("DOC_SIZE", n(10), true, null);
			table.addUniqueColumn("CODE", v(256), "PMed_Cod_UK");			
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("FILE_NAME", v(utf8DB ? 200 : 150), false, null);
			table.addColumn("CONTENT", blob(), false, null);
			table.addColumn("DESCRIPTION", v(3000), false, null);
			// AS_ATTACHMENT is required with default 'N', matching the hint that fills nulls with
			// 'N' before the change.
			if (version >= 7002)
				table.addColumn("AS_ATTACHMENT", c(1), true, "'N'");
			if (version >= 70220)
				table.addColumn("NO_CHECKSUM", c(1), false, "'N'");
		}

		private void pPages() {
			Table table = createTableAndSequence("P_PAGES");
			table.addPrimaryColumn("ID", n(12), "PPag_Id_PK");
			table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PPag_PTreTypId_FK", "P_TREE_TYPES", "ID", true, false);
			table.addForeignColumn("P_OBJECT_ID_HEADER", n(12), "PPag_PObjHeaId_FK", "P_OBJECTS", "ID", false, false);
			table.addForeignColumn("P_OBJECT_ID_BODY", n(12), "PPag_PObjBodId_FK", "P_OBJECTS", "ID", false, false);
			table.addForeignColumn("P_MIME_TYPE_ID", n(6), "PPag_PMimTypId_FK", "P_MIME_TYPES", "ID", false, false);
			table.addColumn("IS_PROTECTED", c(1), true, "'N'");
			table.addColumn("REQ_UNIQUE_ID", c(1), true, "'N'");
			table.addColumn("IS_BINARY", c(1), true, "'N'");
			table.addColumn("NO_CHECKSUM", c(1), true, "'N'");
			table.addColumn("LANG_CATEGORY_CODE", c(1), true, "'N'");
			table.addColumn("CREATED", d(), true, NOW);
			table.addColumn("LAST_UPDATED", d(), true, NOW);
			table.addColumn("LAST_VISITED", d(), false, null);
			// The default is the numeric 0L, whereas the flag columns above use quoted character
			// literals.
			table.addColumn("VISITED_COUNT", n(12), true, 0L);
			table.addUniqueColumn("CODE", v(256), "PPag_Cod_UK");
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
		}

		private void pMimeTypes() {
			Table table = createTableAndSequence("P_MIME_TYPES");
			table.addPrimaryColumn("ID", n(6), "PMimTyp_Id_PK");
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("VALUE", v(50), true, null);
		}

		private void pObjects() {
			Table table = createTableAndSequence("P_OBJECTS");
			table.addPrimaryColumn("ID", n(12), "PObj_Id_PK");
			table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PObj_PTreTypId_FK", "P_TREE_TYPES", "ID", true, false);
			// Defaults to type 1, which insertContent inserts into P_OBJECT_TYPES when upgrading
			// from below 6000.
			table.addForeignColumn("TYPE_ID", n(4), "PObj_TypId_FK", "P_OBJECT_TYPES", "ID", true, "1");
			table.addColumn("COMPRESSION", c(1), true, "'N'");
			table.addColumn("CREATED", d(), true, NOW);
			table.addColumn("LAST_UPDATED", d(), true, NOW);
			// Left nullable, and insertContent fills null or 0 entries from the connector's
			// instance when upgrading from below 70220.
			table.addColumn("COMPATIBLE", n(8), false, null);
			table.addColumn("MD5", c(32), false, null);
			table.addUniqueColumn("CODE", v(256), "PObj_Cod_UK");
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("TAG", clob(), false, null);
			table.addColumn("DESCRIPTION", v(3000), false, null);
		}

		private void pObjectTypes() {
			// No sequence is created, and the IDs in use (1, 11, 101, 102, 110, 201) come from the
			// fixed rows in insertContent.
			Table table = createTable("P_OBJECT_TYPES");
			table.addPrimaryColumn("ID", n(4), "PObjTyp_Id_PK");
			table.addColumn("NAME", v(50), true, null);
		}

		private void pTreeTypes() {
			Table table = createTableAndSequence("P_TREE_TYPES");
			table.addPrimaryColumn("ID", n(6), "PTreTyp_Id_PK");
			// Tree types nest through PARENT_ID, and the unique key allows each CODE only once per
			// parent.
			TableColumn parentId = table.addParentColumn("PARENT_ID", n(6), "PTreTyp_ParId_FK");
			table.addColumn("NUMBER_FROM", n(12), false, null);
			table.addColumn("NUMBER_COUNT", n(12), false, null);
			TableColumn code = table.addColumn("CODE", v(256), true, null);			
			table.addColumn("NAME", v(utf8DB ? 200 : 150), true, null);
			table.addColumn("DESCRIPTION", v(3500), false, null);
			table.addUniqueMultiKey("PTreTyp_CodPar_UK", code, parentId);
		}

		private void pSequences() {
			// Keyed by name with a required value, and created without a sequence of its own.
			Table table = createTable("P_SEQUENCES");
			table.addPrimaryColumn("NAME", v(32), "PSeq_Nam_PK");
			table.addColumn("VALUE", n(31), true, null);
		}
				
		private void pConnectors() {
			Table table = createTable("P_CONNECTORS");
			// Connectors are identified by NAME, which P_CONNECTORS_PROPS references as a string
			// key.
			table.addPrimaryColumn("NAME", v(64), "PConn_Nam_PK");
			table.addColumn("URL", v(128), true, null);
			table.addColumn("DRIVER", v(96), false, null);
		}	

		private void pConnectorsProps() {
			Table table = createTable("P_CONNECTORS_PROPS");
			// Each property belongs to a named connector, and the composite primary key allows
			// each property name once per connector.
			TableColumn conn = table.addForeignColumn("P_CONN_NAME", v(64), "PConnProp_PConnName_FK", "P_CONNECTORS", "NAME", true, true);
			TableColumn name = table.addColumn("NAME", v(64), true, null);			
			table.addColumn("VALUE", v(64), true, null);
			table.setPrimaryMultiKey("PconnProp_PConnName_Name_UK", conn, name);
		}	

	}

}
