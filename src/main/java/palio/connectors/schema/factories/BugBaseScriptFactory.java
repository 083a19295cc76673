/*
 * Declares the bugbase tables as a DatabaseSchema that the inherited AutomaticScriptFactory turns
 * into DDL. createSchema builds an inner BugBaseSchema whose constructor adds each table in turn,
 * then calls updateReferences. Update hints are always empty and insertContent writes nothing, so
 * only the table structure comes from here. utf8DB is the only input that changes the result, by
 * widening two text columns.
 */
package palio.connectors.schema.factories;

import static palio.connectors.schema.TableColumnDataType.c;
import static palio.connectors.schema.TableColumnDataType.clob;
import static palio.connectors.schema.TableColumnDataType.d;
import static palio.connectors.schema.TableColumnDataType.n;
import static palio.connectors.schema.TableColumnDataType.v;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;

/**
 * <p>
 * Script factory of the bugbase module's tables: bugs, their info rows (description and
 * comments), parameters and keywords, and the resources (modules, categories, priorities, states)
 * the bugs refer to. User ids are plain columns, since the users may live in another database.
 * </p>
 * <hr>
 */
public class BugBaseScriptFactory extends AutomaticScriptFactory {

	/**
	 * Returns a new, empty hints object whatever fromVersion is; the argument is not read.
	 */
	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return new SchemaUpdateHints();
	}

	/**
	 * toVersion is not read, so every version gets the same tables.
	 */
	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		return new BugBaseSchema(utf8DB);
	}

	/**
	 * Leaves the tables empty both on creation and on update; fromVersion is not read.
	 */
	@Override
	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
		/* The module creates its resources at run time */
	}

	private class BugBaseSchema extends DatabaseSchema {

		/**
		 * P_BUGS is added before P_BUG_INFO, P_BUG_PARAMS and P_BUGS_KEYWORDS, and P_BUG_KEYWORDS
		 * before P_BUGS_KEYWORDS, so each referenced table is already in the schema when a foreign
		 * column names it.
		 */
		private BugBaseSchema(boolean utf8DB) {
			pBugResources(utf8DB);
			pBugCategories();
			pBugs(utf8DB);
			pBugInfo();
			pBugParams();
			pBugKeywords();
			pBugsKeywords();

			// Runs only after every table has been added.
			updateReferences();
		}

		private void pBugResources(boolean utf8DB) {
			// TYPE is one of MODULE, CATEGORY, PRIORITY, STATE and INFOTYPE.
			Table table = createTableAndSequence("P_BUG_RESOURCES");
			table.addPrimaryColumn("ID", n(12), "PBugRes_Id_PK");
			table.addColumn("TYPE", v(20), true, null);
			// The width depends on utf8DB: 250 when it is true, 200 otherwise.
			table.addColumn("NAME", v(utf8DB ? 250 : 200), true, null);
			table.addColumn("CODE", v(50), false, null);
			table.addColumn("DESCRIPTION", v(3500), false, null);
		}

		private void pBugCategories() {
			// Declared with createTable rather than createTableAndSequence, so no sequence is made
			// for it; the table holds only its ID.
			Table table = createTable("P_BUG_CATEGORIES");
			table.addPrimaryColumn("ID", n(12), "PBugCat_Id_PK");
		}

		private void pBugs(boolean utf8DB) {
			Table table = createTableAndSequence("P_BUGS");
			table.addPrimaryColumn("ID", n(12), "PBug_Id_PK");
			// The resource and user ids are plain columns added with addColumn, so no foreign key
			// is declared for any of them.
			table.addColumn("BUG_CATEGORY_ID", n(12), false, null);
			table.addColumn("BUG_MODULE_ID", n(12), false, null);
			table.addColumn("BUG_PRIORITY_ID", n(12), false, null);
			table.addColumn("P_USER_ID", n(12), false, null);
			table.addColumn("CREATION_DATE", d(), true, null);
			// Same utf8DB switch as NAME in P_BUG_RESOURCES: 750 wide or 500.
			table.addColumn("TITLE", v(utf8DB ? 750 : 500), false, null);
			table.addColumn("ERR_PAGE_ID", n(12), false, null);
			table.addColumn("ERR_OBJECT_ID", n(12), false, null);
		}

		private void pBugInfo() {
			// One row per description (info type 0) or comment; the newest row holds the bug's state.
			Table table = createTableAndSequence("P_BUG_INFO");
			table.addPrimaryColumn("ID", n(12), "PBugInf_Id_PK");
			table.addForeignColumn("BUGS_ID", n(12), "PBugInf_BugId_FK", "P_BUGS", "ID", true, true);
			table.addColumn("P_USER_ID", n(12), false, null);
			table.addColumn("INFO_TYPE_ID", n(12), true, null);
			table.addColumn("SUBMISSION_DATE", d(), true, null);
			table.addColumn("STATE_ID", n(12), false, null);
			table.addColumn("CONTENT", clob(), false, null);
			table.addColumn("STACK_TRACE", clob(), false, null);
			table.addColumn("ACTIVE", c(1), true, null);
		}

		private void pBugParams() {
			Table table = createTableAndSequence("P_BUG_PARAMS");
			table.addPrimaryColumn("ID", n(12), "PBugPar_Id_PK");
			// Named BUG_ID here but BUGS_ID in P_BUG_INFO and P_BUGS_KEYWORDS; code reading these
			// tables must use each name as it stands.
			table.addForeignColumn("BUG_ID", n(12), "PBugPar_BugId_FK", "P_BUGS", "ID", true, true);
			table.addColumn("NAME", v(256), true, null);
			table.addColumn("VALUE", clob(), false, null);
		}

		private void pBugKeywords() {
			Table table = createTableAndSequence("P_BUG_KEYWORDS");
			table.addPrimaryColumn("ID", n(12), "PBugKey_Id_PK");
			// The unique key lets each keyword text exist in one row only.
			table.addUniqueColumn("CONTENT", v(256), "PBugKey_Con_UK");
		}

		private void pBugsKeywords() {
			Table table = createTable("P_BUGS_KEYWORDS");
			TableColumn bug = table.addForeignColumn("BUGS_ID", n(12), "PBugsKey_BugId_FK", "P_BUGS", "ID", true, true);
			TableColumn keyword = table.addForeignColumn("KEYWORD_ID", n(12), "PBugsKey_KeyId_FK", "P_BUG_KEYWORDS", "ID", true, true);
			// The two-column primary key allows each bug-keyword pair once; linking bug 7 to
			// keyword 3 a second time is rejected.
			table.setPrimaryMultiKey("PBugsKey_Bug_Key_PK", bug, keyword);
		}
	}
}
